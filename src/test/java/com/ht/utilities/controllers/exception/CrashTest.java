/*
 * Drives one crash report end to end. A fresh temporary home and a reporting address are set as
 * system properties, and an ERROR exception is handed to ExceptionManager on the FX thread. The
 * test then polls the scene for the issue label until it has text. Last, it walks the home tree
 * for a file holding the exception's message.
 */
package com.ht.utilities.controllers.exception;

import com.ht.Fx;
import com.ht.tools.Distribution;
import com.ht.tools.exception.HTException;
import com.ht.utilities.controllers.message.MessageManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.stream.Stream;

import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CrashTest {

    /** An ERROR is logged to the user path and opens the crash form with the id Sentry gave the event. */
    @Test
    void errorIsLoggedAndOpensTheCrashFormWithAnId() throws Exception {
        // The temporary directory becomes user.home before any manager runs, so the later walk
        // only sees files from this run.
        Path home = Files.createTempDirectory("home");
        System.setProperty("user.home", home.toString());
        System.setProperty("sentry-dsn", "http://public@localhost:9/1");
        // Reading the constant initialises the Distribution.ApplicationName enum after the
        // properties above are in place.
        assertNotNull(Distribution.ApplicationName.UPDATER);
        Fx.call(() -> {
            MessageManager.load();
            ExceptionManager.add(new ExceptionManager(Locale.ENGLISH, new HTException(HTException.Type.ERROR, "CrashTest", "Boom")));
            return null;
        });
        Label id = null;
        // Polls up to 100 times, 100 ms apart (about ten seconds), and stops once the label exists
        // and holds text, since it can appear empty first.
        for (int i = 0; i < 100 && (id == null || id.getText().isEmpty()); i++, Thread.sleep(100))
            id = (Label) Fx.find("mIssueNumberLb");
        assertNotNull(id);
        // The id must be exactly 32 lowercase hexadecimal characters; on failure the actual text
        // is the assertion message.
        assertTrue(id.getText().matches("[0-9a-f]{32}"), id.getText());
        try (Stream<Path> files = Files.walk(home)) {
            assertTrue(files.filter(Files::isRegularFile).anyMatch(file -> {
                try {
                    return Files.readString(file).contains("Boom");
                } catch (Exception e) {
                    return false;
                }
            }));
        }
    }
}
