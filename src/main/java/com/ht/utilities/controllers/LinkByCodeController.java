/*
 * Runs a JavaFX screen where the user types a license code into five text fields and sends it,
 * together with a stored email, to the server to activate a license. Each field is capped at five
 * characters; focus moves forward when a field fills and back when one is emptied. After every
 * edit, the submit button is enabled only if the dash-joined code has full length. The server's
 * answers arrive through callbacks that are moved onto the FX thread with Platform.runLater. A
 * success message is shown, and once the user answers it the registered listener is told the link
 * is done.
 */
package com.ht.utilities.controllers;

import com.ht.serverservice.ServerMessage;
import com.ht.serverservice.ServerService;
import com.ht.serverservice.apiv2.tasks.ActiveLicenseTask;
import com.ht.serverservice.apiv2.tasks.messages.ActiveLicenseMessage;
import com.ht.tools.exception.HTException;
import com.ht.utilities.controllers.exception.ExceptionManager;
import com.ht.utilities.controllers.message.Message;
import com.ht.utilities.controllers.message.MessageManager;
import com.ht.utilities.models.strings.Strings;

import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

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
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;

public class LinkByCodeController implements Initializable {
    /**
     * Passed as the source tag of the HTException reported when starting the activation request
     * throws.
     */
    private final static String TAG = LinkByCodeController.class.getSimpleName();

    /**
     * Loaded once per controller; a requested width of 0 with preserveRatio true scales the icon
     * to 30 px high, keeping its aspect ratio, with smoothing off.
     */
    private final Image TOOLTIP_IMG = new Image(this.getClass().getResource("/com/ht/utilities/ressources/images/help_30.png").toExternalForm(), 0, 30, true, false);
    /**
     * Each field listener truncates its text to this many characters, so no field ever holds more
     * than five.
     */
    private final int SERIAL_PART_LENGHT = 5;
    /**
     * Five parts of 5 characters plus 4 dashes gives 29, so the joined code reaches this length
     * only when every field is full.
     */
    private final int SERIAL_CHARACTER_NB = 29;

    /**
     * The annotation covers only LinkByCodeAP; the other fields are public, so FXMLLoader can
     * still inject them by fx:id.
     */
    @FXML
    public AnchorPane LinkByCodeAP;
    public AnchorPane DPIAwareAP;
    public Label mTitleLb;
    public Label mSubTitleLb;
    public Label mAssociationCodeLb;
    public TextField mSerial1;
    public TextField mSerial2;
    public TextField mSerial3;
    public TextField mSerial4;
    public TextField mSerial5;
    public Button mAssociationCodeBtn;
    public StackPane mBackSP;
    public Button mBackBtn;
    public Label mMessageLb;
    public StackPane mProgressSP;

    /**
     * Read whenever a string is looked up, including inside async callbacks, so those use the
     * locale current when they run.
     */
    private Locale mLanguage;
    /**
     * Sent to the server alongside the code; setting it through setEmail also wipes the typed
     * code.
     */
    private String mEmail;

    /*************************************
     * LINK BY CODE WINDOW ACTION LISTENER
     *************************************/
    public enum LinkByCodeAction {BACK}
    /**
     * Guarded by the controller's monitor; the setter and both dispatch lambdas synchronize on the
     * same object.
     */
    private OnLinkByCodeActionListener mOnLinkByCodeActionListener;
    public interface OnLinkByCodeActionListener {
        void onButtonPressedAction(LinkByCodeAction action);
        void onLinkByCodeDone();
    }
    public synchronized void setOnLinkByCodeActionListener(OnLinkByCodeActionListener l) {
        mOnLinkByCodeActionListener = l;
    }
    private void onButtonPressedAction(LinkByCodeAction linkByCodeAction) {
        // The listener field is read when the runnable runs on the FX thread, not when the action
        // happened, so a listener swapped in between receives it.
        Platform.runLater(() -> {
            synchronized (LinkByCodeController.this) {
                if (mOnLinkByCodeActionListener != null) {
                    mOnLinkByCodeActionListener.onButtonPressedAction(linkByCodeAction);
                }
            }
        });
    }

    /**
     * Reached only from the success message's callback, after the user acknowledges it.
     */
    private void onLinkByCodeDone() {
        Platform.runLater(() -> {
            synchronized (LinkByCodeController.this) {
                if (mOnLinkByCodeActionListener != null) {
                    mOnLinkByCodeActionListener.onLinkByCodeDone();
                }
            }
        });
    }

    /**************************
     * INITIALIZING
     *************************/
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // The handler does not recheck the code; it relies on handleRegistering having kept the
        // button disabled until all five fields are full.
        mAssociationCodeBtn.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent click) {
                try {
                    // Produces the same form handleRegistering measures, e.g.
                    // "ABCDE-FGHIJ-KLMNO-PQRST-UVWXY".
                    String code = mSerial1.getText() + "-" + mSerial2.getText() + "-" + mSerial3.getText() + "-" + mSerial4.getText() + "-" + mSerial5.getText();
                    mMessageLb.setText("");
                    // The overlay is hidden again only when an activation result arrives, not on a
                    // server status event.
                    mProgressSP.setVisible(true);
                    // The call only starts the request; results come back through the listener
                    // methods, whose work is wrapped in Platform.runLater before touching any
                    // control.
                    ServerService.activeLicenseByActivationCode(code, "", "", mEmail, new ActiveLicenseTask.ActiveLicenseMessageListener() {
                        @Override
                        public void onActiveLicenseEvent(ActiveLicenseMessage activeLicenseMessage) {
                            Platform.runLater(() -> {
                                mProgressSP.setVisible(false);
                                // Results other than ERROR and SUCCESS only hide the progress
                                // overlay and show nothing.
                                switch (activeLicenseMessage.getResult()) {
                                    case ERROR:
                                        // Each listed error code maps to its own localized key;
                                        // any code not listed falls to the generic FORM_SERVER_ERR
                                        // text.
                                        switch (activeLicenseMessage.getErrorCode()) {
                                            case INVALID_EMAIL:
                                                mMessageLb.setText(Strings.getString(mLanguage, "SERVER_ERR_ACTIVELICENSEMESSAGE_INVALID_EMAIL"));
                                                break;
                                            case MAX_ACTIVATIONS_REACHED:
                                                mMessageLb.setText(Strings.getString(mLanguage, "SERVER_ERR_ACTIVELICENSEMESSAGE_MAX_ACTIVATIONS_REACHED"));
                                                break;
                                            case PERMISSION_DENIED:
                                                mMessageLb.setText(Strings.getString(mLanguage, "SERVER_ERR_ACTIVELICENSEMESSAGE_PERMISSION_DENIED"));
                                                break;
                                            case DISTRIBUTION_UNEXIST:
                                                mMessageLb.setText(Strings.getString(mLanguage, "SERVER_ERR_ACTIVELICENSEMESSAGE_DISTRIBUTION_UNEXIST"));
                                                break;
                                            case USER_UNEXIST:
                                                mMessageLb.setText(Strings.getString(mLanguage, "SERVER_ERR_ACTIVELICENSEMESSAGE_USER_UNEXIST"));
                                                break;
                                            case ACCOUNT_UNEXIST:
                                                mMessageLb.setText(Strings.getString(mLanguage, "SERVER_ERR_ACTIVELICENSEMESSAGE_ACCOUNT_UNEXIST"));
                                                break;
                                            case USER_INVALID_PASSOWRD:
                                                mMessageLb.setText(Strings.getString(mLanguage, "SERVER_ERR_ACTIVELICENSEMESSAGE_USER_INVALID_PASSWORD"));
                                                break;
                                            case JWTTOKEN_NOTVALID:
                                                mMessageLb.setText(Strings.getString(mLanguage, "SERVER_ERR_ACTIVELICENSEMESSAGE_JWTTOKEN_NOTVALID"));
                                                break;
                                            case PERSONNALTOKEN_REVOKED:
                                                mMessageLb.setText(Strings.getString(mLanguage, "SERVER_ERR_ACTIVELICENSEMESSAGE_PERSONNALTOKEN_REVOKED"));
                                                break;
                                            case CLIENT_REVOKED:
                                                mMessageLb.setText(Strings.getString(mLanguage, "SERVER_ERR_ACTIVELICENSEMESSAGE_CLIENT_REVOKED"));
                                                break;
                                            case PERSONNALTOKED_EXPIRED:
                                                mMessageLb.setText(Strings.getString(mLanguage, "SERVER_ERR_ACTIVELICENSEMESSAGE_PERSONNALTOKEN_EXPIRED"));
                                                break;
                                            case UNDEFINED:
                                                mMessageLb.setText(Strings.getString(mLanguage, "SERVER_ERR_ACTIVELICENSEMESSAGE_UNDEFINED"));
                                                break;
                                            default:
                                                mMessageLb.setText(Strings.getString(mLanguage, "FORM_SERVER_ERR"));
                                                break;
                                        }
                                        break;
                                    case SUCCESS:
                                        // The message has a single OK button, and any response to
                                        // it triggers onLinkByCodeDone, so the listener hears of
                                        // success only after the user dismisses the dialog.
                                        MessageManager.addMessage(new Message(new MessageManager.OnMessageListener() {
                                            @Override
                                            public void onNewMessageRx(MessageManager.MessageRx messageRx) {
                                                onLinkByCodeDone();
                                            }
                                        }, Message.MODE_MESSAGE | Message.MODE_CENTER_BUTTON | Message.MODE_READY_IMG, Strings.getString(mLanguage, "LINK_SUCCESS"), Strings.getString(mLanguage, "MESSAGE_BTN_OK")));
                                        break;
                                }
                            });
                        }

                        @Override
                        public void onServerServiceEvent(ServerMessage message) {
                            Platform.runLater(() -> {
                                // Only BUSY gets a reaction; every other server status is ignored
                                // here.
                                switch (message.getServerStatus()) {
                                    case BUSY:
                                        MessageManager.addMessage(new Message(new MessageManager.OnMessageListener() {
                                            @Override
                                            public void onNewMessageRx(MessageManager.MessageRx messageRx) {
                                                // A CENTER button response leaves the connection
                                                // waiting; any other button response aborts it.
                                                switch (messageRx.MessageButton) {
                                                    case CENTER:
                                                        break;
                                                    default:
                                                        message.abordConnection();
                                                        break;
                                                }
                                            }
                                        }, Message.MODE_MESSAGE | Message.MODE_SUB_MESSAGE | Message.MODE_CENTER_BUTTON | Message.MODE_RIGHT_BUTTON | Message.MODE_WARNING_IMG, Strings.getString(mLanguage, "MESSAGE_SERVER_BUSY"), Strings.getString(mLanguage, "SUB_MESSAGE_SERVER_BUSY"), Strings.getString(mLanguage, "MESSAGE_BTN_YES"), Strings.getString(mLanguage, "MESSAGE_BTN_NO")));
                                        break;
                                }
                            });
                        }
                    });

                } catch (Exception e) {
                    // Catches only exceptions thrown while building and starting the request;
                    // failures reported later come through the listener instead.
                    ExceptionManager.add(new ExceptionManager(mLanguage, new HTException(HTException.Type.GENERAL, TAG, e)));
                }
            }
        });
        mSerial1.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Covers typing and pasting: pasting "ABCDEFG" keeps "ABCDE" and jumps to the next
                // field, dropping "FG". The nested setText fires this listener again with the
                // 5-character value, whose own setText sets an equal value and so causes no
                // further change event.
                if (newValue.length() >= SERIAL_PART_LENGHT) {
                    mSerial1.setText(mSerial1.getText().substring(0, SERIAL_PART_LENGHT));
                    mSerial2.requestFocus();
                }
                handleRegistering();
            }
        });
        mSerial2.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (newValue.length() >= SERIAL_PART_LENGHT) {
                    mSerial2.setText(mSerial2.getText().substring(0, SERIAL_PART_LENGHT));
                    mSerial3.requestFocus();
                } else if (newValue.length() == 0) {
                    mSerial1.requestFocus();
                    // Caret position 5 is the end of a full previous field, so further backspaces
                    // keep deleting there.
                    mSerial1.positionCaret(SERIAL_PART_LENGHT);
                }
                handleRegistering();
            }
        });
        mSerial3.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (newValue.length() >= SERIAL_PART_LENGHT) {
                    mSerial3.setText(mSerial3.getText().substring(0, SERIAL_PART_LENGHT));
                    mSerial4.requestFocus();
                } else if (newValue.length() == 0) {
                    mSerial2.requestFocus();
                    mSerial2.positionCaret(SERIAL_PART_LENGHT);
                }
                handleRegistering();
            }
        });
        mSerial4.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (newValue.length() >= SERIAL_PART_LENGHT) {
                    mSerial4.setText(mSerial4.getText().substring(0, SERIAL_PART_LENGHT));
                    mSerial5.requestFocus();
                } else if (newValue.length() == 0) {
                    mSerial3.requestFocus();
                    mSerial3.positionCaret(SERIAL_PART_LENGHT);
                }
                handleRegistering();
            }
        });
        mSerial5.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // As the last field, it truncates without moving focus anywhere.
                if (newValue.length() >= SERIAL_PART_LENGHT) {
                    mSerial5.setText(mSerial5.getText().substring(0, SERIAL_PART_LENGHT));
                } else if (newValue.length() == 0) {
                    mSerial4.requestFocus();
                    mSerial4.positionCaret(SERIAL_PART_LENGHT);
                }
                handleRegistering();
            }
        });

        // Key presses bubble up to the root pane, so Escape from any focused field inside it
        // requests BACK, the same as the back button.
        LinkByCodeAP.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent ke) {
                switch (ke.getCode()) {
                    case ESCAPE:
                        onButtonPressedAction(LinkByCodeAction.BACK);
                        break;
                }
            }
        });
        mBackBtn.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent click) {
                onButtonPressedAction(LinkByCodeAction.BACK);
            }
        });

        // Fills every label in English and clears the fields, so the screen is usable before the
        // owner sets its own language and email.
        setLanguage(Locale.ENGLISH);
        setEmail("");
    }

    public void freeRessources() {
    }

    @Override
    protected void finalize() {

    }

    /**
     * Bound from the FXML to key events; it recomputes button state in addition to the text
     * listeners.
     */
    @FXML
    protected void handleTextChange(KeyEvent event) throws HTException {
        handleRegistering();
    }

    public void setToolTip(Tooltip toolTip) {
        // Null removes only the help icon; a non-null tooltip installs both the icon and the
        // tooltip on the title label.
        if (toolTip == null) {
            mTitleLb.setGraphic(null);
        } else {
            mTitleLb.setGraphic(new ImageView(TOOLTIP_IMG));
            mTitleLb.setTooltip(toolTip);
        }
    }

    /**
     * The button is taken out of the StackPane instead of hidden; the contains check stops a
     * second add, which JavaFX rejects as a duplicate child.
     */
    public void enableBackBtn(boolean value) {
        if (value == false)
            mBackSP.getChildren().remove(mBackBtn);
        else {
            if (!mBackSP.getChildren().contains(mBackBtn))
                mBackSP.getChildren().add(mBackBtn);
        }
    }

    /**
     * Clearing fields two to five in order fires their listeners, each moving focus back one
     * field, so if the fifth field held text focus ends on the fourth field.
     */
    public void setEmail(String email) {
        mEmail = email;
        mSerial1.setText("");
        mSerial2.setText("");
        mSerial3.setText("");
        mSerial4.setText("");
        mSerial5.setText("");
        mMessageLb.setText("");
    }

    /**
     * Only the fixed labels and buttons are retranslated; the message label keeps its current
     * text.
     */
    public void setLanguage(Locale language) {
        mLanguage = language;

        mTitleLb.setText(Strings.getString(language, "LINKBYCODE_TITLE"));
        mSubTitleLb.setText(Strings.getString(language, "LINKBYCODE_SUBTITLE"));
        mAssociationCodeLb.setText(Strings.getString(language, "LINKBYCODE_CODE"));
        mAssociationCodeBtn.setText(Strings.getString(language, "LINKBYCODE_BTN"));
        mBackBtn.setText(Strings.getString(language, "BACK_BTN"));
    }

    /**
     * Recomputed after every edit, so the button tracks the fields exactly without a separate
     * flag.
     */
    private void handleRegistering() {
        String serial = mSerial1.getText() + "-" + mSerial2.getText() + "-" + mSerial3.getText() + "-" + mSerial4.getText() + "-" + mSerial5.getText();
        // With all fields full the length is 29 and the button is enabled; with "ABCD" in any one
        // field it is 28 and the button is disabled.
        if (serial.length() == SERIAL_CHARACTER_NB) {
            mAssociationCodeBtn.setDisable(false);
        } else {
            mAssociationCodeBtn.setDisable(true);
        }
    }

}
