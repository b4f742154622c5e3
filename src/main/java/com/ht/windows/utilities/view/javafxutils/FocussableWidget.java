/*
 * Hosts a Widget in a popup owned by a transparent utility stage, so the widget can be moved
 * freely while its owner takes window focus. The constructor wires a bounds listener that resizes
 * the popup and repositions it, and sometimes the owner too, as the widget moves between screens.
 * Mouse presses hand focus to the owner. The owner is created later on the JavaFX thread, and
 * showWidget has no effect until it exists.
 */
package com.ht.windows.utilities.view.javafxutils;

import com.ht.utilities.view.javafxutils.JavaFxUtils;
import com.ht.utilities.view.javafxutils.Widget;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.Popup;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class FocussableWidget extends Popup {
    /**
     * Null until the runLater task below has run; the bounds listener, mouse filter and showWidget
     * all read it.
     */
    private Stage mOwner;

    public FocussableWidget(Widget widget) {
        widget.setOnWidgetBoundsChangeListener(new Widget.OnWidgetBoundsChangeListener() {
            @Override
            public void onWidgetBoundsChange(Rectangle2D widgetBounds) {
                // The popup always takes the widget's size, whatever happens to its position
                // below.
                FocussableWidget.this.setWidth(widgetBounds.getWidth());
                FocussableWidget.this.setHeight(widgetBounds.getHeight());

                Screen newScreen = JavaFxUtils.getScreenDeviceFromLocation(new Point2D(widgetBounds.getMinX(), widgetBounds.getMinY()));
                // The owner's current origin decides the old screen, so moves are judged against
                // where the owner last sat.
                Screen oldScreen = JavaFxUtils.getScreenDeviceFromLocation(new Point2D(FocussableWidget.this.mOwner.getX(), FocussableWidget.this.mOwner.getY()));

                // When the owner is on no screen, both windows reset to the origin (0, 0).
                if (oldScreen == null) {
                    FocussableWidget.this.mOwner.setX(0);
                    FocussableWidget.this.mOwner.setY(0);
                    FocussableWidget.this.setX(0);
                    FocussableWidget.this.setY(0);
                } else if (newScreen == null) {
                    // An off-screen origin is applied per axis only if it lies strictly inside the
                    // old screen's bounds.
                    if (widgetBounds.getMinX() > oldScreen.getBounds().getMinX() && widgetBounds.getMinX() < oldScreen.getBounds().getMaxX()) {
                        FocussableWidget.this.setX(widgetBounds.getMinX());
                    }

                    if (widgetBounds.getMinY() > oldScreen.getBounds().getMinY() && widgetBounds.getMinY() < oldScreen.getBounds().getMaxY()) {
                        FocussableWidget.this.setY(widgetBounds.getMinY());
                    }
                }
                else if (newScreen != oldScreen) {
                    // Moving left, the owner shifts back by its width: minX -500 with width 10
                    // gives -510. The vertical case works the same way.
                    double owner_x = newScreen.getBounds().getMinX() >= oldScreen.getBounds().getMinX() ? widgetBounds.getMinX() : widgetBounds.getMinX() - mOwner.getWidth();
                    double owner_y = newScreen.getBounds().getMinY() >= oldScreen.getBounds().getMinY() ? widgetBounds.getMinY() : widgetBounds.getMinY() - mOwner.getHeight();
                    Screen screen = JavaFxUtils.getScreenDeviceFromLocation(new Point2D(owner_x, owner_y));

                    // Nothing moves unless the computed point lies on some screen.
                    if (screen != null) {
                        FocussableWidget.this.mOwner.setX(owner_x);
                        FocussableWidget.this.mOwner.setY(owner_y);
                        FocussableWidget.this.setX(owner_x);
                        FocussableWidget.this.setY(owner_y);
                    }
                }
                else {
                    // On the same screen only the popup follows the widget, and the owner stays
                    // put.
                    FocussableWidget.this.setX(widgetBounds.getMinX());
                    FocussableWidget.this.setY(widgetBounds.getMinY());
                }
            }
        });

        // With these off, the popup keeps the position the listener gives it and stays open until
        // hidden in code.
        setAutoFix(false);
        setAutoHide(false);
        setHideOnEscape(false);

        getScene().setRoot(widget);
        // This filter runs before the widget's own handlers, so a press inside the popup first
        // moves focus to the owner stage.
        getScene().addEventFilter(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                if (!mOwner.isFocused()) {
                    mOwner.requestFocus();
                }
            }
        });

        // Transparent utility stage that owns the popup and receives focus for it
        Platform.runLater(() -> {
            mOwner = new Stage();
            mOwner.setWidth(10);
            mOwner.setHeight(10);
            mOwner.setOpacity(0.0);
            mOwner.initStyle(StageStyle.UTILITY);
            mOwner.setScene(new Scene(new Pane(), Color.TRANSPARENT));
            mOwner.show();
        });
    }

    public void showWidget() {
        if (mOwner != null) {
            show(mOwner);
        }
    }
}
