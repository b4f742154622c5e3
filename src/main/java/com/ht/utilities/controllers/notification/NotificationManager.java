/*
 * Holds one notification popup for the whole application in static fields. load builds it from
 * FXML once; after that, addNotification and removeNotification forward to the controller on the
 * JavaFX thread. Adding a card opens the popup at the right edge of the primary screen. The
 * controller's close event moves the popup off the right edge and then closes a transparent owner
 * stage that anchors it. Each public static method returns quietly until load has succeeded.
 */
package com.ht.utilities.controllers.notification;

import com.ht.utilities.view.javafxutils.JavaFxUtils;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Popup;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class NotificationManager {

    /**
     * These are shared by all instances, and each construction overwrites them.
     */
    private static Stage mOwner = null;
    private static Popup mView = null;
    private static NotificationController mController = null;

    public NotificationManager() throws IOException {
        mView = new Popup();
        Parent parent = null;

        URL fxmlLocation = null;
        fxmlLocation = getClass().getResource("/com/ht/utilities/view/fxml/Notification.fxml");
        FXMLLoader loader = new FXMLLoader();
        loader.setLocation(fxmlLocation);
        loader.setBuilderFactory(new JavaFXBuilderFactory());
        // An IOException while loading the FXML reaches the caller with mController still null, so
        // load can be tried again.
        parent = loader.load(fxmlLocation.openStream());
        mController = loader.getController();
        // Close requests from the controller are routed to close.
        mController.setOnNotificationActionListener(new NotificationController.OnNotificationActionListener() {

            @Override
            public void onCloseNotificationAction() {
                NotificationManager.close();
            }
        });
        // The owner stage is created later on the JavaFX thread; until then mOwner is null, which
        // open and close both check.
        Platform.runLater(
                () -> {
                    mOwner = new Stage();
                    mOwner.setOpacity(0);
                    mOwner.initStyle(StageStyle.UTILITY);
                });
        // The popup neither repositions itself nor hides when focus is lost or Escape is pressed.
        mView.setAutoFix(false);
        mView.setAutoHide(false);
        mView.setHideOnEscape(false);
        mView.getScene().setRoot(parent);
    }

    /**
     * Repeated calls after a successful load do nothing.
     */
    public static void load() throws IOException {
        if (mController == null) {
            new NotificationManager();
        }
    }

    public static void setLanguage(Locale language) {
        if (mController != null) {
            mController.setLanguage(language);
        }
    }

    public static void addNotification(final Notification notification) {
        if (mController == null || notification == null) {
            return;
        }

        // Runs on the JavaFX thread, so callers on any thread may add cards.
        Platform.runLater(
                () -> {
                    mController.addNotification(notification);
                    NotificationManager.open();
                });
    }

    public static void removeNotification(final Notification notification) {
        if (mController == null || notification == null) {
            return;
        }

        Platform.runLater(
                () -> {
                    mController.removeNotification(notification);
                });
    }

    private static void open() {
        if (!mView.isShowing()) {

            Screen screen = Screen.getPrimary();
            // Example on a 1920 by 1080 screen at the origin: the popup is 480 wide and 1080 tall
            // and is sent to x 1440, y 0, which is the right quarter of the screen.
            double width = screen.getBounds().getWidth() / 4;
            double height = screen.getBounds().getHeight();
            double x = screen.getBounds().getMaxX();
            double y = screen.getBounds().getMaxY();

            ((AnchorPane) mView.getScene().getRoot()).setPrefWidth(width);
            ((AnchorPane) mView.getScene().getRoot()).setPrefHeight(height);
            JavaFxUtils.Translate(JavaFxUtils.Speed.VERYSLOW, mView, new Rectangle2D(
                    x - width, y - height, width, height), null);

            // The owner is shown first, then used as the popup's owner window.
            Platform.runLater(
                    () -> {
                        if (mOwner != null) {
                            mOwner.show();
                        }
                        mView.show(mOwner);
                    });
        }
    }

    private static void close() {
        Screen screen = Screen.getPrimary();
        double width = screen.getBounds().getWidth() / 4;
        double height = screen.getBounds().getHeight();
        // The target x is the screen's right edge, so the popup ends fully off screen. The owner
        // is closed only after the animation reports that it has finished.
        double x = screen.getBounds().getMaxX();

        JavaFxUtils.Translate(JavaFxUtils.Speed.VERYSLOW, mView, new Rectangle2D(x, 0, width, height), new JavaFxUtils.OnJavaFxAnimationListener() {

            @Override
            public void onTerminate() {
                Platform.runLater(
                        () -> {
                            if (mOwner != null) {
                                mOwner.close();
                            }
                        });
            }
        });
    }
}
