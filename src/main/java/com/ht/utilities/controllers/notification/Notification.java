/*
 * Builds one notification card: a pane with a severity-coloured corner marker, an icon, a title, a
 * subtitle, a caller-supplied control and the time it was created. The constructor wires
 * everything at once. When given an expiration, it starts a one-shot timeline that only sets an
 * expired flag; nothing here removes the card, so whoever holds it must poll isExpired. The nested
 * Severity enum drives both the corner colour, chosen in the constructor, and the icon image.
 */
package com.ht.utilities.controllers.notification;

import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

public class Notification extends AnchorPane {

    /**
     * A null severity throws at the switch, because Java cannot switch on a null enum. The control
     * is placed below the subtitle as given.
     */
    public Notification(Severity severity, String title, String subTitle, Node control, Duration expiration) {

        mSeverity = severity;

        // The 30 by 30 square is centred on the pane origin and turned 45 degrees, so its tips
        // reach about 21.2 units from the origin. With the clip set below, only the part inside
        // the pane shows: a triangle in the top-left corner.
        final Rectangle corner = new Rectangle(-15, -15, 30, 30);
        corner.setRotate(45);
        switch (severity) {
            case HIGH:
                corner.setFill(Color.RED);
                break;
            case MEDIUM:
                corner.setFill(Color.YELLOW);
                break;
            case LOW:
                corner.setFill(Color.BLUE);
                break;
            case VERYLOW:
                corner.setFill(Color.GREEN);
                break;
            default:
                corner.setFill(Color.BLACK);
                break;
        }

        mIsExpired = false;
        // With a null expiration no timeline is made, and the card never reports itself as
        // expired.
        if (expiration != null) {
            final Timeline timeline = new Timeline(
                    new KeyFrame(
                            expiration,
                            new EventHandler<ActionEvent>() {

                                @Override
                                public void handle(ActionEvent event) {
                                    // Runs once on the JavaFX thread after the given duration;
                                    // nothing resets the flag afterwards.
                                    mIsExpired = true;
                                }
                            }));
            timeline.play();
        }
        
        mTitleLb = new Label(title);
        mTitleLb.getStyleClass().addAll("medium-text", "bold-text");
        mSubTitleLb = new Label(subTitle);
        mSubTitleLb.getStyleClass().add("little-text");

        final VBox vBox = new VBox();
        vBox.setFillWidth(true);
        vBox.getChildren().addAll(mTitleLb, mSubTitleLb, control);

        final ImageView imageView = new ImageView(severity.getImage());

        // The label shows the moment of construction as 24-hour hours and minutes, for example
        // 14:05, and is never refreshed.
        final SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        final Date date = new Date(System.currentTimeMillis());
        final Label time = new Label(formatter.format(date));
        time.setEllipsisString(formatter.format(date));

        // Only the text column may grow, so extra width goes to the title and subtitle while the
        // icon and time keep their preferred sizes.
        HBox.setHgrow(imageView, Priority.NEVER);
        HBox.setHgrow(vBox, Priority.ALWAYS);
        HBox.setHgrow(time, Priority.NEVER);

        final HBox content = new HBox();
        content.setSpacing(10.0);
        content.setAlignment(Pos.CENTER_LEFT);
        // The 15-unit anchors inset the content by the same amount from each edge of the card.
        AnchorPane.setTopAnchor(content, 15.0);
        AnchorPane.setBottomAnchor(content, 15.0);
        AnchorPane.setLeftAnchor(content, 15.0);
        AnchorPane.setRightAnchor(content, 15.0);
        content.getChildren().addAll(imageView, vBox, time);

        // The corner is added first, so the content is drawn on top of it.
        getChildren().addAll(corner, content);

        // On every size change the clip becomes a rectangle from the origin to the new width and
        // height. This cuts away whatever the rotated corner square draws at negative coordinates.
        layoutBoundsProperty().addListener(new ChangeListener<Bounds>() {
            @Override
            public void changed(ObservableValue<? extends Bounds> ov, Bounds oldBounds, Bounds newBounds) {
                setClip(new Rectangle(newBounds.getWidth(), newBounds.getHeight()));
            }
        });
    }
    

    /**
     * Only the constructor writes these fields; subclasses can read them.
     */
    protected Severity mSeverity;
    protected Label mTitleLb, mSubTitleLb;
    private boolean mIsExpired;
    
    /**
     * Polled by the controller's periodic scan; it is true only after the expiration timeline has
     * fired.
     */
    public boolean isExpired(){
        return mIsExpired;
    }
    
    public String getTitle(){
        return mTitleLb.getText();
    }
    
    public String getSubTitle(){
        return mSubTitleLb.getText();
    }
    
    

    public enum Severity {

        HIGH,
        MEDIUM,
        LOW,
        VERYLOW;

        /**
         * Loads a new Image from the classpath on every call. The image is scaled to 30 units
         * high, its width follows the aspect ratio, and no smoothing is applied.
         */
        public Image getImage() {
            switch (this) {
                case HIGH:
                    return new Image(getClass().getResource("/com/ht/utilities/ressources/images/warning-red_30.png").toExternalForm(), 0.0, 30, true, false);
                case MEDIUM:
                    return new Image(getClass().getResource("/com/ht/utilities/ressources/images/warning-yellow_30.png").toExternalForm(), 0.0, 30, true, false);
                case LOW:
                    return new Image(getClass().getResource("/com/ht/utilities/ressources/images/warning-blue_30.png").toExternalForm(), 0.0, 30, true, false);
                case VERYLOW:
                    return new Image(getClass().getResource("/com/ht/utilities/ressources/images/warning-green_30.png").toExternalForm(), 0.0, 30, true, false);
                default:
                    throw new IllegalArgumentException();
            }
        }
    }
}
