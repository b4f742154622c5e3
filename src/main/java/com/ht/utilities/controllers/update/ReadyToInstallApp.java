/*
 * Holds one pending update as Simple XML data: its application, the download and install
 * directories, and the relative names of files to install and to delete. The five-argument
 * constructor replaces null fields with empty values. The no-argument constructor leaves fields to
 * the XML reader, so an optional list absent from the file stays null.
 */
package com.ht.utilities.controllers.update;

import com.ht.tools.Distribution;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * @summary
 *         Xml class describing an application update ready to install
 * @ingroup Utilities
 */

@Root(name = "ReadyToInstallApp")
@Order(elements = { "DownloadAbsolutePath", "InstallAbsolutePath", "FilesToInstall", "FilesToSupress" })
public class ReadyToInstallApp {
  @Attribute(name = "name")
  private Distribution.ApplicationName mApplicationName;
  @Element(name = "DownloadAbsolutePath")
  private String mDownloadAbsolutePath;
  @Element(name = "InstallAbsolutePath")
  private String mInstallAbsolutePath;
  // Optional in the XML, so a deserialized entry can return null here; InstallUpdatesTask checks
  // both lists for null.
  @Element(name = "FilesToInstall", required = false)
  private String[] mFilesToInstall;
  @Element(name = "FilesToSupress", required = false)
  private String[] mFilesToSupress;

  public ReadyToInstallApp() {
  }

  /**
   * Constructor
   *
   * @param installAbsolutePath
   *          : path where to move the files
   * @param downloadAbsolutePath
   *          : path where the files are downloaded
   * @param filesToInstall
   *          :
   *          files to install
   * @param filesToSupress
   *          :
   *          files to suppress
   */
  public ReadyToInstallApp(Distribution.ApplicationName applicationName, String installAbsolutePath, String downloadAbsolutePath, String[] filesToInstall, String[] filesToSupress) {
    mApplicationName = applicationName;
    mDownloadAbsolutePath = downloadAbsolutePath;
    mInstallAbsolutePath = installAbsolutePath;
    mFilesToInstall = filesToInstall;
    mFilesToSupress = filesToSupress;
    // Runs after every field is set.
    valid();
  }

  public Distribution.ApplicationName getApplicationName() {
    return mApplicationName;
  }

  public String getDownloadAbsolutePath() {
    return mDownloadAbsolutePath;
  }

  public String getInstallAbsolutePath() {
    return mInstallAbsolutePath;
  }

  public String[] getFilesToInstall() {
    return mFilesToInstall;
  }

  public String[] getFilesToSupress() {
    return mFilesToSupress;
  }

  // Called only from the five-argument constructor, so entries read from XML skip this
  // normalisation.
  private void valid() {
    if (mDownloadAbsolutePath == null)
      mDownloadAbsolutePath = "";
    if (mInstallAbsolutePath == null)
      mInstallAbsolutePath = "";
    if (mFilesToInstall == null)
      mFilesToInstall = new String[] {};
    if (mFilesToSupress == null)
      mFilesToSupress = new String[] {};
  }
}
