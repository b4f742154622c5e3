/*
 * Symmetric encryption of a text with a password: AES-GCM with a key derived by PBKDF2 from the
 * password and a random salt. The result is one line of Base64 holding salt, IV and cipher text.
 */
package com.ht.tools.crypt;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The message is Base64 of salt (16 bytes), then IV (12), then cipher text with GCM's 16-byte tag
 * appended; a 5-byte text gives 16 + 12 + 5 + 16 = 49 bytes, or 68 Base64 characters.
 */
public class EncryptTool {
    /**
     * A fresh salt on each call gives a new key each time, so decrypt must read the salt back from
     * the message.
     */
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    /**
     * 128 bits is the 16-byte tag that doFinal appends on encryption and checks on decryption.
     */
    private static final int TAG_BITS = 128;
    private static final int KEY_BITS = 256;
    private static final int ITERATIONS = 65536;

    public static String encrypt(String text, String password) throws GeneralSecurityException {
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(salt);
        random.nextBytes(iv);
        byte[] encrypted = getCipher(Cipher.ENCRYPT_MODE, password, salt, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(SALT_LENGTH + IV_LENGTH + encrypted.length).put(salt).put(iv).put(encrypted).array());
    }

    /**
     * A wrong password or changed bytes make doFinal throw AEADBadTagException; input under 28
     * decoded bytes makes buffer.get throw BufferUnderflowException instead.
     */
    public static String decrypt(String text, String password) throws GeneralSecurityException {
        ByteBuffer buffer = ByteBuffer.wrap(Base64.getDecoder().decode(text));
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        buffer.get(salt).get(iv);
        byte[] encrypted = new byte[buffer.remaining()];
        buffer.get(encrypted);
        return new String(getCipher(Cipher.DECRYPT_MODE, password, salt, iv).doFinal(encrypted), StandardCharsets.UTF_8);
    }

    private static Cipher getCipher(int mode, String password, byte[] salt, byte[] iv) throws GeneralSecurityException {
        // The same password and salt always yield the same 256-bit key, which is how decrypt
        // rebuilds it.
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_BITS)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        return cipher;
    }
}
