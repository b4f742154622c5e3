/*
 * Applies one downloaded application update on a JavaFX background task. It reads this
 * application's pending entry from UpdateConfigXml, deletes the files listed for suppression,
 * copies the listed files from the download directory into the install directory, then saves the
 * downloaded files tree under the public path. Each file that is deleted or overwritten is first
 * copied into a rollback directory. On a failure the run reverses direction, walking the finished
 * steps and files back in reverse order and restoring those copies. Progress is shown in a
 * notification bar and errors go to ExceptionManager; after a success the listener is called on
 * the FX thread.
 */
package com.ht.utilities.controllers.update;

import com.ht.serverservice.apiv2.param.Apiv2Exception;
import com.ht.serverservice.apiv2.param.filestree.FilesTree;
import com.ht.tools.Distribution;
import com.ht.tools.exception.HTException;
import com.ht.tools.file.FileManager;
import com.ht.utilities.controllers.exception.ExceptionManager;
import com.ht.utilities.controllers.notification.Notification;
import com.ht.utilities.controllers.notification.NotificationManager;
import com.ht.utilities.models.strings.Strings;
import com.ht.utilities.view.javafxutils.ProgressIndicatorBar;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import javafx.application.Platform;
import javafx.concurrent.Task;

public class InstallUpdatesTask extends Task<Boolean> {
  private static final String TAG = InstallUpdatesTask.class.getSimpleName();

  private Locale mLanguage;
  private Distribution.ApplicationName mApplicationName;
  private InstallUpdatesMessageListener mInstallUpdatesMessageListener;
  /**
   * Rollback directories under the application's public path. Each keeps the same relative names
   * as the update lists. Both are deleted after a success, or after a rollback in which every
   * restore copy worked.
   */
  private String mRollBackSupressPath, mRollBackInstallPath;

  private Notification mNotification;
  private ProgressIndicatorBar mNotificationPB;
  /**
   * Set by the first failure. From then on every remaining step and every file loop runs
   * backwards, restoring instead of installing.
   */
  private boolean mRollBack;
  /**
   * Current index into the suppress list and into the install list. Both are reset at the start of
   * each step and read only inside start.
   */
  private int mSupressFileIterator, mInstallFileIterator;

  /**
   * Synchronized on this task, the same lock onNewUpdates takes on the FX thread, so the listener
   * is swapped and read under one lock.
   */
  public synchronized void setInstallUpdatesMessageListener(InstallUpdatesMessageListener listener) {
    mInstallUpdatesMessageListener = listener;
  }

  private void onNewUpdates(final Distribution.ApplicationName applicationName) {
    // Deferred to the JavaFX application thread, because call runs on a worker thread. The
    // listener is read when the runnable executes, so a listener replaced or cleared in the
    // meantime is the one used.
    Platform.runLater(() -> {
      synchronized (InstallUpdatesTask.this) {
        if (mInstallUpdatesMessageListener != null)
          mInstallUpdatesMessageListener.onNewUpdates(applicationName);
      }
    });
  }

  public InstallUpdatesTask(Locale language, Distribution.ApplicationName applicationName, InstallUpdatesMessageListener resultInterface) {
    mLanguage = language;
    mApplicationName = applicationName;
    setInstallUpdatesMessageListener(resultInterface);
    // Built by plain concatenation, so getPublicPath must end with a separator for these to be
    // subdirectories.
    mRollBackSupressPath = mApplicationName.getPublicPath() + "rollbacksupressfiles/";
    mRollBackInstallPath = mApplicationName.getPublicPath() + "rollbackinstallfiles/";

    mNotificationPB = new ProgressIndicatorBar();
    // Created once; start adds it to NotificationManager before the steps run and removes it after
    // the loop.
    mNotification = new Notification(Notification.Severity.VERYLOW, Strings.getString(mLanguage, "INSTALL_UPDATES_TITLE"), mApplicationName.toString(), mNotificationPB, null);
  }

  @Override
  protected Boolean call() throws Exception {
    // An exception thrown by start ends the task as failed, which calls failed() below.
    return start();
  }

  @Override
  protected void failed() {
    super.failed();

    // Reports the exception that ended call, wrapped as a GLOBAL HTException.
    ExceptionManager.add(new ExceptionManager(mLanguage, new HTException(HTException.Type.GLOBAL, TAG, getException())));
  }

  public interface InstallUpdatesMessageListener {
    void onNewUpdates(Distribution.ApplicationName applicationName);
  }

  public Boolean start() throws Exception {
    // readFromFile returns an empty config when the file is missing or unreadable. In that case,
    // or when no entry matches this application, the method returns false without touching files.
    ReadyToInstallApp readyToInstallApp = UpdateConfigXml.readFromFile(mApplicationName.getPublicPath()).getReadyToInstallApp(mApplicationName);

    // Rejects the whole update before any file is touched if a name is null or has a '..' segment.
    // Names are later appended to the install, download and rollback paths. Example: "lib/../../x"
    // is refused, while "lib/./x" passes.
    if (readyToInstallApp != null && (!namesStayInsideBase(readyToInstallApp.getFilesToSupress()) || !namesStayInsideBase(readyToInstallApp.getFilesToInstall()))) {
      ExceptionManager.add(new ExceptionManager(mLanguage, new HTException(HTException.Type.GENERAL, TAG,
          "Invalid file name in update of " + mApplicationName.toString())));
      return false;
    }

    if (readyToInstallApp != null) {
      NotificationManager.addNotification(mNotification);

      mRollBack = false;
      boolean restored = true;
      // Steps: 0 = suppress files, 1 = install files, 2 = save the files tree; on failure the steps are walked back
      for (int i = 0; i > -1 && i < 3;)
        if (i == 0) {
          // When rolling back, the loop starts at the last entry and moves down. This restores
          // every entry that has a backup, including all suppressed files when the failure came
          // from a later step.
          if (readyToInstallApp.getFilesToSupress() != null) {
            mSupressFileIterator = 0;
            if (mRollBack)
              mSupressFileIterator = readyToInstallApp.getFilesToSupress().length - 1;

            // Ends when the index leaves either end. Example with 3 names and a failure at index
            // 1: forward 0 then 1; the failure sets the index to 0, index 0 is restored, and the
            // index reaches -1.
            while (mSupressFileIterator > -1 && mSupressFileIterator < readyToInstallApp.getFilesToSupress().length) {
              // Progress is index over length, so it climbs from 0 towards (n-1)/n going forward
              // and counts back down during rollback.
              mNotificationPB.setProgress((double) mSupressFileIterator / readyToInstallApp.getFilesToSupress().length, readyToInstallApp.getFilesToSupress()[mSupressFileIterator]);

              File destination = new File(readyToInstallApp.getInstallAbsolutePath() + readyToInstallApp.getFilesToSupress()[mSupressFileIterator]);
              File rollBackFile = new File(mRollBackSupressPath + readyToInstallApp.getFilesToSupress()[mSupressFileIterator]);

              if (!mRollBack) {
                if (destination.exists()) {
                  if (rollBackFile.getParentFile() != null)
                    rollBackFile.getParentFile().mkdirs();

                  // Short-circuit order: the original is deleted only after its backup copy
                  // succeeded.
                  if (!copyFile(destination, rollBackFile) || !deleteFile(destination)) {
                    mRollBack = true;

                    ExceptionManager.add(new ExceptionManager(mLanguage, new HTException(HTException.Type.GENERAL, TAG,
                        "Unable to copy or delete file From: " + destination.getPath() + " To: " + rollBackFile.toPath())));
                    // The failing entry is not restored itself; rollback begins with the entry
                    // before it.
                    mSupressFileIterator--;
                  } else
                    mSupressFileIterator++;
                } else
                  mSupressFileIterator++;
              } else {
                if (rollBackFile.exists()) {
                  if (destination.getParentFile() != null)
                    destination.getParentFile().mkdirs();

                  // A failed restore is recorded in restored instead of stopping the loop, so the
                  // remaining backups are still tried.
                  restored &= copyFile(rollBackFile, destination);
                }
                mSupressFileIterator--;
              }
            }
          }

          // A rollback here takes i to -1 and ends the outer loop. A rollback from step 1 or 2
          // reaches this step with mRollBack set, to restore the suppressed files.
          if (!mRollBack)
            i++;
          else
            i--;
        } else if (i == 1) {
          // Same shape as the suppress step. Forward it backs up an existing file and then
          // overwrites it; backward it restores or removes files from the last index down.
          if (readyToInstallApp.getFilesToInstall() != null) {
            mInstallFileIterator = 0;
            if (mRollBack)
              mInstallFileIterator = readyToInstallApp.getFilesToInstall().length - 1;

            while (mInstallFileIterator > -1 && mInstallFileIterator < readyToInstallApp.getFilesToInstall().length) {
              mNotificationPB.setProgress((double) mInstallFileIterator / readyToInstallApp.getFilesToInstall().length, readyToInstallApp.getFilesToInstall()[mInstallFileIterator]);

              File source = new File(readyToInstallApp.getDownloadAbsolutePath() + readyToInstallApp.getFilesToInstall()[mInstallFileIterator]);
              File destination = new File(readyToInstallApp.getInstallAbsolutePath() + readyToInstallApp.getFilesToInstall()[mInstallFileIterator]);
              File rollBackFile = new File(mRollBackInstallPath + readyToInstallApp.getFilesToInstall()[mInstallFileIterator]);

              if (!mRollBack) {
                // Only an existing file gets a backup. During rollback, a file without a backup is
                // treated as new and deleted.
                if (destination.exists()) {
                  if (rollBackFile.getParentFile() != null)
                    rollBackFile.getParentFile().mkdirs();

                  if (!copyFile(destination, rollBackFile)) {
                    mRollBack = true;

                    ExceptionManager.add(new ExceptionManager(mLanguage, new HTException(HTException.Type.GENERAL, TAG,
                        "Unable to copy file From: " + destination.getPath() + " To: " + rollBackFile.toPath())));
                    // The original is still untouched, so rollback starts at the previous entry.
                    mInstallFileIterator--;
                  } else {
                    if (destination.getParentFile() != null)
                      destination.getParentFile().mkdirs();

                    if (!copyFile(source, destination)) {
                      mRollBack = true;

                      // The rollback starts at this file, so its backup is restored
                      ExceptionManager.add(new ExceptionManager(mLanguage, new HTException(HTException.Type.GENERAL, TAG,
                          "Unable to copy file From: " + source.getPath() + " To: " + destination.toPath())));
                    } else
                      mInstallFileIterator++;
                  }
                } else {
                  if (destination.getParentFile() != null)
                    destination.getParentFile().mkdirs();

                  if (!copyFile(source, destination)) {
                    mRollBack = true;

                    // The rollback starts at this file, so what was copied of it is deleted
                    ExceptionManager.add(new ExceptionManager(mLanguage, new HTException(HTException.Type.GENERAL, TAG,
                        "Unable to copy file From: " + source.getPath() + " To: " + destination.toPath())));
                  } else
                    mInstallFileIterator++;
                }
              } else {
                // A backup is copied back over the installed file. Without one, the file was new
                // and is deleted; that delete's result is not counted in restored.
                if (rollBackFile.exists()) {
                  if (destination.getParentFile() != null)
                    destination.getParentFile().mkdirs();

                  restored &= copyFile(rollBackFile, destination);
                } else
                  deleteFile(destination);
                mInstallFileIterator--;
              }
            }
          }

          // A rollback here sends i back to 0, so step 0 then restores the suppressed files.
          if (!mRollBack)
            i++;
          else
            i--;
        } else if (i == 2) {
          try {
            // Copies the files tree read from the download directory into the public path. Only
            // Apiv2Exception starts a rollback; any other exception leaves start and ends the task
            // as failed.
            FilesTree.saveToFile(readyToInstallApp.getApplicationName().getPublicPath(), FilesTree.readFromFile(readyToInstallApp.getDownloadAbsolutePath()).toXml());
            i++;
          } catch (Apiv2Exception e) {
            mRollBack = true;
            ExceptionManager.add(new ExceptionManager(mLanguage, new HTException(HTException.Type.GENERAL, TAG, "Unable to copy .filetree")));
            // Returns to step 1, which replays the installs in reverse before step 0 runs in
            // reverse.
            i--;
          }
        }

      NotificationManager.removeNotification(mNotification);

      // Success path: the download directory and both rollback directories are removed. The config
      // is then reread and saved without this application's entry, readable, executable and
      // writable by everyone.
      if (!mRollBack) {
        FileManager.cleanDirectory(readyToInstallApp.getInstallAbsolutePath());
        FileManager.DeleteRecursive(readyToInstallApp.getDownloadAbsolutePath());
        FileManager.DeleteRecursive(mRollBackSupressPath);
        FileManager.DeleteRecursive(mRollBackInstallPath);

        UpdateConfigXml.readFromFile(mApplicationName.getPublicPath()).removeApplicationToUpdate(readyToInstallApp.getApplicationName()).saveToFile(mApplicationName.getPublicPath(),
            true, true, true);
        // The listener is notified only after the entry has been removed.
        onNewUpdates(mApplicationName);
        return true;
      } else {
        FileManager.cleanDirectory(readyToInstallApp.getInstallAbsolutePath());
        // A backup that could not be restored is kept, as the only copy of its file
        if (restored) {
          FileManager.DeleteRecursive(mRollBackSupressPath);
          FileManager.DeleteRecursive(mRollBackInstallPath);
        }
        return false;
      }
    } else
      return false;
  }

  /**
   * A null array counts as valid, but a null name does not. Names are split on both slash and
   * backslash, and only a segment exactly equal to ".." fails. For example, "a\\..\\b" is refused.
   */
  private static boolean namesStayInsideBase(String[] names) {
    if (names != null)
      for (String name : names) {
        if (name == null)
          return false;
        for (String part : name.split("[/\\\\]"))
          if (part.equals(".."))
            return false;
      }
    return true;
  }

  /**
   * Returns false instead of throwing, and a missing source counts as a failure. Files.copy
   * creates only the directory itself, so children are copied one by one. The && stops at the
   * first failed child, and later children are skipped.
   */
  private boolean copyFile(File source, File destination) {
    try {
      if (source.exists()) {
        boolean copied = Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING) != null;
        // A directory is copied with its contents
        if (source.isDirectory())
          for (File child : source.listFiles())
            copied = copied && copyFile(child, new File(destination, child.getName()));
        return copied;
      }
      return false;
    } catch (SecurityException | UnsupportedOperationException | IOException e) {
      return false;
    }
  }

  /**
   * Children are deleted first because File.delete removes only empty directories. Their results
   * are ignored, so the final delete tells whether the whole tree went.
   */
  private boolean deleteFile(File source) {
    try {
      if (source.isDirectory())
        for (File child : source.listFiles())
          deleteFile(child);
      return source.delete();
    } catch (SecurityException e) {
      return false;
    }
  }
}
