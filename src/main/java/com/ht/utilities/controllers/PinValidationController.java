/*
 * Drives a four-box PIN entry screen loaded from FXML. Each box holds one character, key and text
 * listeners move focus between the boxes, and every text change re-checks the combined entry. Once
 * all four boxes are filled, handlePin compares the entry with the PIN given to setPIN, ignoring
 * case. On a match it notifies the registered listener that validation is done; otherwise it shows
 * an error, shakes the row of boxes and clears them. Escape on the root pane and clicks on the
 * back button report a BACK action instead, and both callbacks run later on the JavaFX application
 * thread under the same lock that setOnPinValidationActionListener takes.
 */
package com.ht.utilities.controllers;

import com.ht.utilities.models.strings.Strings;

import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

public class PinValidationController implements Initializable {

	//////////////////////////////////////////////////////////////////////////////////////////////
	// CONSTANTS
	//////////////////////////////////////////////////////////////////////////////////////////////
	private final Image TOOLTIP_IMG = new Image(getClass().getResourceAsStream("/com/ht/utilities/ressources/images/help_30.png"), 0, 30, true, false);
	/**
	 * Characters per box. A caret position equal to this value means the caret sits after the
	 * box's only character, which the arrow-key handlers test before jumping to the next box.
	 */
	private final int PIN_PART_LENGHT = 1;
	/**
	 * Length of a complete entry, one character from each of the four boxes; handlePin compares
	 * only when the joined text reaches exactly this length.
	 */
	private final int PIN_CHARACTER_NB = 4;
	/**
	 * Cubic spline with control points (0.25, 0.1) and (0.25, 1), the same curve as the CSS ease
	 * timing function, applied to every key value of the shake animation.
	 */
	private final Interpolator WEB_EASE = Interpolator.SPLINE(0.25, 0.1, 0.25, 1);

	//////////////////////////////////////////////////////////////////////////////////////////////
	// ALL GUI COMPONENTS
	//////////////////////////////////////////////////////////////////////////////////////////////
	@FXML
	public AnchorPane PinValidationAP;
	public AnchorPane DPIAwareAP;
	public Label mTitleLb;
	public Label mSubTitleLb;
	public HBox mPinHBox;
	/**
	 * The four single-character boxes, ordered left to right; the listeners in initialize chain
	 * focus through them in this order.
	 */
	public TextField mPin1;
	public TextField mPin2;
	public TextField mPin3;
	public TextField mPin4;
	public StackPane mBackSP;
	public Button mBackBtn;
	public Label mMessageLb;
	public StackPane mProgressSP;

	//////////////////////////////////////////////////////////////////////////////////////////////
	// PRIVATE MEMBERS VARIABLES
	//////////////////////////////////////////////////////////////////////////////////////////////
	private Locale mLanguage;
	/**
	 * Expected PIN, compared ignoring case. initialize sets it to the empty string, and it must
	 * not be null once four characters are typed, because handlePin calls toLowerCase on it.
	 */
	private String mPin;

	//////////////////////////////////////////////////////////////////////////////////////////////
	// PUBLIC ENUMS
	//////////////////////////////////////////////////////////////////////////////////////////////
	public static enum PinValidationAction {
		/**
		 * The only action the screen reports through onButtonPressedAction, sent for Escape and
		 * for a mouse click on the back button.
		 */
		BACK
	};

	//////////////////////////////////////////////////////////////////////////////////////////////
	// CALLBACK INTERFACES
	//////////////////////////////////////////////////////////////////////////////////////////////
	public static interface OnPinValidationActionListener {
		public void onButtonPressedAction(PinValidationAction action);

		/**
		 * Called once the four typed characters match the expected PIN, ignoring case.
		 */
		public void onPinValidationDone();
	};
	private OnPinValidationActionListener mOnPinValidationActionListener;

	//////////////////////////////////////////////////////////////////////////////////////////////
	// PUBLIC METHOD
	//////////////////////////////////////////////////////////////////////////////////////////////
	public synchronized void setOnPinValidationActionListener(OnPinValidationActionListener l) {
		// Synchronized on the controller like the deferred callbacks below, so swapping the
		// listener and delivering a callback do not overlap; a null listener makes later callbacks
		// do nothing.
		mOnPinValidationActionListener = l;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// PRIVATE METHOD
	//////////////////////////////////////////////////////////////////////////////////////////////
	private void onButtonPressedAction(final PinValidationAction pinValidationAction) {
		// Defers delivery to the JavaFX application thread, so listener code runs there; the
		// listener is read when the task runs, not when it is queued.
		Platform.runLater(() -> {
			synchronized (PinValidationController.this) {
				if (mOnPinValidationActionListener != null) {
					mOnPinValidationActionListener.onButtonPressedAction(pinValidationAction);
				}
			}
		});
	}

	private void onPinValidationDone() {
		Platform.runLater(() -> {
			synchronized (PinValidationController.this) {
				if (mOnPinValidationActionListener != null) {
					mOnPinValidationActionListener.onPinValidationDone();
				}
			}
		});
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// OVERRIDE METHOD: Initializable with ressources
	//////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void initialize(URL url, ResourceBundle rb) {

		mPin1.addEventHandler(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				// Right arrow with the caret after the single character jumps to the start of the
				// next box; with the caret at 0, the key just moves within the box.
				if (event.getCode().equals(KeyCode.RIGHT) && mPin1.getCaretPosition() == PIN_PART_LENGHT) {
					mPin2.requestFocus();
					mPin2.positionCaret(0);
				}
			}
		});

		mPin2.addEventHandler(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				// Because | binds tighter than &&, this reads (Left or Delete or Backspace) and
				// caret at 0, so any of these keys at the start of the box moves focus to the end
				// of the previous box.
				if (event.getCode().equals(KeyCode.LEFT)| event.getCode().equals(KeyCode.DELETE)| event.getCode().equals(KeyCode.BACK_SPACE) && mPin2.getCaretPosition() == 0) {
					mPin1.requestFocus();
					mPin1.positionCaret(PIN_PART_LENGHT);
				} else if (event.getCode().equals(KeyCode.RIGHT) && mPin2.getCaretPosition() == PIN_PART_LENGHT) {
					mPin3.requestFocus();
					mPin3.positionCaret(0);
				}
			}
		});

		mPin3.addEventHandler(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				if (event.getCode().equals(KeyCode.LEFT)| event.getCode().equals(KeyCode.DELETE)| event.getCode().equals(KeyCode.BACK_SPACE) && mPin3.getCaretPosition() == 0) {
					mPin2.requestFocus();
					mPin2.positionCaret(PIN_PART_LENGHT);
				} else if (event.getCode().equals(KeyCode.RIGHT) && mPin3.getCaretPosition() == PIN_PART_LENGHT) {
					mPin4.requestFocus();
					mPin4.positionCaret(0);
				}
			}
		});

		mPin4.addEventHandler(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				// The last box has no rightward jump, only the same step back to box three.
				if (event.getCode().equals(KeyCode.LEFT)| event.getCode().equals(KeyCode.DELETE)| event.getCode().equals(KeyCode.BACK_SPACE) && mPin4.getCaretPosition() == 0) {
					mPin3.requestFocus();
					mPin3.positionCaret(PIN_PART_LENGHT);
				}
			}
		});

		// just one character !
		mPin1.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				// Text of one or more characters, such as a paste of "12", is cut to its first
				// character, "1". The setText re-enters this listener with the shorter value, and
				// focus then moves to the next box. Every change, including the clearing done by
				// setPIN, ends by re-checking the whole entry once: a longer text is checked by the
				// change that its truncation makes.
				if (newValue.length() >= PIN_PART_LENGHT) {
					mPin1.setText(mPin1.getText().substring(0, PIN_PART_LENGHT));
					mPin2.requestFocus();
				}
				if (newValue.length() <= PIN_PART_LENGHT) handlePin();
			}
		});
		mPin2.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if (newValue.length() >= PIN_PART_LENGHT) {
					mPin2.setText(mPin2.getText().substring(0, PIN_PART_LENGHT));
					mPin3.requestFocus();
				} else if (newValue.length() == 0) {
					// Emptying box two, by deletion or by setPIN clearing it, sends focus back to
					// the end of box one; box one has no such branch because nothing comes before
					// it.
					mPin1.requestFocus();
					mPin1.positionCaret(PIN_PART_LENGHT);
				}
				if (newValue.length() <= PIN_PART_LENGHT) handlePin();
			}
		});
		mPin3.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if (newValue.length() >= PIN_PART_LENGHT) {
					mPin3.setText(mPin3.getText().substring(0, PIN_PART_LENGHT));
					mPin4.requestFocus();
				} else if (newValue.length() == 0) {
					mPin2.requestFocus();
					mPin2.positionCaret(PIN_PART_LENGHT);
				}
				if (newValue.length() <= PIN_PART_LENGHT) handlePin();
			}
		});
		mPin4.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if (newValue.length() >= PIN_PART_LENGHT) {
					// The last box only truncates; there is no further box to focus.
					mPin4.setText(mPin4.getText().substring(0, PIN_PART_LENGHT));
				} else if (newValue.length() == 0) {
					mPin3.requestFocus();
					mPin3.positionCaret(PIN_PART_LENGHT);
				}
				if (newValue.length() <= PIN_PART_LENGHT) handlePin();
			}
		});

		// Escape reaching the root pane reports BACK; every other key is ignored here.
		PinValidationAP.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent ke) {
				switch (ke.getCode()) {
				case ESCAPE:
					onButtonPressedAction(PinValidationAction.BACK);
					break;
				default:
					break;
				}
			}
		});

		// A mouse-click handler rather than setOnAction, so only mouse clicks on the button report
		// BACK.
		mBackBtn.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent click) {
				onButtonPressedAction(PinValidationAction.BACK);
			}
		});

		// Defaults: English labels and an empty expected PIN, which also clears every box and
		// focuses the first one.
		setLanguage(Locale.ENGLISH);
		setPIN("");
	}

	public void freeRessources() {
		// DO NOTHING
	}

	@Override
	protected void finalize() {
		// DO NOTHING
	}

	/**
	 * A null tooltip removes the help icon from the title. Otherwise the icon becomes the title
	 * graphic and the tooltip is attached to the title label.
	 */
	public void setToolTip(Tooltip toolTip) {
		if (toolTip == null) {
			mTitleLb.setGraphic(null);
		} else {
			mTitleLb.setGraphic(new ImageView(TOOLTIP_IMG));
			mTitleLb.setTooltip(toolTip);
		}
	}

	public void enableBackBtn(boolean value) {
		if (value == false) {
			// remove on an absent button only returns false, but adding a node that is already a
			// child throws for a duplicate, hence the contains check before adding it back.
			mBackSP.getChildren().remove(mBackBtn);
		} else if (mBackSP.getChildren().contains(mBackBtn) == false) {
			mBackSP.getChildren().add(mBackBtn);
		}
	}
	
	/**
	 * Clearing the boxes fires their text listeners, which move focus backward as each box
	 * empties; clearing box four alone would leave focus in box three, so the request for the
	 * first box must come last.
	 */
	public void setPIN(String pin) {
		mPin = pin;
		mPin1.setText("");
		mPin2.setText("");
		mPin3.setText("");
		mPin4.setText("");
		mMessageLb.setText("");
		mPin1.requestFocus();
	}

	/**
	 * Stores the locale for the error text that handlePin shows later, and refreshes the title,
	 * subtitle and back button labels.
	 */
	public void setLanguage(Locale language) {
		mLanguage = language;
		mTitleLb.setText(Strings.getString(language, "PINVALIDATION_TITLE"));
		mSubTitleLb.setText(Strings.getString(language, "PINVALIDATION_SUBTITLE"));
		mBackBtn.setText(Strings.getString(language, "BACK_BTN"));
	}

	private void handlePin() {
		// Joining the boxes and checking the length means a compare happens only when all four
		// hold a character. With A, B, empty, D the length is 3, so the message is cleared
		// instead.
		String pin = mPin1.getText() + mPin2.getText() + mPin3.getText() + mPin4.getText();
		if (pin.length() == PIN_CHARACTER_NB) {
			// Example: expected "ab12" and typed "AB12" both lower to "ab12", so validation
			// completes.
			if (pin.toLowerCase().equals(mPin.toLowerCase())) {
				onPinValidationDone();
			} else {
				// Shake mPinHBox
				Timeline tm = new Timeline(new KeyFrame(Duration.millis(0.0), new KeyValue(mPinHBox.translateXProperty(), 0, WEB_EASE)),
						new KeyFrame(Duration.millis(100.0), new KeyValue(mPinHBox.translateXProperty(), -10, WEB_EASE)),
						new KeyFrame(Duration.millis(200.0), new KeyValue(mPinHBox.translateXProperty(), 10, WEB_EASE)),
						new KeyFrame(Duration.millis(300.0), new KeyValue(mPinHBox.translateXProperty(), -10, WEB_EASE)),
						new KeyFrame(Duration.millis(400.0), new KeyValue(mPinHBox.translateXProperty(), 10, WEB_EASE)),
						new KeyFrame(Duration.millis(500.0), new KeyValue(mPinHBox.translateXProperty(), -10, WEB_EASE)),
						new KeyFrame(Duration.millis(600.0), new KeyValue(mPinHBox.translateXProperty(), 10, WEB_EASE)),
						new KeyFrame(Duration.millis(700.0), new KeyValue(mPinHBox.translateXProperty(), -10, WEB_EASE)),
						new KeyFrame(Duration.millis(800.0), new KeyValue(mPinHBox.translateXProperty(), 10, WEB_EASE)),
						new KeyFrame(Duration.millis(900.0), new KeyValue(mPinHBox.translateXProperty(), -10, WEB_EASE)),
						new KeyFrame(Duration.millis(1000.0), new KeyValue(mPinHBox.translateXProperty(), 0, WEB_EASE)));
				// The frames above swing the row between -10 and +10 pixels every 100 ms and bring
				// it back to 0 at 1 s; it plays once after a 50 ms delay.
				tm.setCycleCount(1);
				tm.setDelay(Duration.seconds(0.05));
				tm.playFromStart();
				// Resetting with the same expected PIN clears every box and the message label and
				// returns focus to the first box for another try; the error is shown after it.
				setPIN(mPin);
				mMessageLb.setText(Strings.getString(mLanguage, "PINVALIDATION_ERR"));
			}
		} else {
			mMessageLb.setText("");
		}
	}
}
