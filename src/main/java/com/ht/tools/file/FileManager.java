/*
 * Static helpers that write, append and read text files, delete or prune directory trees, and
 * search a tree for a file name. In the write, append and read methods, an IOException is rethrown
 * as an HTException of type GENERAL tagged with this class's simple name. The delete, clean and
 * search methods declare no checked exceptions. No state is shared between calls, and each method
 * opens and closes its own streams.
 */
package com.ht.tools.file;

import com.ht.tools.exception.HTException;
import com.ht.tools.exception.HTException.Type;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * File manager class
 *
 */
public class FileManager {

  /**
   * Passed as the class name in every HTException raised here.
   */
  private final static String TAG = FileManager.class.getSimpleName();

  /**
   * Create and save a file
   * 
   * @param filepath
   *          : directory containing the file.
   * @param filename
   *          : name of the file.
   * @param data
   *          : data/content contains in the file
   * @throws HTException
   */
  public static void saveFile(String filepath, String filename, String data) throws HTException {
    try {
      File root = new File(filepath);

      // mkdirs also creates missing parents; its result is not checked, so a failed creation shows
      // up only as the canWrite test below returning false.
      if (!root.exists()) {
        root.mkdirs();
        root.mkdir();
      }

      // When the directory is not writable, the method returns without writing and without
      // throwing, so callers cannot tell a skipped save from a successful one.
      if (root.canWrite()) {
        File dataFile = new File(root, filename);
        // FileWriter truncates an existing file and encodes with the platform default charset;
        // saveFileEncoding lets the caller choose the charset.
        FileWriter dataWriter = new FileWriter(dataFile);
        BufferedWriter out = new BufferedWriter(dataWriter);
        // Write data
        out.write(data);
        // Close the writers
        out.close();
        dataWriter.close();
      }
    } catch (IOException e) {
      throw new HTException(Type.GENERAL, TAG, e);
    }
  }

  /**
   * Return the full content of a file.
   * 
   * @param filePath
   *          : path containing the file name.
   * @throws HTException
   */
  public static String readFile(String filePath) throws HTException {
    String fileStr = null;
    try {
  
      int bytesAvailable, bufferSize;
      // Caps a single read at 1 MiB (1,048,576 bytes).
      int maxBufferSize = 1 * 1024 * 1024; // 1Mo buffer size
      byte[] buffer;
      int bytesRead;
      File dataFile;
      FileInputStream fileInputStream = null;
      
      // Open the file
      dataFile = new File(filePath);
      fileInputStream = new FileInputStream(dataFile);
      bytesAvailable = fileInputStream.available();

      // create a buffer of maximum size
      bufferSize = Math.min(bytesAvailable, maxBufferSize);
      buffer = new byte[bufferSize];

      // read file into the buffer
      bytesRead = fileInputStream.read(buffer, 0, bufferSize);
      ByteArrayOutputStream content = new ByteArrayOutputStream();

      while (bytesRead > 0) {
        content.write(buffer, 0, bytesRead);
        bytesAvailable = fileInputStream.available();
        bufferSize = Math.min(bytesAvailable, maxBufferSize);
        bytesRead = fileInputStream.read(buffer, 0, bufferSize);
      }

      // close the streams
      fileStr = new String(content.toByteArray());
      fileInputStream.close();
    } catch (FileNotFoundException e) {
      throw new HTException(Type.GENERAL, TAG, e);
    } catch (IOException e) {
      throw new HTException(Type.GENERAL, TAG, e);
    }
    return fileStr;

  }

  /**
   * Return the full content of a file.
   * 
   * @param filepath
   *          : directory containing the file.
   * @param filename
   *          : name of the file.
   * @throws HTException
   */
  public static String readFile(String filepath, String filename) throws HTException {
    String fileStr = null;
    try {
      int bytesAvailable, bufferSize;
      int maxBufferSize = 1 * 1024 * 1024; // 1Mo buffer size
      byte[] buffer;
      int bytesRead;
      File root;
      File dataFile;
      FileInputStream fileInputStream = null;
      root = new File(filepath);

      // Open the file
      dataFile = new File(root, filename);
      fileInputStream = new FileInputStream(dataFile);
      bytesAvailable = fileInputStream.available();

      // create a buffer of maximum size
      bufferSize = Math.min(bytesAvailable, maxBufferSize);
      buffer = new byte[bufferSize];

      // read file into the buffer
      bytesRead = fileInputStream.read(buffer, 0, bufferSize);
      ByteArrayOutputStream content = new ByteArrayOutputStream();

      while (bytesRead > 0) {
        content.write(buffer, 0, bytesRead);
        bytesAvailable = fileInputStream.available();
        bufferSize = Math.min(bytesAvailable, maxBufferSize);
        bytesRead = fileInputStream.read(buffer, 0, bufferSize);
      }

      // close the streams
      fileStr = new String(content.toByteArray());
      fileInputStream.close();
    } catch (FileNotFoundException e) {
      throw new HTException(Type.GENERAL, TAG, e);
    } catch (IOException e) {
      throw new HTException(Type.GENERAL, TAG, e);
    }
    return fileStr;
  }

  /**
   * Create and save a file
   * 
   * @param filepath
   *          : directory containing the file.
   * @param filename
   *          : name of the file.
   * @param data
   *          : data/content contains in the file
   * @param encoding
   *          : encoding like UTF-8
   * @throws HTException
   */
  public static void saveFileEncoding(String filepath, String filename, String data, String encoding) throws HTException {
    try {
      File root;
      File dataFile;
      root = new File(filepath);

      if (!root.exists()) {
        root.mkdirs();
        root.mkdir();
      }

      if (root.canWrite()) {
        dataFile = new File(root, filename);
        // Charset.forName throws an unchecked exception for an unknown or malformed encoding name,
        // and that exception is not converted into HTException. Any existing content in the file
        // is truncated.
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(dataFile), Charset.forName(encoding));

        BufferedWriter out = new BufferedWriter(outputStreamWriter);
        // Write data
        out.write(data);
        // Flush data
        out.flush();
        outputStreamWriter.close();
        out.close();
      }
    } catch (IOException e) {
      throw new HTException(Type.GENERAL, TAG, e);
    }

  }
  
  /**
   * Append data to the selected file.
   * 
   * @param filepath
   *          : File name including his path
   * @param data
   *          : Data to append to the selected
   * @throws HTException
   */
  public static void appendToFile(String filepath, String data) throws HTException {
    try {
      // Append mode creates the file if it is missing and writes after any existing content;
      // println adds the platform line separator after the data. PrintWriter reports later write
      // errors only through checkError, so only a failure to open the file becomes an HTException.
      PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(filepath, true)));
      out.println(data);
      out.close();
    } catch (IOException e) {
      throw new HTException(Type.GENERAL, TAG, e);
    }
  }

  /**
   * Return the full content of a text file in the given encoding.
   * 
   * @param filepath
   *          : path containing the file name.
   * @param encoding
   *          : text file encoding like UTF-8
   * @throws HTException
   */
  public static String readFileEncoding(String filepath, String encoding) throws HTException {
    String fileStr = null;
    try {
      int bytesAvailable, bufferSize;
      int maxBufferSize = 1 * 1024 * 1024; // 1Mo buffer size
      char[] buffer;
      int bytesRead;
      File dataFile;
      FileInputStream fileInputStream = null;
      dataFile = new File(filepath);
      Charset charset = Charset.forName(encoding);
      fileInputStream = new FileInputStream(dataFile);

      bytesAvailable = fileInputStream.available();

      // create a buffer of maximum size
      bufferSize = Math.min(bytesAvailable, maxBufferSize);
      // The char buffer is sized from the byte count that available() reports, while the reader
      // below decodes those bytes into chars using the given charset; only the chars read are kept.
      buffer = new char[bufferSize];

      // buffer reader
      InputStreamReader isr = new InputStreamReader(fileInputStream, charset);

      // read file into the buffer
      bytesRead = isr.read(buffer, 0, bufferSize);
      StringBuilder content = new StringBuilder();

      while (bytesRead > 0) {
        content.append(buffer, 0, bytesRead);
        bufferSize = isr.ready() ? buffer.length : 0;
        bytesRead = isr.read(buffer, 0, bufferSize);
      }
      // close the streams
      fileStr = content.toString();
      isr.close();
      fileInputStream.close();
    } catch (FileNotFoundException e) {
      throw new HTException(Type.GENERAL, TAG, e);
    } catch (IOException e) {
      throw new HTException(Type.GENERAL, TAG, e);
    }
    return fileStr;

  }

  /**
   * Delete recursively a file or a dir.
   * 
   * @param fileOrDirPath
   *          : Dir path
   */
  public static boolean DeleteRecursive(String fileOrDirPath) {
    File fileOrDirectory = new File(fileOrDirPath);
    if (fileOrDirectory.exists()) {
      if (fileOrDirectory.isDirectory()) {
        // Children are removed first because File.delete fails on a non-empty directory.
        for (File child : fileOrDirectory.listFiles()) {
          DeleteRecursive(child);
        }
      }
      fileOrDirectory.delete();
      // True means the path existed, not that the delete succeeded, since the result of delete is
      // ignored; a missing path returns false.
      return true;
    }
    return false;
  }

  /**
   * Delete recursively a file or a dir.
   * 
   * @param fileOrDirectory
   *          : Dir to delete
   */
  public static boolean DeleteRecursive(File fileOrDirectory) {
    if (fileOrDirectory.exists()) {
      if (fileOrDirectory.isDirectory()) {
        for (File child : fileOrDirectory.listFiles()) {
          DeleteRecursive(child);
        }
      }
      fileOrDirectory.delete();
      return true;
    }
    return false;
  }

  /**
   * Loop through a directory and delete all empty subdirectories
   * 
   * @param directoryPath
   *          : path to clean
   */
  public static void cleanDirectory(String directoryPath) {
    // Works depth-first, cleaning children before checking whether the parent is empty: for empty
    // nested directories a/b/c, c is removed, then b, then a itself. Files are never deleted, and
    // a directory that still holds a file is kept, along with its ancestors.
    File directory = new File(directoryPath);

    if (directory.isDirectory()) {
      for (File child : directory.listFiles()) {
        cleanDirectory(child);
      }
      if (directory.listFiles().length == 0) {
        directory.delete();
      }
    }
  }

  /**
   * Loop through a directory and delete all empty subdirectories
   * 
   * @param directory
   *          : directory to clean
   */
  public static void cleanDirectory(File directory) {
    // Prunes the same way as cleanDirectory(String); the starting directory is also deleted if it
    // ends up empty, and a non-directory argument does nothing.
    if (directory.isDirectory()) {
      for (File child : directory.listFiles()) {
        cleanDirectory(child);
      }
      if (directory.listFiles().length == 0) {
        directory.delete();
      }
    }
  }

  /**
   * Search recursively a file inside a dir
   * 
   * @param directory
   *          : Dir to search in
   * @param fileNameToSearch
   *          : the file name to search in the dir, case insensitive
   * @return List<String> of the paths of the files with the searched name
   */
  public static List<String> searchFileInDirectory(File directory, String fileNameToSearch) {
    // An argument that is not a directory yields an empty list rather than an exception.
    List<String> result = new ArrayList<String>();
    if (directory.isDirectory()) {
      search(directory, fileNameToSearch, result);
    }
    return result;
  }

  private static void search(final File file, String fileNameToSearch, List<String> result) {
    // Directories that cannot be read are skipped silently, together with everything beneath them.
    if (file.isDirectory() && file.canRead()) {
      for (final File temp : file.listFiles()) {
        if (temp.isDirectory()) {
          search(temp, fileNameToSearch, result);
        } else {
          // Both sides are lower-cased before comparing, so "Readme.TXT" matches a search for
          // "readme.txt". Only non-directory entries are compared, and matches are added as
          // absolute paths in listing order.
          if (fileNameToSearch.toLowerCase().equals(temp.getName().toLowerCase())) {
            result.add(temp.getAbsoluteFile().toString());
          }
        }
      }
    }
  }

}
