/*
 * Single-instance lock: an exclusive lock on a file named after the application's unique id in
 * the temporary folder. The lock is held until the process ends.
 */
package com.ht.tools;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

public class AppLock {
    private static FileLock mLock;

    /**
     * @return true when the lock is taken, false while another running process holds it
     */
    public static synchronized boolean setLock(String id) {
        try {
            mLock = new RandomAccessFile(new File(System.getProperty("java.io.tmpdir"), id + ".lock"), "rw").getChannel().tryLock();
            return mLock != null;
        } catch (IOException | OverlappingFileLockException e) {
            return false;
        }
    }
}
