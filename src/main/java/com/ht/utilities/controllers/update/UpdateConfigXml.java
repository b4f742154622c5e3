/*
 * Keeps the list of application updates ready to install, at most one entry per application when
 * added through addReadyToInstallApp. It stores the list as Simple XML, encrypted with
 * EncryptTool, in a file named .updates inside a given directory. Callers load it with
 * readFromFile, change it with the fluent add and remove methods, and write it back with
 * saveToFile; nothing is saved automatically. Read and parse failures yield an empty list. File
 * and directory access problems show a message whose button closes the application.
 */
package com.ht.utilities.controllers.update;

import com.ht.tools.Distribution;
import com.ht.tools.crypt.EncryptTool;
import com.ht.tools.exception.HTException;
import com.ht.utilities.Application;
import com.ht.utilities.controllers.exception.ExceptionManager;
import com.ht.utilities.controllers.message.Message;
import com.ht.utilities.controllers.message.MessageManager;
import com.ht.utilities.models.strings.Strings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persister;

/**
 * @summary
 *         Xml class to encrypt, modify and decrypt to file the list of updates ready to install
 * @ingroup Utilities
 */

@Root(name = "UpdateConfigXml")
@Order(elements = { "ReadyToInstallApps" })
public class UpdateConfigXml {
  private static final String TAG = UpdateConfigXml.class.getSimpleName();

  // Used as the entire file name inside the target directory.
  private static final String UPDATE_FILEEXT = ".updates";
  // The same key encrypts in saveToFile and decrypts in readFromFile. Files written with another
  // key cannot be read back into entries.
  private static final String PASSWORD = "CHANGE_ME_PASSWORD";

  // Initialised so a new config starts with an empty list; Simple fills it when reading.
  @ElementList(name = "ReadyToInstallApps")
  private List<ReadyToInstallApp> mReadyToInstallApps = new ArrayList<>();

  /**
   * Add one application ready to install, replacing any previous entry for it
   * 
   * @return this - fluent Design
   */
  public UpdateConfigXml addReadyToInstallApp(Distribution.ApplicationName applicationName, String downloadAbsolutePath, String installAbsolutePath, String[] filesToInstall,
      String[] filesToSupress) {
    // Removing first replaces any earlier entry for the same application.
    removeApplicationToUpdate(applicationName);
    // The constructor takes the install path before the download path, the reverse of this
    // method's parameters.
    mReadyToInstallApps.add(new ReadyToInstallApp(applicationName, installAbsolutePath, downloadAbsolutePath, filesToInstall, filesToSupress));
    return this;
  }

  public UpdateConfigXml removeApplicationToUpdate(Distribution.ApplicationName applicationName) {
    ReadyToInstallApp readyToInstallApp = getReadyToInstallApp(applicationName);
    if (readyToInstallApp != null)
      mReadyToInstallApps.remove(readyToInstallApp);
    return this;
  }

  /**
   * @param applicationName
   *          : application to find
   * @return the matching ReadyToInstallApp, or null
   */
  public ReadyToInstallApp getReadyToInstallApp(Distribution.ApplicationName applicationName) {
    // Matches by toString and returns the first hit. A null name returns null.
    if (applicationName != null)
      for (ReadyToInstallApp update : mReadyToInstallApps)
        if (update.getApplicationName().toString().equals(applicationName.toString()))
          return update;
    return null;
  }

  // Returns the live list, so changes made through it change this config.
  public List<ReadyToInstallApp> getReadyToInstallAppLst() {
    return mReadyToInstallApps;
  }

  /**
   * Save this, encrypted, to file.
   *
   * @param filepath
   *          : directory where to save the file
   * @param everyoneReadPerm
   *          : readable by everyone
   * @param everyoneExecPerm
   *          : executable by everyone
   * @param everyoneWritePerm
   *          : writable by everyone
   * @return true : succeed otherwise false
   */
  public boolean saveToFile(String filepath, boolean everyoneReadPerm, boolean everyoneExecPerm, boolean everyoneWritePerm) {
    File root = new File(filepath);
    File file = null;
    try {
      if (!root.exists()) {
        root.mkdirs();
        root.mkdir();
      }

      // Thrown into the outer catch, which shows the directory error message.
      if (!root.canWrite())
        throw new SecurityException("Could not Write in directory" + root.getAbsolutePath());

      file = new File(root, UPDATE_FILEEXT);

      FileWriter fw = null;
      BufferedWriter bw = null;

      try {
        fw = new FileWriter(file.getAbsoluteFile());
        bw = new BufferedWriter(fw);
        bw.write(EncryptTool.encrypt(toXml(), PASSWORD));
        // Closing flushes the buffered text before the permissions are set.
        bw.close();

        // The false argument applies each permission to all users, not only the owner.
        file.setReadable(everyoneReadPerm, false);
        file.setExecutable(everyoneExecPerm, false);
        file.setWritable(everyoneWritePerm, false);
        return true;
      } catch (SecurityException | IOException e) {
        MessageManager.addMessage(
            new Message(new MessageManager.OnMessageListener() {

              @Override
              public void onNewMessageRx(MessageManager.MessageRx messageRx) {
                // Pressing the message's button closes the application with status 0.
                Application.close(0);
              }
            }, Message.MODE_MESSAGE | Message.MODE_SUB_MESSAGE | Message.MODE_CENTER_BUTTON | Message.MODE_ERROR_IMG, Strings.getString(Locale.ENGLISH, "MESSAGE_CLOSE_FILE_PROBLEM"), file.getAbsolutePath(), Strings.getString(Locale.ENGLISH, "MESSAGE_BTN_OK")));
        return false;
      }
    } catch (SecurityException e) {
      MessageManager.addMessage(
          new Message(new MessageManager.OnMessageListener() {

            @Override
            public void onNewMessageRx(MessageManager.MessageRx messageRx) {
              Application.close(0);
            }
          }, Message.MODE_MESSAGE | Message.MODE_SUB_MESSAGE | Message.MODE_CENTER_BUTTON | Message.MODE_ERROR_IMG, Strings.getString(Locale.ENGLISH, "MESSAGE_CLOSE_DIRECTORY_PROBLEM"), root.getAbsolutePath(), Strings.getString(Locale.ENGLISH, "MESSAGE_BTN_OK")));
      return false;
    } catch (Exception e) {
      ExceptionManager.add(new ExceptionManager(Locale.ENGLISH, new HTException(HTException.Type.ERROR, TAG, e)));
      return false;
    }
  }

  /**
   * Serialize Object to XML.
   *
   * @return Xml of this
   * @throws HTException
   *           Catched Exception
   */
  private String toXml() throws HTException {
    String xml = "";

    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      Persister serializer = new Persister();

      serializer.write(this, out);
      // Decoded as UTF-8, the same charset getXmlFromStr uses to encode before parsing.
      xml = new String(out.toByteArray(), StandardCharsets.UTF_8);
      out.close();
    } catch (Exception e) {
      throw new HTException(HTException.Type.GENERAL, TAG, e);
    }

    return xml;
  }

  /**
   * Read Object from the encrypted file.
   *
   * @param filepath
   *          : directory of the file
   * @return new Object generated from XML, empty if the file is missing or unreadable
   */
  public static UpdateConfigXml readFromFile(String filepath) {
    UpdateConfigXml xml = new UpdateConfigXml();
    File root = new File(filepath);
    File file = new File(root, UPDATE_FILEEXT);
    try {
      // A missing file leaves the empty config created above.
      if (file.exists()) {
        FileReader fr = new FileReader(file.getAbsoluteFile());
        BufferedReader br = new BufferedReader(fr);
        String sCurrentLine, content = "";

        // readLine drops line terminators, so the lines are joined without them before decryption.
        while ((sCurrentLine = br.readLine()) != null)
          content += sCurrentLine;
        br.close();

        xml = getXmlFromStr(EncryptTool.decrypt(content, PASSWORD));
      }
    } catch (SecurityException | IOException e) {
      // Read problems show a message whose button closes the application; the empty config is
      // still returned.
      MessageManager.addMessage(
          new Message(new MessageManager.OnMessageListener() {

            @Override
            public void onNewMessageRx(MessageManager.MessageRx messageRx) {
              Application.close(0);
            }
          }, Message.MODE_MESSAGE | Message.MODE_SUB_MESSAGE | Message.MODE_CENTER_BUTTON | Message.MODE_ERROR_IMG, Strings.getString(Locale.ENGLISH, "MESSAGE_CLOSE_FILE_PROBLEM"), file.getAbsolutePath(), Strings.getString(Locale.ENGLISH, "MESSAGE_BTN_OK")));
    } catch (Exception e) {
      ExceptionManager.add(new ExceptionManager(Locale.ENGLISH, new HTException(HTException.Type.ERROR, TAG, e)));
    }
    // Either the parsed config or the empty one created at the start, never null.
    return xml;
  }

  /**
   * Create UpdateConfigXml Object from string.
   *
   * @param xmlStr
   *          : XML
   * @return new UpdateConfigXml
   */
  private static UpdateConfigXml getXmlFromStr(String xmlStr) {
    UpdateConfigXml xml = null;

    try {
      Persister serializer = new Persister();

      ByteArrayInputStream in = new ByteArrayInputStream(xmlStr.getBytes(StandardCharsets.UTF_8));

      // Any parse error falls back to a new empty config, so callers can chain calls on the
      // result.
      xml = serializer.read(UpdateConfigXml.class, in);
      in.close();
    } catch (Exception e) {
      xml = new UpdateConfigXml();
    }
    return xml;
  }
}
