/*
 * Hosts a Widget in a transparent, undecorated Stage and keeps that stage's size and position in
 * step with the bounds the widget reports. The stage is built later on the JavaFX application
 * thread, so mOwner is null until that task runs; showWidget and hide skip their work while it
 * is still null, and a bounds change waits for it. On each bounds change the listener resizes the
 * stage first, then chooses a position by comparing the screen under the requested origin with the
 * screen under the stage's current origin.
 */
package com.ht.macos.utilities.view.javafxutils;

import com.ht.utilities.view.javafxutils.JavaFxUtils;
import com.ht.utilities.view.javafxutils.Widget;

import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class FocussableWidget {

    /**
     * Assigned only inside the runLater task in the constructor.
     */
    private Stage mOwner;

    public FocussableWidget(Widget widget){
        widget.setOnWidgetBoundsChangeListener(new Widget.OnWidgetBoundsChangeListener(){

            @Override
            public void onWidgetBoundsChange(Rectangle2D bounds) {
                // Bounds that come before the stage exists are applied after its creation task.
                if (mOwner == null) {
                    Platform.runLater(() -> onWidgetBoundsChange(bounds));
                    return;
                }
                mOwner.setWidth(bounds.getWidth());
                mOwner.setHeight(bounds.getHeight());

                //Retreve graphicDevice from new position
                Screen newScreen = JavaFxUtils.getScreenDeviceFromLocation(new Point2D(bounds.getMinX(), bounds.getMinY()));
                //Retreve current graphicDevice is displayed
                Screen oldScreen = JavaFxUtils.getScreenDeviceFromLocation(new Point2D(mOwner.getX(), mOwner.getY()));

                // If the current origin lies on no screen, the stage is reset to (0,0) whatever
                // bounds were requested.
                if(oldScreen != null){//Pane is present on screen
                    if(newScreen == null){//Pane will be move out of screen
                        // When the target origin is on no screen, each axis is copied only if it
                        // lies strictly inside the current screen's range. For example, x=-50 on a
                        // screen spanning 0..1920 leaves X unchanged, while a valid Y still
                        // applies.
                        if(bounds.getMinX() > oldScreen.getBounds().getMinX() && bounds.getMinX() < oldScreen.getBounds().getMaxX())
                            mOwner.setX(bounds.getMinX());
                        if(bounds.getMinY() > oldScreen.getBounds().getMinY() && bounds.getMinY() < oldScreen.getBounds().getMaxY())
                            mOwner.setY(bounds.getMinY());
                    }
                    else{
                        // Screens are compared by reference here.
                        if(newScreen != oldScreen){//Pane will be move to another screen
                            double xPos, yPos;
                            // If the target screen starts at or right of the current screen's left
                            // edge, x is used as given. Otherwise the stage is shifted left by its
                            // width, so its right edge lands on the requested x. Y follows the
                            // same rule using the height.
                            if(newScreen.getBounds().getMinX() >= oldScreen.getBounds().getMinX())
                                xPos = bounds.getMinX();
                            else
                                xPos = bounds.getMinX() - mOwner.getWidth();

                            if(newScreen.getBounds().getMinY() >= oldScreen.getBounds().getMinY())
                                yPos = bounds.getMinY();
                            else
                                yPos = bounds.getMinY() - mOwner.getHeight();

                            // The adjusted origin is applied only if it still falls on some
                            // screen; otherwise the stage keeps its position.
                            if(JavaFxUtils.getScreenDeviceFromLocation(new Point2D(xPos, yPos)) != null) {//New position is notout of screen
                                mOwner.setX(xPos);
                                mOwner.setY(yPos);
                            }
                        }
                        else{
                            // Same screen on both ends, so the origin is copied directly.
                            mOwner.setX(bounds.getMinX());
                            mOwner.setY(bounds.getMinY());
                        }
                    }
                }
                else {
                    mOwner.setX(0);
                    mOwner.setY(0);
                }
            }
        });

        // The transparent stage style and the transparent scene fill together leave only the
        // widget's own painting visible.
        Platform.runLater(() -> {
            this.mOwner = new Stage();
            mOwner.initStyle(StageStyle.TRANSPARENT);
            mOwner.setScene(new Scene(widget, Color.TRANSPARENT));
        });
    }

    public void showWidget(){
        if(mOwner != null) {
            // toFront raises an already showing stage above other windows.
            mOwner.show();
            mOwner.toFront();
        }
    }

    public void hide(){
        if(mOwner != null)
            mOwner.hide();
    }
}
