/*
 * Drives a form where the user enters a display name and a four-part PIN, one character per text
 * field, then sends both to ServerService.linkProfile. initialize wires the fields together: keys
 * and text listeners move focus between the PIN parts, Enter or the button submits, and Escape or
 * the back button reports BACK. The button stays disabled until all five fields have text. Server
 * replies arrive through a listener and are marshalled onto the JavaFX thread. On error they show
 * a localized message and clear the form; on success the registered OnLinkProfileActionListener is
 * notified.
 */
package com.ht.utilities.controllers;

import com.ht.serverservice.ServerMessage;
import com.ht.serverservice.ServerService;
import com.ht.serverservice.apiv2.tasks.LinkProfileTask;
import com.ht.serverservice.apiv2.tasks.messages.LinkProfileMessage;
import com.ht.tools.exception.HTException;
import com.ht.utilities.controllers.exception.ExceptionManager;
import com.ht.utilities.controllers.message.Message;
import com.ht.utilities.controllers.message.MessageManager;
import com.ht.utilities.models.strings.Strings;

import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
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
import javafx.scene.layout.StackPane;

public class LinkProfileController implements Initializable {
    private static final String TAG = LinkProfileController.class.getSimpleName();
    /**
     * Loaded with width 0 and height 30 with ratio preserved, so the help icon is scaled to 30
     * pixels tall at its own aspect ratio, without smoothing.
     */
    private final Image TOOLTIP_IMG = new Image(getClass().getResourceAsStream("/com/ht/utilities/ressources/images/help_30.png"), 0, 30, true, false);
    /**
     * Each PIN field holds exactly this many characters, so caret positions in a PIN field are
     * only 0 or 1, and the navigation checks compare against these two ends.
     */
    private final int PIN_PART_LENGHT = 1;

    @FXML public AnchorPane LinkProfileAP;
    public AnchorPane DPIAwareAP;
    public Label mTitleLb;
    public Label mSubTitleLb;
    public TextField mDisplayNameTF;
    public TextField mPin1;
    public TextField mPin2;
    public TextField mPin3;
    public TextField mPin4;
    public Button mLinkProfileBtn;
    public StackPane mBackSP;
    public Button mBackBtn;
    public Label mMessageLb;
    public StackPane mProgressSP;
    /**
     * Kept so the asynchronous server callbacks can localize their messages in the language last
     * passed to setLanguage.
     */
    private Locale mLanguage;

    /**
     * Only BACK exists; it is raised by the Escape key on the root pane and by the back button.
     */
    public enum LinkProfileAction {
        BACK
    }

    public interface OnLinkProfileActionListener {
        public void onButtonPressedAction(LinkProfileAction action);
        public void onLinkProfileDone();
    }

    private OnLinkProfileActionListener mOnLinkProfileActionListener;
    /**
     * Synchronized with the blocks that read the listener, so a listener swapped from another
     * thread is seen consistently when a notification runs.
     */
    public synchronized void setOnLinkProfileActionListener(OnLinkProfileActionListener l) {
        mOnLinkProfileActionListener = l;
    }

    /**
     * The notification is queued with Platform.runLater, so it reaches the listener on the JavaFX
     * thread after the current event finishes, and it is dropped if no listener is set at that
     * moment.
     */
    private void onButtonPressedAction(final LinkProfileAction action) {
        Platform.runLater(() -> {
            synchronized (this) {
                if (mOnLinkProfileActionListener != null) {
                    mOnLinkProfileActionListener.onButtonPressedAction(action);
                }
            }
        });
    }

    private void onLinkProfileDone ()
    {
        Platform.runLater(() -> {
            synchronized (this) {
                if (mOnLinkProfileActionListener != null) {
                    mOnLinkProfileActionListener.onLinkProfileDone();
                }
            }
        });
    }

    /**
     * Runs once after the FXML fields are injected; every handler below uses those fields, and the
     * final setLanguage and resetFields give the form English text and empty inputs.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Arrow keys cross to the next PIN part only when the caret sits at the end of the current
        // one's single character, so Right inside the field still moves the caret normally.
        mPin1.addEventHandler(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if (event.getCode().equals(KeyCode.RIGHT) && mPin1.getCaretPosition() == PIN_PART_LENGHT) {
                    mPin2.requestFocus();
                    mPin2.positionCaret(0);
                }
            }
        });
        mPin2.addEventHandler(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                // && binds tighter than |, so this reads as (LEFT or DELETE or BACK_SPACE) and
                // caret at 0: any of those keys at the start of the field steps back to the end of
                // the previous part.
                if (event.getCode().equals(KeyCode.LEFT) | event.getCode().equals(KeyCode.DELETE) | event.getCode().equals(KeyCode.BACK_SPACE) && mPin2.getCaretPosition() == 0) {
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
                if (event.getCode().equals(KeyCode.LEFT) | event.getCode().equals(KeyCode.DELETE) | event.getCode().equals(KeyCode.BACK_SPACE) && mPin3.getCaretPosition() == 0) {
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
                if (event.getCode().equals(KeyCode.LEFT) | event.getCode().equals(KeyCode.DELETE) | event.getCode().equals(KeyCode.BACK_SPACE) && mPin4.getCaretPosition() == 0) {
                    mPin3.requestFocus();
                    mPin3.positionCaret(PIN_PART_LENGHT);
                }
            }
        });

        mLinkProfileBtn.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent click) {

                linkProfileAction();
            }
        });
        // Enter submits only while the button is enabled, which by the binding below means every
        // field has text.
        mDisplayNameTF.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent ke) {
                if (ke.getCode().equals(KeyCode.ENTER) && !mLinkProfileBtn.isDisable()) {
                    linkProfileAction();
                }
            }
        });
        // Keeps one character and advances focus. Example: the field holds "7" with the caret at
        // the end and the user types "3", so the text becomes "73", is cut to "7", and focus moves
        // to mPin2. The first part has no empty case because no earlier PIN field exists.
        mPin1.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(final ObservableValue<? extends String> observable, final String oldValue, final String newValue) {
                if (newValue.length() >= PIN_PART_LENGHT) {
                    mPin1.setText(mPin1.getText().substring(0, PIN_PART_LENGHT));
                    mPin2.requestFocus();
                }
            }
        });
        // setOnKeyPressed sets a handler separate from the one added with addEventHandler above,
        // so both the arrow navigation and this Enter check run for the same key press.
        mPin1.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent ke) {
                if (ke.getCode().equals(KeyCode.ENTER) && !mLinkProfileBtn.isDisable()) {
                    linkProfileAction();
                }
            }
        });
        mPin2.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(final ObservableValue<? extends String> observable, final String oldValue, final String newValue) {
                if (newValue.length() >= PIN_PART_LENGHT) {
                    mPin2.setText(mPin2.getText().substring(0, PIN_PART_LENGHT));
                    mPin3.requestFocus();
                } else if (newValue.length() == 0) {
                    mPin1.requestFocus();
                    mPin1.positionCaret(PIN_PART_LENGHT);
                }
            }
        });
        mPin2.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent ke) {
                if (ke.getCode().equals(KeyCode.ENTER) && !mLinkProfileBtn.isDisable()) {
                    linkProfileAction();
                }
            }
        });
        mPin3.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(final ObservableValue<? extends String> observable, final String oldValue, final String newValue) {
                if (newValue.length() >= PIN_PART_LENGHT) {
                    mPin3.setText(mPin3.getText().substring(0, PIN_PART_LENGHT));
                    mPin4.requestFocus();
                } else if (newValue.length() == 0) {
                    mPin2.requestFocus();
                    mPin2.positionCaret(PIN_PART_LENGHT);
                }
            }
        });
        mPin3.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent ke) {
                if (ke.getCode().equals(KeyCode.ENTER) && !mLinkProfileBtn.isDisable()) {
                    linkProfileAction();
                }
            }
        });
        // The last part truncates but has no next field to advance to.
        mPin4.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(final ObservableValue<? extends String> observable, final String oldValue, final String newValue) {
                if (newValue.length() >= PIN_PART_LENGHT) {
                    mPin4.setText(mPin4.getText().substring(0, PIN_PART_LENGHT));
                } else if (newValue.length() == 0) {
                    mPin3.requestFocus();
                    mPin3.positionCaret(PIN_PART_LENGHT);
                }
            }
        });
        mPin4.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent ke) {
                if (ke.getCode().equals(KeyCode.ENTER) && !mLinkProfileBtn.isDisable()) {
                    linkProfileAction();
                }
            }
        });
        // Key presses bubble from the focused control up to this root pane, so Escape typed in any
        // field reaches here unless a child consumes it.
        LinkProfileAP.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent ke) {
                switch (ke.getCode()) {
                    case ESCAPE:
                        onButtonPressedAction(LinkProfileAction.BACK);
                        break;
                }
            }
        });
        mBackBtn.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent click) {
                onButtonPressedAction(LinkProfileAction.BACK);
            }
        });
        // Recomputed whenever any of the five bound text properties changes; it is true, and so
        // disables the button, while any field is empty. Example: name "Ann" with PIN parts "1",
        // "2", "", "4" gives true.
        BooleanBinding binder = new BooleanBinding() {
            {
                super.bind(mDisplayNameTF.textProperty(), mPin1.textProperty(), mPin2.textProperty(), mPin3.textProperty(), mPin4.textProperty());
            }

            @Override
            protected boolean computeValue() {
                return (mDisplayNameTF.getText().isEmpty() || mPin1.getText().isEmpty() || mPin2.getText().isEmpty() || mPin3.getText().isEmpty() || mPin4.getText().isEmpty());
            }
        };

        mLinkProfileBtn.disableProperty().bind(binder);


        // Sets English as the starting language; callers can call setLanguage again later to
        // switch.
        setLanguage(Locale.ENGLISH);
        resetFields();
    }

    public void freeRessources() {
    }

    @Override
    protected void finalize() {
    }



    /**
     * Passing null removes only the help icon; a tooltip set by an earlier call stays on the
     * label.
     */
    public void setToolTip(Tooltip toolTip) {
        if (toolTip == null) {
            mTitleLb.setGraphic(null);
        } else {
            mTitleLb.setGraphic(new ImageView(TOOLTIP_IMG));
            mTitleLb.setTooltip(toolTip);
        }
    }

    /**
     * The back button is removed from or added to its stack pane rather than hidden. The contains
     * check stops a second add, which JavaFX rejects as a duplicate child.
     */
    public void enableBackBtn(boolean value) {
        if (!value) {
            mBackSP.getChildren().remove(mBackBtn);
        } else {
            if (!mBackSP.getChildren().contains(mBackBtn)) {
                mBackSP.getChildren().add(mBackBtn);
            }
        }
    }

    /**
     * Clearing a PIN part that held text fires its change listener, which can move focus back
     * toward earlier parts as a side effect.
     */
    public void resetFields() {
        mDisplayNameTF.setText("");
        mPin1.setText("");
        mPin2.setText("");
        mPin3.setText("");
        mPin4.setText("");
        mMessageLb.setText("");
    }

    /**
     * Updates only the static texts. Messages already shown in mMessageLb keep their old language,
     * while later ones use the new locale through mLanguage.
     */
    public void setLanguage(Locale language) {
        mLanguage = language;
        mTitleLb.setText(Strings.getString(language, "LINKPROFILE_TITLE"));
        mSubTitleLb.setText(Strings.getString(language, "LINKPROFILE_SUBTITLE"));
        mDisplayNameTF.setPromptText(Strings.getString(language, "LINKPROFILE_DISPLAYNAME"));
        mLinkProfileBtn.setText(Strings.getString(language, "LINKPROFILE_BTN"));
        mBackBtn.setText(Strings.getString(language, "BACK_BTN"));
    }

    /**
     * Shows the progress overlay and sends the name and the concatenated PIN. Example: parts "1",
     * "2", "3", "4" give "1234". The overlay is hidden when the result callback runs.
     */
    private void linkProfileAction() {
        try {
            mMessageLb.setText("");
            mProgressSP.setVisible(true);
            ServerService.linkProfile(mDisplayNameTF.getText(), mPin1.getText() + mPin2.getText() + mPin3.getText() + mPin4.getText(),
                    new LinkProfileTask.LinkProfileMessageListener() {
                        @Override
                        public void onLinkProfileEvent(LinkProfileMessage message) {
                            // Platform.runLater queues the UI updates on the JavaFX thread,
                            // whatever thread delivers the server message.
                            Platform.runLater(() -> {
                                mProgressSP.setVisible(false);
                                switch (message.getResult()) {
                                    case ERROR:
                                        // Known error codes get their own localized text; any
                                        // other code falls back to the generic form server error.
                                        switch (message.getErrorCode()) {
                                            case UNDEFINED:
                                                mMessageLb.setText(Strings.getString(mLanguage, "SERVER_ERR_LINKPROFILEMESSAGE_UNDEFINED"));
                                                break;
                                            case INVALID_PROFILEUUID:
                                                mMessageLb.setText(Strings.getString(mLanguage, "SERVER_ERR_LINKPROFILEMESSAGE_INVALID_PROFILEUUID"));
                                                break;
                                            default:
                                                mMessageLb.setText(Strings.getString(mLanguage, "FORM_SERVER_ERR"));
                                                break;
                                        }
                                        // After an error every input is emptied, which also
                                        // disables the button through the binding. Focus is then
                                        // set on mPin1 explicitly, after the focus moves caused by
                                        // the PIN listeners as the parts are cleared.
                                        mDisplayNameTF.setText("");
                                        mPin1.setText("");
                                        mPin2.setText("");
                                        mPin3.setText("");
                                        mPin4.setText("");
                                        mPin1.requestFocus();
                                        break;
                                    case SUCCESS:
                                        // Success leaves the fields as they are and only notifies
                                        // the listener, which again runs through
                                        // Platform.runLater.
                                        onLinkProfileDone ();
                                        break;
                                }
                            });
                        }

                        @Override
                        public void onServerServiceEvent(ServerMessage message) {
                            Platform.runLater(() -> {
                                // Only BUSY is handled. It queues a yes/no dialog in which the
                                // CENTER button does nothing, while any other button aborts the
                                // pending connection through the message.
                                switch(message.getServerStatus()) {
                                    case BUSY:
                                        MessageManager.addMessage(new Message(new MessageManager.OnMessageListener() {
                                            @Override
                                            public void onNewMessageRx(MessageManager.MessageRx messageRx) {
                                                switch (messageRx.MessageButton) {
                                                    case CENTER:
                                                        break;
                                                    default:
                                                        message.abordConnection();
                                                }
                                            }
                                        },Message.MODE_MESSAGE | Message.MODE_SUB_MESSAGE | Message.MODE_CENTER_BUTTON | Message.MODE_RIGHT_BUTTON | Message.MODE_WARNING_IMG, Strings.getString(mLanguage, "MESSAGE_SERVER_BUSY"), Strings.getString(mLanguage, "SUB_MESSAGE_SERVER_BUSY"), Strings.getString(mLanguage, "MESSAGE_BTN_YES"), Strings.getString(mLanguage, "MESSAGE_BTN_NO")));
                                        break;
                                }
                            });
                        }
                    });

        } catch (Exception e) {
            mProgressSP.setVisible(false);
            // Covers exceptions thrown while starting the request in this method; failures
            // reported later arrive through the listener callbacks above instead.
            ExceptionManager.add(new ExceptionManager(mLanguage, new HTException(HTException.Type.GENERAL, TAG, e)));
        }
    }
}
