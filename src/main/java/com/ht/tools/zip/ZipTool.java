/*
 * Extracts a zip archive into a folder on a background thread and reports progress, status changes
 * and errors to a single listener on the JavaFX application thread. unZipFiletoFolder stores the
 * listener, then starts a thread that runs an inner Task, whose start method walks the archive
 * entries in order. The caller and the FX thread share the listener field, so the setter and each
 * queued callback synchronize on the ZipTool instance.
 */
package com.ht.tools.zip;

import com.ht.tools.exception.HTException;
import com.ht.tools.exception.HTException.Type;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javafx.application.Platform;
import javafx.concurrent.Task;

/**
 * Zip tool class
 *
 */
public class ZipTool {

  /**
   * Used as the class name in HTExceptions and as the prefix of the worker thread's name.
   */
  private final static String TAG = ZipTool.class.getSimpleName();

  public enum UnzipStatus {
    UNZIPPING, CANCELLED, COMPLETED;
  }

  // Unzip message listener interface
  public interface UnzipFilesMessageListener {
    void onUnzipProgress(String filename, int progress, int filesCnt);

    void onStatusChange(UnzipStatus status, String path);

    void onError(Exception exception);
  }

  /**
   * Holds the most recent worker thread; a new call replaces it without stopping the earlier one.
   */
  private Thread mUnZipThread;
  private UnzipFilesMessageListener mUnzipFilesMessageListener;

  public ZipTool() {
  }

  // Interface link
  synchronized public void setUnzipFilesMessageListener(UnzipFilesMessageListener l) {
    mUnzipFilesMessageListener = l;
  }

  private void onUnzipProgress(String filename, int progress, int filesCnt) {
    // Platform.runLater makes the listener run on the JavaFX application thread. The null check
    // happens at delivery time, so a listener cleared before then receives nothing.
    Platform.runLater(() -> {
      synchronized (this) {
        if (mUnzipFilesMessageListener != null) {
          mUnzipFilesMessageListener.onUnzipProgress(filename, progress, filesCnt);
        }
      }
    });
  }

  private void onStatusChange(UnzipStatus status, String path) {
    Platform.runLater(() -> {
      synchronized (this) {
        if (mUnzipFilesMessageListener != null) {
          mUnzipFilesMessageListener.onStatusChange(status, path);
        }
      }
    });
  }

  private void onError(Exception exception) {
    Platform.runLater(() -> {
      synchronized (this) {
        if (mUnzipFilesMessageListener != null) {
          mUnzipFilesMessageListener.onError(exception);
        }
      }
    });
  }

  /**
   * Unzip local file
   * 
   * @param zipFile
   *          : String, the zip file to extract
   * @param outputFolder
   *          : output directory path.
   * @param everyoneReadPerm
   *          : read permission for everyone
   * @param everyoneExecPerm
   *          : execute permission for everyone
   * @param everyoneWritePerm
   *          : write permission for everyone
   */
  public void unZipFiletoFolder(String zipFile, String outputFolder, boolean everyoneReadPerm, boolean everyoneExecPerm, boolean everyoneWritePerm,
      UnzipFilesMessageListener l) {
    // Replacing the listener here also redirects callbacks still queued from an earlier
    // extraction, because those callbacks read the field when they run.
    setUnzipFilesMessageListener(l);
    // The Task is run as a plain Runnable, and the thread name joins TAG, this method's name and
    // the current source line with colons.
    mUnZipThread = new Thread(new unzipTask(zipFile, outputFolder, everyoneReadPerm, everyoneExecPerm, everyoneWritePerm), TAG + ":"
        + new Exception().getStackTrace()[0].getMethodName() + ":" + new Exception().getStackTrace()[0].getLineNumber());
    // Priority 4 is one below Thread.NORM_PRIORITY, so the extraction runs below normal priority.
    mUnZipThread.setPriority(4);
    mUnZipThread.start();
  }

  /**
   * Return elements number within zip file
   * 
   * @param zipFile
   *          : String, the zip file
   * @throws HTException
   */
  public static int getZipNbElement(String zipFile) throws HTException {
    try {
      // Any failure, including a missing or corrupt archive, is wrapped as an HTException of type
      // GENERAL; size counts every entry, directories included.
      try (ZipFile zip = new ZipFile(zipFile)) {
        return zip.size();
      }
    } catch (Exception e) {
      throw new HTException(Type.GENERAL, TAG, e);
    }
  }

  /**
   * Unzip task
   *
   */
  private class unzipTask extends Task<Void> {

    private String mZipFile;
    private String mOutputFolder;
    private boolean mEveryoneReadPerm;
    private boolean mEveryoneExecPerm;
    private boolean mEveryoneWritePerm;

    public unzipTask(String zipFile, String outputFolder, boolean everyoneReadPerm, boolean everyoneExecPerm, boolean everyoneWritePerm) {
      mZipFile = zipFile;
      mOutputFolder = outputFolder;
      mEveryoneReadPerm = everyoneReadPerm;
      mEveryoneExecPerm = everyoneExecPerm;
      mEveryoneWritePerm = everyoneWritePerm;
    }

    /**
     * Runs on the worker thread when Thread.run invokes the Task.
     */
    @Override
    protected Void call() throws Exception {
      return start();
    }

    @Override
    protected void failed() {
      super.failed();
    }

    private Void start() throws Exception {
      // Entry data is copied through this 1 KiB buffer.
      byte[] buffer = new byte[1024];
      ZipInputStream zis = null;
      try {

        onStatusChange(UnzipStatus.UNZIPPING, mZipFile);
        // create output directory if not exists
        File folder = new File(mOutputFolder);
        if (!folder.exists()) {
          // A failed mkdirs is reported through onError, but extraction still proceeds.
          if (folder.mkdirs() == false) {
            Exception e = new HTException(Type.GENERAL, TAG, "Unable to create zip folder");
            onError(e);
          }
        }

        // Passing false as the second argument applies each permission to all users, not only the
        // owner.
        folder.setReadable(mEveryoneReadPerm, false);
        folder.setExecutable(mEveryoneExecPerm, false);
        folder.setWritable(mEveryoneWritePerm, false);

        // get the zip file content
        zis = new ZipInputStream(new FileInputStream(mZipFile));
        // get the zipped file list entry
        ZipEntry ze = zis.getNextEntry();
        int count = 0;
        while (ze != null) {
          count++;
          String fileName = ze.getName();
          File newFile = new File(mOutputFolder + File.separator + fileName);

          // Refuse entries that would be extracted outside of the output folder
          String folderPath = folder.getCanonicalPath();
          String newFilePath = newFile.getCanonicalPath();
          if (!newFilePath.equals(folderPath) && !newFilePath.startsWith(folderPath + File.separator)) {
            throw new HTException(Type.GENERAL, TAG, "Zip entry outside of target folder: " + fileName);
          }

          if (ze.isDirectory()) {
            // Create all non exists folders
            newFile.mkdirs();
            newFile.setReadable(mEveryoneReadPerm, false);
            newFile.setExecutable(mEveryoneExecPerm, false);
            newFile.setWritable(mEveryoneWritePerm, false);
          } else {
            // Delete file first, and create the folders that no directory entry made
            newFile.delete();
            newFile.getParentFile().mkdirs();
            FileOutputStream fos = new FileOutputStream(newFile);

            // Set permission
            newFile.setReadable(mEveryoneReadPerm, false);
            newFile.setExecutable(mEveryoneExecPerm, false);
            newFile.setWritable(mEveryoneWritePerm, false);
            int len;
            // read returns only the current entry's bytes and returns -1 at its end, so each file
            // receives exactly its own data.
            while ((len = zis.read(buffer)) > 0) {
              fos.write(buffer, 0, len);
            }

            fos.close();
          }

          ze = zis.getNextEntry();
          // count is 1-based, and the total comes from reopening the archive through
          // getZipNbElement, so the last report for a three-entry archive carries 3 of 3.
          onUnzipProgress(newFile.getAbsoluteFile().getName(), count, getZipNbElement(mZipFile));
        }
        zis.closeEntry();
        zis.close();

        onStatusChange(UnzipStatus.COMPLETED, mZipFile);

      } catch (Exception e) {
        onError(e);
      } finally {
        // Also closed when an entry fails
        if (zis != null)
          zis.close();
      }
      return null;
    }

  }

}
