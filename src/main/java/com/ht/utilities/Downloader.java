/*
 * Downloads the files of a FilesTree from the tree's absolute path (a URL) into a download folder.
 * Each file is checked against its size and MD5 sum; progress goes from 0 to 10000 over the whole
 * tree. startDownloadAndWait returns the relative paths downloaded, or null after an error.
 */
package com.ht.utilities;

import com.ht.serverservice.apiv2.param.filestree.FileXml;
import com.ht.serverservice.apiv2.param.filestree.FilesTree;
import com.ht.serverservice.report.Report;
import com.ht.serverservice.report.ReportStatus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class Downloader {
    private static final String TAG = "Downloader";

    /**
     * COMPLETED carries every file; CANCELLED carries only the files that passed before the
     * failure.
     */
    public enum DownloadStatus { DOWNLOADING, COMPLETED, CANCELLED }

    /**
     * Every callback runs on the thread that calls startDownloadAndWait.
     */
    public interface DownloadMessageListener {
        void onError(int errorType, String title, String reason, Report report);
        void onDownloadProgress(String relativeFileNamePath, int progress, String timeRemaining);
        void onStatusChange(DownloadStatus status, String[] fileList);
    }

    private final String mDownloadPath;
    private final FilesTree mFilesTree;
    private final boolean mEveryoneReadPerm;
    /**
     * For each of these flags, true sets the bit for everyone and false for the owner only,
     * because it is passed negated as the ownerOnly argument.
     */
    private final boolean mEveryoneExecPerm;
    private final boolean mEveryoneWritePerm;
    private final DownloadMessageListener mListener;

    public Downloader(String downloadPath, FilesTree filesTree, boolean everyoneReadPerm, boolean everyoneExecPerm, boolean everyoneWritePerm, DownloadMessageListener listener) {
        mDownloadPath = downloadPath;
        mFilesTree = filesTree;
        mEveryoneReadPerm = everyoneReadPerm;
        mEveryoneExecPerm = everyoneExecPerm;
        mEveryoneWritePerm = everyoneWritePerm;
        mListener = listener;
    }

    /**
     * Blocks until every file is written and checked, or one fails; an empty tree returns an empty
     * array without calling the listener.
     */
    public String[] startDownloadAndWait() {
        List<FileXml> files = mFilesTree.getXmlFilesList();
        List<String> downloaded = new ArrayList<>();
        if (files.isEmpty())
            return new String[0];

        // total, the sum of the announced sizes, is the denominator of the progress.
        long total = 0, done = 0, start = System.currentTimeMillis();
        for (FileXml file : files)
            total += file.getXmlSize();
        mListener.onStatusChange(DownloadStatus.DOWNLOADING, new String[0]);

        String base = mFilesTree.getXmlAbsolutePath().endsWith("/") ? mFilesTree.getXmlAbsolutePath() : mFilesTree.getXmlAbsolutePath() + "/";
        for (FileXml file : files) {
            String relative = file.getXmlRelativeFilePath();
            File target = new File(mDownloadPath, relative);
            try {
                target.getParentFile().mkdirs();
                // The multi-argument URI constructor percent-encodes characters such as spaces in
                // the relative path, which URI.create would reject.
                try (InputStream in = URI.create(base).resolve(new URI(null, null, relative, null)).toURL().openStream();
                     OutputStream out = Files.newOutputStream(target.toPath())) {
                    byte[] buffer = new byte[8192];
                    for (int read; (read = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, read);
                        done += read;
                        long elapsed = System.currentTimeMillis() - start;
                        // Time per byte so far times bytes left: 2000 ms elapsed after 1 MB of 5
                        // MB gives 2000 × 4 / 1 / 1000 = 8, shown as "8 s".
                        long remaining = done > 0 ? elapsed * (total - done) / done / 1000 : 0;
                        // Progress is in ten-thousandths: 2500 of 10000 bytes gives 2500; Math.min
                        // holds it at 10000 if more bytes arrive than announced, and a zero total
                        // reports 10000.
                        mListener.onDownloadProgress(relative, total > 0 ? (int) (Math.min(done, total) * 10000 / total) : 10000, remaining + " s");
                    }
                }
                // Checked only after the streams close, so the whole file is on disk.
                if (target.length() != file.getXmlSize() || !FilesTree.md5(target.toPath()).equalsIgnoreCase(file.getXmlMd5CheckSum()))
                    throw new IOException("Size or MD5 checksum mismatch: " + relative);
                target.setReadable(true, !mEveryoneReadPerm);
                target.setExecutable(true, !mEveryoneExecPerm);
                target.setWritable(true, !mEveryoneWritePerm);
                downloaded.add(relative);
            } catch (Exception e) {
                Report report = new Report();
                report.addEntry(TAG, relative, ReportStatus.STATUS_ERROR, e.toString());
                mListener.onError(0, relative, e.getMessage(), report);
                mListener.onStatusChange(DownloadStatus.CANCELLED, downloaded.toArray(new String[0]));
                return null;
            }
        }
        String[] result = downloaded.toArray(new String[0]);
        mListener.onStatusChange(DownloadStatus.COMPLETED, result);
        return result;
    }
}
