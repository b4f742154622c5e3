/*
 * Background JavaFX task that brings an application's download folder in line with the file tree
 * the server publishes. It fetches the server tree and downloads the files that have no match in
 * the local tree. It then records either a ready-to-install entry or the entry's removal in the
 * update configuration kept in the public path. Whatever the server answered, it finally checks
 * that every file listed for install exists in the download folder, and if so it notifies the
 * listener on the JavaFX thread.
 */
package com.ht.utilities.controllers.update;

import com.ht.serverservice.ServerService;
import com.ht.serverservice.apiv2.param.filestree.FileXml;
import com.ht.serverservice.apiv2.param.filestree.FilesTree;
import com.ht.serverservice.apiv2.tasks.messages.GetFilesTreeMessage;
import com.ht.serverservice.report.Report;
import com.ht.tools.Distribution;
import com.ht.tools.exception.HTException;
import com.ht.tools.file.FileManager;
import com.ht.utilities.Downloader;
import com.ht.utilities.controllers.exception.ExceptionManager;
import com.ht.utilities.controllers.message.Message;
import com.ht.utilities.controllers.message.MessageManager;
import com.ht.utilities.controllers.notification.Notification;
import com.ht.utilities.controllers.notification.NotificationManager;
import com.ht.utilities.models.strings.Strings;
import com.ht.utilities.view.javafxutils.ProgressIndicatorBar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.application.Platform;
import javafx.concurrent.Task;

public class DownloadUpdatesTask extends Task<Boolean> {

    private static final String                         TAG                          = DownloadUpdatesTask.class.getSimpleName();
    private                      Locale                 mLanguage;
    private                      Distribution.ApplicationName mApplicationName;
    private                      String                 mDownloadPath;
    private                      Notification           mNotification;
    private                      ProgressIndicatorBar   mNotificationPB;

    /**
     * Guarded by this task's monitor, which the setter and the runLater callback share.
     */
    private DownloadUpdatesMessageListener mDownloadUpdatesMessageListener;
    public interface                DownloadUpdatesMessageListener {
        void onNewUpdates(final Distribution.ApplicationName applicationName );
    }

    public synchronized void setDownloadUpdatesMessageListener(final DownloadUpdatesMessageListener l) {
        mDownloadUpdatesMessageListener = l;
    }

    /**
     * Defers the callback to the JavaFX application thread. With a null listener the call does
     * nothing.
     */
    private void onNewUpdates(final Distribution.ApplicationName applicationName ) {
        Platform.runLater(() -> {
            synchronized( DownloadUpdatesTask.this ) {
                if( mDownloadUpdatesMessageListener != null ) {
                    mDownloadUpdatesMessageListener.onNewUpdates(applicationName);
                }
            }
        });
    }



    public DownloadUpdatesTask(final Locale language, final Distribution.ApplicationName applicationName, final DownloadUpdatesMessageListener resultInterface ) {
        mLanguage = language;
        mApplicationName = applicationName;
        setDownloadUpdatesMessageListener(resultInterface);
        // Download folder under the public path. start uses the same prefix when it asks for the
        // server tree, so both refer to one location.
        mDownloadPath = mApplicationName.getPublicPath() + "download/";

        mNotificationPB = new ProgressIndicatorBar();
        // Created once here, but shown only when the downloader reports DOWNLOADING.
        mNotification = new Notification(Notification.Severity.VERYLOW, Strings.getString(mLanguage, "DOWNLOAD_UPDATES_TITLE"), mApplicationName.toString(), mNotificationPB, null);


    }



    @Override protected Boolean call() throws Exception {
        // The value start returns becomes the task's result. An exception it throws ends the task
        // in failed().
        return start();
    }



    @Override protected void failed() {
        super.failed();

        // Records the exception thrown from call, for example a server or download error.
        ExceptionManager.add( new ExceptionManager( mLanguage, new HTException( HTException.Type.GLOBAL, TAG, getException() )));
    }



    public boolean start() throws Exception {


        // Get filestree from server
        GetFilesTreeMessage getFilesTreeMessage = ServerService.getFilesTree(mApplicationName.toString(), null);

        // Only SUCCESS downloads anything. Any other result skips to the final check, which can
        // still report files downloaded on an earlier run.
        switch (getFilesTreeMessage.getResult()) {
            case SUCCESS:
                // Server files tree, compared below with the local one to get the files to download
                FilesTree serverFiles = getFilesTreeMessage.getFilesTreeXml(mDownloadPath);
                {
                    // The files to fetch are the server entries that have no equal entry in the
                    // local tree.
                    ArrayList<FileXml> downloadLst = new ArrayList<>(serverFiles.getXmlFilesList());
                    downloadLst.removeAll(mApplicationName.getFilesTreeXml().getXmlFilesList());
                    // Drops entries whose path resolves outside the download folder, for example
                    // one that starts with ../.
                    downloadLst.removeIf(fileXml -> !isInsideFolder(mDownloadPath, fileXml.getXmlRelativeFilePath()));

                    String [] downloadedLst = new Downloader( mDownloadPath, new FilesTree("", serverFiles.getXmlAbsolutePath(), downloadLst ), true, true, true, new Downloader.DownloadMessageListener() {

                        @Override
                        public void onError(int errorType, String title, String reason, Report report) {

                            // The message has no listener, so answering it does not close the
                            // application.
                            MessageManager.addMessage(new Message(null, Message.MODE_MESSAGE | Message.MODE_SUB_MESSAGE | Message.MODE_CENTER_BUTTON | Message.MODE_ERROR_IMG, Strings.getString(mLanguage, "MESSAGE_UPDATES_DOWNLOAD_ERROR"), title, Strings.getString(mLanguage, "MESSAGE_BTN_OK") ) );
                        }

                        @Override
                        public void onDownloadProgress(String relativeFileNamePath, int progress, String timeRemaining) {
                            // Progress is divided by 10000 before it reaches the bar, so 2500
                            // becomes 0.25.
                            mNotificationPB.setProgress(progress / 10000d, timeRemaining );
                        }

                        @Override
                        public void onStatusChange(Downloader.DownloadStatus status, String[] fileList) {

                            // Any other status leaves the notification unchanged.
                            switch (status) {

                                case COMPLETED:
                                    NotificationManager.removeNotification(mNotification);
                                break;
                                case DOWNLOADING:
                                    NotificationManager.addNotification(mNotification);

                                break;

                                case CANCELLED:
                                    NotificationManager.removeNotification(mNotification);
                                    break;
                            }
                        }
                    }).startDownloadAndWait();

                    // A null or empty result means nothing new was fetched. The else branch
                    // handles that case.
                    if( downloadedLst != null && downloadedLst.length > 0 ) {

                        // Local files that no longer exist on the server
                        // The files to delete at install are local entries missing from the server
                        // tree, limited to the local path and stored as relative paths. These are
                        // saved with the downloaded list, and then the server tree is saved into
                        // the download folder.
                        List<FileXml> supressLst = new ArrayList<>( mApplicationName.getFilesTreeXml().getXmlFilesList());
                        supressLst.removeAll( serverFiles.getXmlFilesList());
                        final String localPath = mApplicationName.getLocalPath();
                        supressLst.removeIf(fileXml -> !isInsideFolder(localPath, fileXml.getXmlRelativeFilePath()));
                        String[] supressFilesLst = new String[supressLst.size()];
                        for( int i = 0; i < supressLst.size(); i++ ) {
                            supressFilesLst[i] = supressLst.get(i).getXmlRelativeFilePath();
                        }


                        // Save to config files for install
                        UpdateConfigXml.readFromFile( mApplicationName.getPublicPath() ).addReadyToInstallApp(mApplicationName, mDownloadPath, mApplicationName.getLocalPath(), downloadedLst, supressFilesLst ).saveToFile(mApplicationName.getPublicPath(), true, true, true);

                        // Save Server File Tree
                        FilesTree.saveToFile( mDownloadPath, serverFiles.toXml());
                    } else {

                        // With nothing downloaded, the download folder is removed and the
                        // application is dropped from the update configuration.
                        FileManager.DeleteRecursive(mDownloadPath );
                        UpdateConfigXml.readFromFile( mApplicationName.getPublicPath() ).removeApplicationToUpdate(mApplicationName).saveToFile(mApplicationName.getPublicPath(), true, true, true);

                    }

                }

                break;
        }

        // Reloads the configuration from disk, so the check sees both what was just saved and
        // entries from earlier runs.
        ReadyToInstallApp readyToInstallApp = UpdateConfigXml.readFromFile( mApplicationName.getPublicPath() ).getReadyToInstallApp(mApplicationName);

        // If all files are downloaded send message
        if( readyToInstallApp != null && readyToInstallApp.getFilesToInstall() != null ) {
            for (String fileToInstall : readyToInstallApp.getFilesToInstall()) {
                // If any listed file is missing from the download folder, the update is
                // incomplete, and the listener is not called.
                if (!new File(mDownloadPath + fileToInstall).exists()) {
                    return false;
                }

            }
            onNewUpdates(mApplicationName);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Resolves both paths canonically and compares whole path components. ../ segments and
     * symbolic links are therefore resolved first, and a sibling such as download2 does not count
     * as inside download. A null or unresolvable path counts as outside.
     */
    private static boolean isInsideFolder(final String basePath, final String relativePath) {
        if (relativePath == null) {
            return false;
        }
        try {
            File baseDir = new File(basePath).getCanonicalFile();
            File target = new File(baseDir, relativePath).getCanonicalFile();
            return target.toPath().startsWith(baseDir.toPath());
        } catch (IOException e) {
            return false;
        }
    }
}
