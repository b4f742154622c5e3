/*
 * Builds a small bar that sits just above a focussed word and holds one speaker toggle.
 * setFocussedSpanWord records the word and positions the bar over it with show, which rolls the
 * toggle up after a 250 ms delay. Leaving the word downward, or leaving the bar, calls hide, which
 * clears the focussed word and slides everything down out of the clip. Each toggle change becomes
 * an onSpeakerEvent, delivered on the JavaFX thread to every registered SpanWordCtrlEventInterface
 * together with the word focussed at that moment.
 */
package com.ht.utilities.view.javafxutils.spanword;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.input.InputEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

public class SpanWordController extends AnchorPane {
  public static enum TagName {
    NONE, SPEAKERTAG
  }

  // Synchronisation pour les classes l'implementant
  public static interface SpanWordCtrlEventInterface {
    /**
     * Receives the speaker toggle's new selected state and the word the bar was attached to when
     * it changed.
     */
    void onSpeakerEvent(boolean selected, SpanWordElement focussedSpanWordElement);
  }

  private final Image           SPEAKER_IMG                  = new Image("com/ht/utilities/ressources/images/SpanWordControllerElement-Speaker.png", 20, 20, false, false);

  // Les dimensions
  private final double          MIN_WIDTH                    = 40.0;
  /**
   * Bar height; hide also uses it as the distance that the elements and the background slide down,
   * which puts them fully outside the clip set by show.
   */
  private final double          PREF_HEIGHT                  = 20.0;

  // Les styles possibles
  private final String          SPANWORDCONTROLLER_BACKGRROUND        = "spanword-controller";

  private Rectangle             mBackground;
  private HBox                  mSpanWordControllerElements;
  private ToggleGroup           mToogleGroup;
  private SpanWordControllerElement mSpeakerControl;
  /**
   * Pending delayed roll-up from show; hide cancels it so that a bar hidden within the 250 ms
   * delay does not come back.
   */
  private TimerTask             mShowControllerTask;
  /**
   * Word the bar is attached to; hide resets it to null.
   */
  private SpanWordElement       mFocussedSpanWordElement;

  /**
   * The add, remove and dispatch methods all lock the controller, so iteration in onSpeakerEvent
   * never overlaps a change to this list.
   */
  private List<SpanWordCtrlEventInterface> mSpanWordCtrlEventInterface              = new Vector<SpanWordCtrlEventInterface>();

  synchronized public void addSpanWordCtrlEventInterface(SpanWordCtrlEventInterface l) {
    if (!mSpanWordCtrlEventInterface.contains(l)) {
      mSpanWordCtrlEventInterface.add(l);
    }
  }

  synchronized public void removeSpanWordCtrlEventInterface(SpanWordCtrlEventInterface l) {
    mSpanWordCtrlEventInterface.remove(l);
  }

  private void onSpeakerEvent(final boolean selected, final SpanWordElement focussedSpanWordElement) {
    // Delivery is deferred to the JavaFX application thread, so listeners run after the current
    // toggle change finishes; inside the lambda this is still the controller, so it takes the same
    // lock as add and remove.
    Platform.runLater(() -> {
      synchronized (this) {
        for (SpanWordCtrlEventInterface spanWordCtrlEventInterface : mSpanWordCtrlEventInterface) {
          spanWordCtrlEventInterface.onSpeakerEvent(selected, focussedSpanWordElement);
        }
      }
    });
  }

  public SpanWordController() {
    super();

    setPrefWidth(MIN_WIDTH);
    setPrefHeight(PREF_HEIGHT);

    mSpanWordControllerElements = new HBox();

    // Creation du toogle Group
    mToogleGroup = new ToggleGroup();

    // CONTROLEUR START
    // Initialise l'element haut-parleur
    mSpeakerControl = new SpanWordControllerElement(SPEAKER_IMG, TagName.SPEAKERTAG);
    // Placing the speaker toggle in a group routes its selection changes through the group's
    // selectedToggle listener below.
    mSpeakerControl.setToggleGroup(mToogleGroup);

    // Ajout des elements a la barre du controleur
    mSpanWordControllerElements.getChildren().addAll(mSpeakerControl);
    // CONTROLEUR END

    mBackground = new Rectangle();
    mBackground.getStyleClass().add(SPANWORDCONTROLLER_BACKGRROUND);
    mBackground.setHeight(PREF_HEIGHT);

    getChildren().addAll(mBackground, mSpanWordControllerElements);

    // Listener de selection du toggle group
    mToogleGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {

      @Override
      public void changed(ObservableValue<? extends Toggle> ov, Toggle oldToggle, Toggle newToggle) {
        // Both the old and the new toggle are reported with their current state: selecting the
        // speaker gives old null and new speaker, so one event with true; clicking it again gives
        // old speaker and new null, so one event with false.
        if (oldToggle != null) {
          switch (((SpanWordControllerElement) oldToggle).getTagName()) {
          case SPEAKERTAG:
            onSpeakerEvent(((SpanWordControllerElement) oldToggle).isSelected(), mFocussedSpanWordElement);
            break;
          default:
            break;
          }
        }

        if (newToggle != null) {
          switch (((SpanWordControllerElement) newToggle).getTagName()) {
          case SPEAKERTAG:
            onSpeakerEvent(((SpanWordControllerElement) newToggle).isSelected(), mFocussedSpanWordElement);
            break;
          default:
            break;
          }
        }
      }
    });

    addEventHandler(MouseEvent.MOUSE_ENTERED, new EventHandler<InputEvent>() {

      @Override
      public void handle(InputEvent event) {
        // Only the background slides in on hover; the toggle itself is rolled up by
        // showControllerElements.
        showControllerBackground();
        event.consume();
      }
    });

    addEventHandler(MouseEvent.MOUSE_EXITED, new EventHandler<InputEvent>() {

      @Override
      public void handle(InputEvent event) {
        hide();
        event.consume();
      }
    });

    // Starts hidden; hide slides by getPrefHeight, so PREF_HEIGHT must already be set above.
    hide();
  }

  /**
   * Active ou desactive l'element correspondant au tag
   * 
   * @param value
   * @param tagName
   */
  public void setDisable(boolean value, TagName tagName) {
    // Both tags act on the speaker toggle, the only element in the bar.
    switch (tagName) {
    case SPEAKERTAG:
      mSpeakerControl.setDisable(value);
      break;
    case NONE:
      mSpeakerControl.setDisable(value);
      break;
    default:
      break;
    }
  }
  
  public void setSelectedTag(TagName tagName) {
    // SPEAKERTAG selects the speaker and NONE deselects it; a real change fires the group listener
    // and so an onSpeakerEvent.
    switch (tagName) {
    case SPEAKERTAG:
      mSpeakerControl.setSelected(true);
      break;
    case NONE:
      mSpeakerControl.setSelected(false);
      break;
    default:
      break;
    }
  }

  public void setFocussedSpanWord(SpanWordElement focussedSpanWord) {
    if (mFocussedSpanWordElement != null) {
      mFocussedSpanWordElement.setFocus(false);
    }

    mFocussedSpanWordElement = focussedSpanWord;

    if (mFocussedSpanWordElement != null) {
      // Masque le controleur quand la souris quitte le mot par le bas
      mFocussedSpanWordElement.getSpanWord().addEventHandler(MouseEvent.MOUSE_EXITED, new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent event) {
          // getY is relative to the word, so a value above 0 means the pointer left through the
          // sides or bottom, and the bar hides; leaving through the top keeps a visible bar so the
          // pointer can reach it, while a bar not yet shown is hidden, which also cancels the
          // pending roll-up.
          if (event.getY() > 0) {
            hide();
          } else if (!isVisible()) {
            hide();
          }

          event.consume();
        }
      });

      mFocussedSpanWordElement.setFocus(true);
      show(mFocussedSpanWordElement, true);

    } else {
      hide();
    }
  }

  /**
   * Positionne le controleur au-dessus du mot et l'affiche
   */
  private void show(SpanWordElement spanWordElement, boolean activeTransition) {
    // Both the word and the parent are converted to scene coordinates and subtracted, giving the
    // word's position in the parent; getHeight is then subtracted so the bar rests on the word's
    // top. A word at scene (120, 300), a parent at (20, 100) and a height of 20 give layoutX 100
    // and layoutY 180. The controller must already have a parent.
    Bounds spanWordInScene = spanWordElement.localToScene(spanWordElement.getBoundsInLocal());
    setLayoutX(spanWordInScene.getMinX() - getParent().localToScene(getParent().getBoundsInLocal()).getMinX());
    setLayoutY(spanWordInScene.getMinY() - getParent().localToScene(getParent().getBoundsInLocal()).getMinY() - getHeight());

    // The width is the larger of the word width and MIN_WIDTH: a 90 px word gives a 90 px bar and
    // a 25 px word gives 40 px.
    if (spanWordElement.getWidth() > MIN_WIDTH) {
      setPrefWidth(spanWordElement.getWidth());
      setClip(new Rectangle(spanWordElement.getWidth(), getPrefHeight()));
      mBackground.setWidth(spanWordElement.getWidth());
    } else {
      setPrefWidth(MIN_WIDTH);
      setClip(new Rectangle(MIN_WIDTH, getPrefHeight()));
      mBackground.setWidth(MIN_WIDTH);
    }

    if (activeTransition) {
      // The task is kept so that hide can cancel it before it runs.
      mShowControllerTask = newShowControllerTask();
      Timer timerDelay = new Timer();
      timerDelay.schedule(mShowControllerTask, 250);
    } else {
      showControllerElements();
    }
  }

  /**
   * Masque le controleur et retire le focus du mot
   */
  private void hide() {
    if (mShowControllerTask != null) {
      mShowControllerTask.cancel();
    }

    if (mFocussedSpanWordElement != null) {
      mFocussedSpanWordElement.setFocus(false);
      mFocussedSpanWordElement = null;
    }

    Timeline timeline = new Timeline();
    timeline.setAutoReverse(false);

    // Over 50 ms the elements and the background slide down by the preferred height, out of the
    // clip; the boolean visibility value only switches to false when the frame is reached.
    timeline.getKeyFrames().addAll(new KeyFrame(Duration.millis(50), new KeyValue(mSpanWordControllerElements.translateYProperty(), getPrefHeight(), Interpolator.LINEAR), new KeyValue(mBackground.translateYProperty(), getPrefHeight(), Interpolator.LINEAR),
        new KeyValue(SpanWordController.this.visibleProperty(), false, Interpolator.LINEAR)));
    timeline.playFromStart();
  }

  /**
   * Retourne le timerTask qui sera en charge de montrer le controller
   */
  private TimerTask newShowControllerTask() {
    return new TimerTask() {
      public void run() {
        // The timer thread hands the roll-up to the JavaFX thread.
        Platform.runLater(() -> showControllerElements());
      }
    };
  }

  /**
   * Roll up animation pour la POIController
   */
  private void showControllerElements() {
    setVisible(true);

    // Clears the container offset left by hide; the speaker then rises from one button height down
    // to 0 over 50 ms, and the empty 75 ms frame only lengthens the timeline.
    mSpanWordControllerElements.translateYProperty().set(0);

    Timeline timeline = new Timeline();
    timeline.setAutoReverse(false);

    timeline.getKeyFrames().addAll(new KeyFrame(Duration.ZERO, new KeyValue(mSpeakerControl.translateYProperty(), mSpeakerControl.getHeight(), Interpolator.LINEAR)), new KeyFrame(Duration.millis(50), new KeyValue(mSpeakerControl.translateYProperty(), 0, Interpolator.LINEAR)),
        new KeyFrame(Duration.millis(75)));
    timeline.playFromStart();
  }

  /**
   * Roll up animation pour la POIController
   */
  private void showControllerBackground() {
    Timeline timeline = new Timeline();
    timeline.setAutoReverse(false);

    // Slides the background back from the PREF_HEIGHT offset left by hide to 0 over 75 ms.
    timeline.getKeyFrames().addAll(new KeyFrame(Duration.millis(75), new KeyValue(mBackground.translateYProperty(), 0, Interpolator.LINEAR)));
    timeline.playFromStart();
  }
}
