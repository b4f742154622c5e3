/*
 * Drives the notification panel loaded from FXML: it fills the content pane with a scrollable
 * list, adds new cards at the top and takes expired ones out. A repeating three-second timeline
 * scans the list and passes expired cards to removeNotification, which waits another delay, slides
 * the card out and then drops it. Hovering over the panel pauses the scan. When the list becomes
 * empty, or the close button is clicked, the registered listener is called on the JavaFX thread,
 * under the same lock that guards setting it.
 */
package com.ht.utilities.controllers.notification;

import com.ht.utilities.models.strings.Strings;

import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.util.Duration;

public class NotificationController implements Initializable {

    public void freeRessources() {
    }

    @Override
    protected void finalize() {
    }

    /**
     * Used both as the scan period and as the wait before a card slides out, in seconds.
     */
    private static final int AUTOHIDE_DELAY_SEC = 3;
    @FXML
    public AnchorPane NotificationAP;
    public AnchorPane DPIAwareAP;
    public Label mTitleLb;
    public AnchorPane mContentAP;
    public Button mEraseBtn;
    /**
     * Both of these are created in initialize, so the mouse handlers and the add and remove
     * methods depend on initialize having run.
     */
    private Timeline mExpirationManagementTL;
    private NotificationListView mNotificationLV;
    private OnNotificationActionListener mOnNotificationActionListener;

    public interface OnNotificationActionListener {

        public void onCloseNotificationAction();
    }

    public synchronized void setOnNotificationActionListener(OnNotificationActionListener l) {
        mOnNotificationActionListener = l;
    }

    /**
     * Deferred with runLater and read under the setter's lock, so a listener swapped from another
     * thread is seen consistently. A null listener makes the call do nothing.
     */
    private void onCloseNotificationAction() {
        Platform.runLater(() -> {
            synchronized (NotificationController.this) {

                if (mOnNotificationActionListener != null) {

                    mOnNotificationActionListener.onCloseNotificationAction();
                }
            }
        });
    }

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Anchored at zero on every side so the list fills the content pane.
        mNotificationLV = new NotificationListView();
        AnchorPane.setLeftAnchor(mNotificationLV, 0.0);
        AnchorPane.setRightAnchor(mNotificationLV, 0.0);
        AnchorPane.setTopAnchor(mNotificationLV, 0.0);
        AnchorPane.setBottomAnchor(mNotificationLV, 0.0);
        mContentAP.getChildren().add(mNotificationLV);

        mExpirationManagementTL = new Timeline(new KeyFrame(
                Duration.seconds(NotificationController.AUTOHIDE_DELAY_SEC),
                new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {

                        // Iterating here is fine, because removeNotification does not change the
                        // list at once; it only schedules a later removal. A card that is still
                        // listed on the next scan is passed over again.
                        for (Notification msg : mNotificationLV.getItems()) {
                            if (msg.isExpired()) {
                                removeNotification(msg);
                            }
                        }
                    }
                }));
        mExpirationManagementTL.setCycleCount(Timeline.INDEFINITE);
        mExpirationManagementTL.play();

        NotificationAP.setOnMouseEntered(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent e) {

                // While the pointer is over the panel, expired cards stay on screen; the scan
                // cycle resumes when the pointer leaves.
                mExpirationManagementTL.pause();
            }
        });

        NotificationAP.setOnMouseExited(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent e) {

                mExpirationManagementTL.play();
            }
        });

        mEraseBtn.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent e) {

                onCloseNotificationAction();
            }
        });

        // English is applied as the starting language; setLanguage can change it later.
        setLanguage(Locale.ENGLISH);
    }

    public void setLanguage(Locale language) {
        mTitleLb.setText(Strings.getString(language, "NOTIFICATION_TITLE"));
        mEraseBtn.setText(Strings.getString(language, "NOTIFICATION_CLOSE"));
    }

    /**
     * Null input and a card already in the list are ignored. New cards go to index 0, so the
     * newest card is on top.
     */
    public void addNotification(Notification notification) {
        if (notification == null) {
            return;
        }

        if (!mNotificationLV.getItems().contains(notification)) {
            mNotificationLV.getItems().add(0, notification);
        }
    }

    /**
     * Timing example: a card that expires at second 10 is found by a scan within three seconds. It
     * then waits three more seconds and slides for half a second, so it is gone by about second
     * 16.5.
     */
    public void removeNotification(final Notification notification) {
        if (notification == null) {
            return;
        }

        final Timeline timeline = new Timeline(
                new KeyFrame(
                        Duration.seconds(NotificationController.AUTOHIDE_DELAY_SEC),
                        new EventHandler<ActionEvent>() {
                            @Override
                            public void handle(ActionEvent event) {
                                // The card may already have been removed by the time the delay
                                // ends; in that case nothing happens.
                                if (mNotificationLV.getItems().contains(notification)) {
                                    TranslateTransition(notification, new EventHandler<ActionEvent>() {
                                        @Override
                                        public void handle(ActionEvent actionEvent) {
                                            mNotificationLV.getItems().remove(notification);
                                            // Emptying the list closes the panel through the
                                            // listener.
                                            if (mNotificationLV.getItems().isEmpty()) {
                                                onCloseNotificationAction();
                                            }
                                        }
                                    });
                                }
                            }
                        }));
        timeline.play();
    }

    /**
     * Moves the card to the right by its own current width over half a second, then runs the given
     * handler.
     */
    private void TranslateTransition(Notification node, EventHandler<ActionEvent> event) {
        final TranslateTransition translateTransition = new TranslateTransition();
        translateTransition.setDuration(Duration.seconds(0.5));
        translateTransition.setNode(node);
        translateTransition.setToX(node.getWidth());
        translateTransition.onFinishedProperty().set(event);
        translateTransition.play();
    }
}
