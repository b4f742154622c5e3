/*
 * Checks the update path with files on disk. A local updater install is marked version 1.0, and an
 * update-source directory serves the same file marked 1.1. DownloadUpdatesTask must stage the
 * newer properties under the public download folder while the version stays 1.0.
 * InstallUpdatesTask then raises it to 1.1 and keeps the updater file in place.
 */
package com.ht.utilities.controllers.update;

import com.ht.tools.Distribution;
import com.ht.tools.file.FileManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import javafx.application.Platform;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class UpdateTest {

    /** The preloader's update path: a newer updater file on the update source is downloaded, then installed. */
    @Test
    void downloadsTheNewerUpdaterFileAndInstallsIt() throws Exception {
        // The layout must stand before ApplicationName builds its local files tree.
        Path local = Path.of(Distribution.PRODUCTNAME.getLocalPath(), "com.ht.updater");
        // Deletes any earlier install so the local folder holds only the two files written next.
        FileManager.DeleteRecursive(local.toString());
        Files.createDirectories(local);
        Files.writeString(local.resolve("updater.app"), "echo updater\n");
        Files.writeString(local.resolve(".properties"), "version=1.0\n");
        // The source tree mirrors the local layout, so the download finds the same relative
        // folder.
        Path source = Files.createTempDirectory("update-source");
        Path served = Files.createDirectories(source.resolve("com.ht.updater"));
        Files.copy(local.resolve("updater.app"), served.resolve("updater.app"));
        Files.writeString(served.resolve(".properties"), "version=1.1\n");
        // The property points the download task at the directory built above.
        System.setProperty("update-source", source.toString());
        Distribution.ApplicationName updater = Distribution.ApplicationName.UPDATER;
        // Clearing the public path means the download folder only holds what this run fetches.
        FileManager.DeleteRecursive(updater.getPublicPath());
        // Starts the JavaFX runtime before the tasks run; a second startup in the same JVM would
        // throw IllegalStateException.
        Platform.startup(() -> {});

        assertTrue(new DownloadUpdatesTask(Locale.ENGLISH, updater, null).start());
        // The staged properties are byte-for-byte the served 1.1 file.
        assertEquals("version=1.1\n", Files.readString(Path.of(updater.getPublicPath(), "download", ".properties")));
        // Downloading alone does not change the reported version.
        assertEquals("1.0", updater.getVersion());

        new InstallUpdatesTask(Locale.ENGLISH, updater, null).start();
        assertEquals("1.1", updater.getVersion());
        assertTrue(Files.exists(local.resolve("updater.app")));
    }
}
