/*
 * Wraps a SpanWordEditable JavaFX node as a jsoup Element tagged spanwordelement, so the word can
 * sit in a jsoup document while its text, geometry, caret and display states stay on the node. The
 * constructor copies the node's text into the element's HTML and attaches key, mouse, text and
 * layout listeners. The text listener keeps that HTML in step on later edits, and freeRessources
 * detaches the same handler objects. Key, mouse and text events reach a single
 * OnSpanWordElementListener through Platform.runLater. requestFocus either schedules focus at once
 * or, while the node still needs layout, stores the caret position until the layout listener sees
 * that flag clear.
 */
package com.ht.utilities.view.javafxutils.spanword;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.Scene;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.Rectangle;

import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;

public class SpanWordElement extends Element {

    /**
     * Tag name given to every instance through Tag.valueOf in the constructor, together with an
     * empty base URI.
     */
    public static final String TAG = "spanwordelement";

    protected SpanWordEditable mSpanWordEditable;

    /**
     * Set when requestFocus arrives while the node still needs layout, and cleared when focus is
     * applied by requestFocus or by the layout listener, so a pending request is applied once.
     */
    private boolean mRequestFocus;
    /**
     * Caret index kept for a deferred focus; a later deferred request overwrites it, so only the
     * last position is applied.
     */
    private int mPositionCaret;

    private OnSpanWordElementListener mOnSpanWordElementListener;

    /**
     * Callbacks are invoked on the JavaFX application thread by the private dispatch methods
     * below, with this element as the source.
     */
    public interface OnSpanWordElementListener {
        public void onMouseEvent(SpanWordElement sourceElement, MouseEvent mouseEvent);
        public void onKeyEvent(SpanWordElement sourceElement, KeyEvent keyEvent);
        public void onTextChangedEvent(SpanWordElement sourceElement, String oldValue, String newValue);
    }

    /**
     * Synchronized on this element, the same monitor the dispatch lambdas take, so a dispatch that
     * has not yet run sees the current listener; null turns notifications off.
     */
    public synchronized void setOnSpanWordElementListener(OnSpanWordElementListener spanWordListener) {
        this.mOnSpanWordElementListener = spanWordListener;
    }

    /**
     * Delivery is deferred with Platform.runLater, so the listener runs after the current event
     * handling returns and the field is read at that time, not when the event fired; the lock is
     * held during the callback. The key and text dispatchers below work the same way.
     */
    private void onMouseEvent(SpanWordElement sourceElement, MouseEvent mouseEvent) {
        Platform.runLater(() -> {
            synchronized (SpanWordElement.this) {
                if (mOnSpanWordElementListener != null) {
                    mOnSpanWordElementListener.onMouseEvent(sourceElement, mouseEvent);
                }
            }
        });
    }

    private void onKeyEvent(SpanWordElement sourceElement, KeyEvent keyEvent) {
        Platform.runLater(() -> {
            synchronized (SpanWordElement.this) {
                if (mOnSpanWordElementListener != null) {
                    mOnSpanWordElementListener.onKeyEvent(sourceElement, keyEvent);
                }
            }
        });
    }

    private void onTextChangedEvent(SpanWordElement sourceElement, String oldValue, String newValue) {
        Platform.runLater(() -> {
            synchronized (SpanWordElement.this) {
                if (mOnSpanWordElementListener != null) {
                    mOnSpanWordElementListener.onTextChangedEvent(sourceElement, oldValue, newValue);
                }
            }

        });
    }


    // function public
    public SpanWordElement(SpanWordEditable spanWord) {
        super(Tag.valueOf(TAG), "");

        mSpanWordEditable = spanWord;

        // Seeds the element with the node's current text; later edits arrive through
        // mTextChangeProperty.
        text(mSpanWordEditable.getText());

        this.mRequestFocus = false;

        // The handler fields are initialized after super returns and before this body continues,
        // so they are non-null here; freeRessources must remove these same instances.
        mSpanWordEditable.addEventHandler(KeyEvent.KEY_PRESSED, mKeyEventHandler);
        mSpanWordEditable.addEventHandler(KeyEvent.KEY_RELEASED, mKeyEventHandler);
        mSpanWordEditable.addEventHandler(MouseEvent.MOUSE_CLICKED, mMouseEventHandler); // Appui souris fini
        mSpanWordEditable.textProperty().addListener(mTextChangeProperty);
        mSpanWordEditable.needsLayoutProperty().addListener(mNeedLayoutProperty);
    }

    /**
     * Removes exactly the handlers and listeners added in the constructor; until it is called, the
     * node keeps firing events into this element.
     */
    public void freeRessources() {
        mSpanWordEditable.removeEventHandler(KeyEvent.KEY_PRESSED, mKeyEventHandler);
        mSpanWordEditable.removeEventHandler(KeyEvent.KEY_RELEASED, mKeyEventHandler);
        mSpanWordEditable.removeEventHandler(MouseEvent.MOUSE_CLICKED, mMouseEventHandler); // Appui souris fini
        mSpanWordEditable.textProperty().removeListener(mTextChangeProperty);
        mSpanWordEditable.needsLayoutProperty().removeListener(mNeedLayoutProperty);
    }

    @Override
    protected void finalize() {
    }

    public void setText(String value) {
        mSpanWordEditable.setText(value);
    }

    public String getText() {
        return mSpanWordEditable.getText();
    }

    public void setSelected(boolean state) {
        mSpanWordEditable.setSelected(state);
    }

    public void setFocus(boolean state) {
        mSpanWordEditable.setFocus(state);
    }

    public void setReplaced(boolean state) {
        mSpanWordEditable.setReplaced(state);
    }

    public void setSpeechFocussed(boolean state) {
        mSpanWordEditable.setSpeechFocussed(state);
    }

    public void setOnSpeechFocussed(boolean state) {
        mSpanWordEditable.setOnSpeechFocussed(state);
    }

    public double getWidth() {
        return mSpanWordEditable.getWidth();
    }

    public double getHeight() {
        return mSpanWordEditable.getHeight();
    }

    public Bounds localToScene(Bounds bounds) {
        return mSpanWordEditable.localToScene(bounds);
    }

    public Bounds getBoundsInLocal() {
        return mSpanWordEditable.getBoundsInLocal();
    }

    public Scene getScene() {
        return mSpanWordEditable.getScene();
    }

    public SpanWordEditable getSpanWord() {
        return mSpanWordEditable;
    }

    public int getCaretPosition() {
        return mSpanWordEditable.getCaretPosition();
    }

    /**
     * With no pending layout, focus, deselection and caret placement are queued on the FX thread
     * and any earlier deferred request is dropped; otherwise they wait for mNeedLayoutProperty.
     * Example: requestFocus(3) during layout stores 3, and when needsLayout turns false the caret
     * goes to index 3.
     */
    public void requestFocus(int positionCaret) {
        if (mSpanWordEditable.isNeedsLayout() == false) {
            this.mRequestFocus = false;
            // Give Focus
            Platform.runLater(() -> {
                // Give the focus to SpanWord
                mSpanWordEditable.requestFocus();
                // Deselect
                mSpanWordEditable.deselect();
                //Place caret
                positionCaret(positionCaret);
            });
        }
        else {
            this.mRequestFocus = true;
            mPositionCaret = positionCaret;
        }
    }

    public void positionCaret(int pos) {
        mSpanWordEditable.positionCaret(pos);
    }

    /**
     * Returns an all-zero Rectangle when the node is unfocused or has no scene; otherwise a
     * zero-width rectangle at the node's top-left corner in screen coordinates, as tall as the
     * node.
     */
    public Rectangle getCaretBounds() {
        Rectangle caretBounds = new Rectangle();
        // Boolean pour gerer le caret visible ou non
        boolean caretVisible = !mSpanWordEditable.isFocused() || mSpanWordEditable.getScene() == null ? false : true;
        if (caretVisible == true) {
            Bounds spanWordInScene = mSpanWordEditable.localToScene(mSpanWordEditable.getBoundsInLocal());
            caretBounds.setHeight(spanWordInScene.getHeight());
            // Screen X is the node's scene X plus the scene's offset in its window plus the
            // window's screen X; for example minX 10, scene x 8 and window x 100 give 118. Y is
            // built the same way.
            caretBounds.setX(spanWordInScene.getMinX() + mSpanWordEditable.getScene().getX() + mSpanWordEditable.getScene().getWindow().getX());
            caretBounds.setY(spanWordInScene.getMinY() + mSpanWordEditable.getScene().getY() + mSpanWordEditable.getScene().getWindow().getY());
        }
        return caretBounds;
    }


    // Gestion des events
    EventHandler<MouseEvent> mMouseEventHandler = new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent event) {
            onMouseEvent(SpanWordElement.this, event);
        }
    };

    // Handles keyboard events
    EventHandler<KeyEvent> mKeyEventHandler = new EventHandler<KeyEvent>() {
        @Override
        public void handle(KeyEvent event) {
            onKeyEvent(SpanWordElement.this, event);
        }
    };

    // Changements de texte
    ChangeListener<String> mTextChangeProperty = new ChangeListener<String>() {
        @Override
        public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            // Mirrors the new text into the element right away, before the deferred listener
            // call, so the jsoup tree already holds newValue as text when the listener runs.
            SpanWordElement.this.text(newValue);
            onTextChangedEvent(SpanWordElement.this, oldValue, newValue);
        }
    };

    // Modification du layout de la SpanWord
    ChangeListener<Boolean> mNeedLayoutProperty = new ChangeListener<Boolean>() {
        @Override
        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
            // Disparition du flag de needLayout, donc on peut appliquer les modifications qui
            // ne pouvaient pas etre prises en compte avant
            if ((newValue == false) &&
                (mRequestFocus == true)) {
                // Clearing the flag first keeps a later layout pass from applying the same focus
                // again; unlike requestFocus, the steps run directly inside this listener rather
                // than through runLater.
                mRequestFocus = false;
                // Give Focus
                mSpanWordEditable.requestFocus();
                // Deselect
                mSpanWordEditable.deselect();
                // Place caret
                positionCaret(mPositionCaret);
            }
        }
    };
}
