/*
 * The library's short example: a small host program that extends com.ht.utilities.Application as
 * the main application does, and from a few buttons opens the library's parts. The library's own
 * classes do the work; this only calls them.
 */
package com.ht.example;

import com.ht.tools.Distribution;
import com.ht.tools.exception.HTException;
import com.ht.utilities.Application;
import com.ht.utilities.controllers.exception.ExceptionManager;
import com.ht.utilities.controllers.license.LicenseManager;
import com.ht.utilities.controllers.message.Message;
import com.ht.utilities.controllers.message.MessageManager;
import com.ht.utilities.controllers.notification.Notification;
import com.ht.utilities.controllers.notification.NotificationManager;
import com.ht.utilities.controllers.profile.ProfileManager;
import com.ht.utilities.view.javafxutils.FocussableWidget;
import com.ht.utilities.view.javafxutils.ProgressIndicatorBar;
import com.ht.utilities.view.javafxutils.spanword.SpanWordController;
import com.ht.utilities.view.javafxutils.spanword.SpanWordEditable;

import java.util.Locale;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

public class ExampleApp extends Application {
    /**
     * Status line under the buttons: each callback writes its latest result here, and the profile
     * listener in start fills it first.
     */
    private final Label mStatus = new Label();

    public ExampleApp() {
        super(Distribution.ApplicationName.LEXIBAR, null, System::exit);
    }

    public static void main(String[] args) {
        // Installed before launch, so an exception no thread catches, such as the one the Crash
        // button rethrows, becomes an ERROR HTException named after its thread and goes to
        // ExceptionManager.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> ExceptionManager.add(new ExceptionManager(Locale.ENGLISH, new HTException(HTException.Type.ERROR, t.getName(), e))));
        launch(args);
    }

    @Override
    public void start(Stage stage) throws Exception {
        // The status reads "none" when the listener is given a null profile.
        ProfileManager.load(profile -> mStatus.setText("Active profile: " + (profile == null ? "none" : profile.getFirstName())));
        // One row of six buttons, 8 pixels apart, sits above the status label in a 640 by 120
        // scene.
        stage.setScene(new Scene(new VBox(8, new HBox(8,
                button("Profiles", () -> ProfileManager.querySelectProfileShowForm(null)),
                button("Licence", () -> LicenseManager.load(license -> mStatus.setText("Licence: " + license))),
                button("Message", () -> MessageManager.addMessage(new Message(rx -> mStatus.setText("Message: " + rx.MessageButton),
                        Message.MODE_MESSAGE | Message.MODE_SUB_MESSAGE | Message.MODE_LEFT_BUTTON | Message.MODE_RIGHT_BUTTON,
                        "Example message", "Choose a button", "Left", "", "Right"))),
                button("Notification", () -> NotificationManager.addNotification(new Notification(Notification.Severity.LOW,
                        "Example notification", "Progress", new ProgressIndicatorBar(), Duration.seconds(10)))),
                button("Widget", () -> {
                    FocussableWidget widget = new FocussableWidget(400, 200);
                    widget.setWindowsTitle("Span words");
                    // The popup shows a SpanWordController above a row of two editable words,
                    // "Hello" and "world".
                    widget.setPopupContent(new VBox(new SpanWordController(), new HBox(new SpanWordEditable("Hello"), new SpanWordEditable("world"))));
                    widget.showWidget();
                }),
                button("Crash", () -> {
                    // This leaves the action, is wrapped again by the handler that button()
                    // installs, and ends at the handler set in main.
                    throw new IllegalStateException("Example crash");
                })), mStatus), 640, 120));
        stage.setTitle("com.ht.utilities example");
        stage.show();
    }

    /**
     * Unlike Runnable, Action lets a lambda throw checked exceptions.
     */
    private interface Action {
        void run() throws Exception;
    }

    /**
     * Builds a button that runs the action on each click; what the action throws is not swallowed
     * here.
     */
    private Button button(String text, Action action) {
        Button button = new Button(text);
        button.setOnAction(event -> {
            try {
                action.run();
            } catch (Exception e) {
                // Checked or not, every exception leaves the event handler as an
                // IllegalStateException with the original as its cause, so it reaches the
                // uncaught-exception handler.
                throw new IllegalStateException(e);
            }
        });
        return button;
    }
}
