/*
 * Starts the JavaFX platform once for the whole test JVM, runs test code on the JavaFX thread and
 * waits for its result, and walks the scene graphs of the showing windows to find nodes by id or
 * by label text. Every lookup goes through call, so nodes are read only on the JavaFX thread. The
 * waiting helpers poll every 100 ms, up to 100 times. click and type change the scene on the
 * JavaFX thread, and click then lets the work it queued run before returning.
 */
package com.ht;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

/** Test helper: runs code on the JavaFX thread and finds and clicks nodes of the showing windows. */
public final class Fx {
    static {
        try {
            // startup throws IllegalStateException when the platform is already running, as after
            // an earlier test class, so that case is ignored.
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
        }
        // Keeps the JavaFX thread alive after the last window closes, so later tests can still use
        // it.
        Platform.setImplicitExit(false);
    }

    /**
     * Blocks until the JavaFX thread has run the callable, and rethrows its failure inside an
     * ExecutionException; called from the JavaFX thread itself, get would wait forever.
     */
    public static <T> T call(Callable<T> callable) throws Exception {
        CompletableFuture<T> future = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                future.complete(callable.call());
            } catch (Throwable e) {
                future.completeExceptionally(e);
            }
        });
        return future.get();
    }

    /** Waits until the JavaFX thread has run what was queued before. */
    public static void settle() throws Exception {
        // Three round trips, 100 ms apart, also let work that the first batch queued run, such as
        // a further runLater.
        for (int i = 0; i < 3; i++) {
            call(() -> null);
            Thread.sleep(100);
        }
    }

    public static List<Node> findAll(Predicate<Node> predicate) throws Exception {
        return call(() -> {
            List<Node> found = new ArrayList<>();
            for (Window window : Window.getWindows())
                if (window.isShowing() && window.getScene() != null)
                    collect(window.getScene().getRoot(), predicate, found);
            return found;
        });
    }

    public static Node find(String id) throws Exception {
        // Only visible nodes count, and the first match in window order and depth-first order
        // wins.
        List<Node> found = findAll(node -> id.equals(node.getId()) && node.isVisible());
        return found.isEmpty() ? null : found.get(0);
    }

    public static boolean showsText(String text) throws Exception {
        // Matches the exact text of any Labeled, buttons included; text fields are not searched.
        return !findAll(node -> node instanceof Labeled labeled && text.equals(labeled.getText())).isEmpty();
    }

    /** Waits up to ten seconds for a visible node with this id. */
    public static Node await(String id) throws Exception {
        // 100 tries of 100 ms make about ten seconds; if nothing appears it returns null, and
        // click(String) then fails inside call.
        for (int i = 0; i < 100 && find(id) == null; i++)
            Thread.sleep(100);
        return find(id);
    }

    /** Waits up to ten seconds for a shown label or button with this text. */
    public static boolean awaitText(String text) throws Exception {
        for (int i = 0; i < 100 && !showsText(text); i++)
            Thread.sleep(100);
        return showsText(text);
    }

    /** Types the texts, in order, into the text fields inside the node with this id. */
    public static void type(String id, String... texts) throws Exception {
        Node container = await(id);
        call(() -> {
            int i = 0;
            // Texts go into the fields in the order lookupAll yields them; extra fields stay
            // untouched and extra texts are dropped.
            for (Node field : container.lookupAll(".text-field"))
                if (i < texts.length)
                    ((TextInputControl) field).setText(texts[i++]);
            return null;
        });
    }

    public static void click(String id) throws Exception {
        click(await(id));
    }

    public static void click(Node node) throws Exception {
        call(() -> {
            // A primary click at (0, 0) with click count 1, marked synthesized and still since
            // press; only MOUSE_CLICKED is fired, so pressed and released handlers never see it.
            node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, true, null));
            return null;
        });
        settle();
    }

    /**
     * Depth-first, each parent before its children; getChildrenUnmodifiable also reaches the
     * children that control skins add.
     */
    private static void collect(Node node, Predicate<Node> predicate, List<Node> found) {
        if (predicate.test(node))
            found.add(node);
        if (node instanceof Parent parent)
            for (Node child : parent.getChildrenUnmodifiable())
                collect(child, predicate, found);
    }
}
