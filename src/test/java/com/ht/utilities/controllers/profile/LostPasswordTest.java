/*
 * Runs the lost-password form from the create-profile path. An unknown email gets the server's
 * refusal. The account's own email is confirmed, and closing the confirmation goes back to sign-in
 * with that email already filled in.
 */
package com.ht.utilities.controllers.profile;

import com.ht.Fx;

import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LostPasswordTest {

    /** Lost password: an unknown email shows the server's refusal, a known one is confirmed and goes back to sign in. */
    @Test
    void lostPasswordRefusesUnknownAndConfirmsKnownEmail() throws Exception {
        ProfileDialog.account("bo@example.org", "Bo", false);
        ProfileDialog.open();
        Fx.click("mCreateProfileBtn");
        Fx.click("mLostPasswordBtn");
        // Send is disabled until an email is typed.
        assertTrue(Fx.await("mSendBtn").isDisable());
        Fx.type("mFieldsVB", "nobody@example.org");
        Fx.click("mSendBtn");
        assertTrue(Fx.awaitText("This user does not exist."));

        Fx.type("mFieldsVB", "bo@example.org");
        Fx.click("mSendBtn");
        assertTrue(Fx.awaitText("An email was sent to reset your password."));
        Fx.click("CenterBtn");
        assertNotNull(Fx.await("mSignInBtn"));
        // The first text field under mFieldsVB holds the email just sent.
        assertEquals("bo@example.org", ((TextField) Fx.find("mFieldsVB").lookup(".text-field")).getText());
    }
}
