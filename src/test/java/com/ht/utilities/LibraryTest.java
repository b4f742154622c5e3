/*
 * Exercises library parts through their public calls: the message and notification managers shown
 * on the JavaFX thread and driven through Fx, the end callbacks of the JavaFX animations, span
 * word text and style, unzipping, the environment variable file and reading a large file. The
 * managers are loaded on the JavaFX thread with Fx.call before anything is added to them. Answers
 * that arrive on other threads come back through blocking queues read with a five-second timeout.
 */
package com.ht.utilities;

import com.ht.Fx;
import com.ht.tools.environmentvariable.EnvironmentVariable;
import com.ht.tools.file.FileManager;
import com.ht.tools.zip.ZipTool;
import com.ht.utilities.controllers.message.Message;
import com.ht.utilities.controllers.message.MessageManager;
import com.ht.utilities.controllers.notification.Notification;
import com.ht.utilities.controllers.notification.NotificationManager;
import com.ht.utilities.view.javafxutils.JavaFxUtils;
import com.ht.utilities.view.javafxutils.ProgressIndicatorBar;
import com.ht.utilities.view.javafxutils.spanword.SpanWordEditable;
import com.ht.utilities.view.javafxutils.spanword.SpanWordElement;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.geometry.Rectangle2D;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LibraryTest {

    @Test
    void messageChoiceReachesTheListener() throws Exception {
        // Capacity 1 allows a single answer; a second one would make add throw inside the
        // listener.
        BlockingQueue<MessageManager.MessageRx> answers = new ArrayBlockingQueue<>(1);
        Fx.call(() -> {
            MessageManager.load();
            return null;
        });
        // The left button reads "No" and the right "Yes"; the sub-message text is empty.
        MessageManager.addMessage(new Message(answers::add, Message.MODE_MESSAGE | Message.MODE_LEFT_BUTTON | Message.MODE_RIGHT_BUTTON,
                "Question", "", "No", "", "Yes"));
        Fx.settle();
        assertTrue(Fx.showsText("Question"));
        // "RightBtn" is looked up as a node id; the click must deliver RIGHT and close the
        // message.
        Fx.click("RightBtn");
        // A poll that times out returns null, and reading MessageButton from it fails the test.
        assertEquals(MessageManager.MessageButton.RIGHT, answers.poll(5, TimeUnit.SECONDS).MessageButton);
        assertFalse(Fx.showsText("Question"));
    }

    @Test
    void notificationIsAddedThenRemoved() throws Exception {
        Fx.call(() -> {
            NotificationManager.load();
            return null;
        });
        // Created inside Fx.call because a Notification is a JavaFX node holding a
        // ProgressIndicatorBar.
        Notification notification = Fx.call(() -> new Notification(Notification.Severity.LOW, "Downloading", "file", new ProgressIndicatorBar(), null));
        NotificationManager.addNotification(notification);
        Fx.settle();
        assertTrue(Fx.showsText("Downloading"));
        // The chosen card keeps its highlight when another notification comes in.
        Fx.click(notification);
        // The chosen card is marked by the "selected-element" style class on the notification's
        // parent.
        assertTrue(notification.getParent().getStyleClass().contains("selected-element"));
        Notification other = Fx.call(() -> new Notification(Notification.Severity.LOW, "Uploading", "file", new ProgressIndicatorBar(), null));
        NotificationManager.addNotification(other);
        Fx.settle();
        assertTrue(Fx.showsText("Uploading"));
        assertTrue(notification.getParent().getStyleClass().contains("selected-element"));
        NotificationManager.removeNotification(other);
        NotificationManager.removeNotification(notification);
        // Removal may not be immediate, so this waits up to 50 × 200 ms, about ten seconds.
        for (int i = 0; i < 50 && Fx.showsText("Downloading"); i++)
            Thread.sleep(200);
        assertFalse(Fx.showsText("Downloading"));
    }

    @Test
    void animationsEndOnceWhileTheFxThreadIsBusy() throws Exception {
        AtomicInteger ends = new AtomicInteger();
        // Both FAST animations start and the JavaFX thread is then blocked for 300 ms in the same
        // call, so no frame runs until it returns; each end callback must still run exactly once.
        Stage stage = Fx.call(() -> {
            Stage window = new Stage();
            JavaFxUtils.fadeIn(JavaFxUtils.Speed.FAST, window, ends::incrementAndGet);
            JavaFxUtils.Translate(JavaFxUtils.Speed.FAST, window, new Rectangle2D(100, 50, 300, 200), ends::incrementAndGet);
            Thread.sleep(300);
            return window;
        });
        // The extra 300 ms and settle let both animations finish, after which opacity must be 1.0
        // and x must equal the rectangle's minX, 100.
        Thread.sleep(300);
        Fx.settle();
        assertEquals(2, ends.get());
        assertEquals(1.0, stage.getOpacity());
        assertEquals(100, stage.getX());
    }

    @Test
    void spanWordKeepsTextAndState() throws Exception {
        SpanWordEditable editable = Fx.call(() -> new SpanWordEditable("Hello"));
        // The element is built on the test thread; only its setters go through Fx.call.
        SpanWordElement element = new SpanWordElement(editable);
        assertEquals("Hello", element.getText());
        Fx.call(() -> {
            element.setText("World");
            element.setSelected(true);
            return null;
        });
        assertEquals("World", editable.getText());
        // Counts style classes containing "elected": exactly one after selecting and none after
        // deselecting.
        assertEquals(1, editable.getStyleClass().stream().filter(style -> style.contains("elected")).count());
        Fx.call(() -> {
            element.setSelected(false);
            return null;
        });
        assertEquals(0, editable.getStyleClass().stream().filter(style -> style.contains("elected")).count());
    }

    @Test
    void zippedFolderIsUnzipped() throws Exception {
        Path folder = Files.createTempDirectory("zip");
        Path zip = folder.resolve("folder.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
            // The directory entry counts too, so getZipNbElement must give 3.
            out.putNextEntry(new ZipEntry("folder/"));
            out.putNextEntry(new ZipEntry("folder/a.txt"));
            out.write("content".getBytes());
            out.putNextEntry(new ZipEntry("folder/sub/b.txt"));
            out.write("more".getBytes());
        }
        assertEquals(3, ZipTool.getZipNbElement(zip.toString()));
        BlockingQueue<ZipTool.UnzipStatus> statuses = new ArrayBlockingQueue<>(10);
        new ZipTool().unZipFiletoFolder(zip.toString(), folder.resolve("out").toString() + "/", true, false, false, new ZipTool.UnzipFilesMessageListener() {
            public void onUnzipProgress(String filename, int progress, int filesCnt) {
            }

            public void onStatusChange(ZipTool.UnzipStatus status, String path) {
                statuses.add(status);
            }

            public void onError(Exception exception) {
                fail(exception);
            }
        });
        ZipTool.UnzipStatus status;
        // Reads status changes until COMPLETED; a five-second gap returns null and fails
        // assertNotNull.
        while ((status = statuses.poll(5, TimeUnit.SECONDS)) != ZipTool.UnzipStatus.COMPLETED)
            assertNotNull(status);
        assertEquals("content", Files.readString(folder.resolve("out/folder/a.txt")));
        assertEquals("more", Files.readString(folder.resolve("out/folder/sub/b.txt")));
    }

    @Test
    void environmentFileIsReadBack() throws Exception {
        String file = Files.createTempDirectory("env").resolve("environment.xml").toString();
        assertTrue(EnvironmentVariable.setValue(file, "HOME_DIR", "/one"));
        assertTrue(EnvironmentVariable.setValue(file, "LANG", "fr"));
        // Setting HOME_DIR a second time replaces the earlier value, so "/two" is read back.
        assertTrue(EnvironmentVariable.setValue(file, "HOME_DIR", "/two"));
        assertEquals("/two", EnvironmentVariable.getValue(file, "HOME_DIR"));
        assertEquals("fr", EnvironmentVariable.getValue(file, "LANG"));
        assertNull(EnvironmentVariable.getValue(file, "MISSING"));
        // This uses POSIX permissions, so the call throws on a file system without them.
        assertEquals(PosixFilePermissions.fromString("rw-r--r--"), Files.getPosixFilePermissions(Path.of(file, ".env")));
    }

    @Test
    void fileIsReadWhole() throws Exception {
        Path folder = Files.createTempDirectory("file");
        // "é€a" is 2 + 3 + 1 = 6 UTF-8 bytes, so 500,000 copies make 3,000,000 bytes and 1,500,000
        // characters, long enough that a reader that stops early or splits a character would
        // differ.
        String text = "é€a".repeat(500_000);
        Files.writeString(folder.resolve("big.txt"), text);
        // Decoded with the platform charset, the result readFile is expected to match, while
        // readFileEncoding with UTF-8 must return the original text.
        String bytes = new String(Files.readAllBytes(folder.resolve("big.txt")));
        assertEquals(bytes, FileManager.readFile(folder.resolve("big.txt").toString()));
        assertEquals(bytes, FileManager.readFile(folder.toString(), "big.txt"));
        assertEquals(text, FileManager.readFileEncoding(folder.resolve("big.txt").toString(), "UTF-8"));
    }
}
