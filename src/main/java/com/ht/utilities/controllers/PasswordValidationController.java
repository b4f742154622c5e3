/*
 * Drives a JavaFX password re-entry form: setInfos shows a name and an email, and the single
 * password EditField added at initialize is sent with that email to ServerService.signIn. A button
 * click, or Enter while the button is enabled, runs passwordValidationAction. The callbacks of its
 * listener move their work onto the FX thread. Field errors go to the password field. A known task
 * code shows a localized reason, shakes the field, clears it and refocuses it; a success reports
 * the entered password to the registered listener. Escape or the back button report BACK; the
 * listener is guarded by the controller's monitor, and notifications are posted with
 * Platform.runLater.
 */
package com.ht.utilities.controllers;

import com.ht.serverservice.InputField;
import com.ht.serverservice.ServerMessage;
import com.ht.serverservice.ServerService;
import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.apiv3.inputfields.SignInField;
import com.ht.tools.exception.HTException;
import com.ht.utilities.controllers.exception.ExceptionManager;
import com.ht.utilities.controllers.message.Message;
import com.ht.utilities.controllers.message.MessageManager;
import com.ht.utilities.models.strings.Strings;

import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class PasswordValidationController implements Initializable {
    private final static String TAG = PasswordValidationController.class.getSimpleName();
    /**
     * Help icon for the title tooltip; it is loaded once per controller instance, scaled to a
     * height of 30 with the width taken from the kept aspect ratio, and drawn with smoothing off.
     */
    private final Image TOOLTIP_IMG = new Image(getClass().getResourceAsStream("/com/ht/utilities/ressources/images/help_30.png"), 0,30, true, false);
    /**
     * Cubic Bézier easing with control points (0.25, 0.1) and (0.25, 1), the curve CSS calls ease;
     * every key value of the shake animation uses it.
     */
    private final Interpolator WEB_EASE = Interpolator.SPLINE(0.25, 0.1, 0.25, 1);

    /**
     * The only action reported through onButtonPressedAction; Escape and the back button both
     * raise it.
     */
    public enum PasswordValidationAction {
        BACK
    }

    /**
     * Receiver of this form's outcomes; both methods run on the FX application thread while the
     * controller's monitor is held.
     */
    public interface OnPasswordValidationActionListener {
        void onButtonPressedAction(PasswordValidationAction passwordValidationAction);
        void onPasswordValidationDone(String password);
    }

    /**
     * Maps the task message text of a failed sign-in to the reasons this form can show.
     */
    private enum ValidationCode {
        EMAIL_NOT_CONFIRMED, INVALID_CREDENTIALS;
        /**
         * Exact, case-sensitive match: any other non-null code throws IllegalArgumentException,
         * and null makes the String switch throw NullPointerException.
         */
        public static ValidationCode getEnum(String code) {
            switch (code) {
                case "email_not_confirmed":
                    return EMAIL_NOT_CONFIRMED;
                case "invalid_credentials":
                    return INVALID_CREDENTIALS;
                default:
                    throw  new IllegalArgumentException();
            }
        }
    }

    @FXML
    public AnchorPane PasswordValidationAP;
    @FXML
    public AnchorPane DPIAwareAP;
    @FXML
    public Label mTitleLb;
    @FXML
    public Label mSubTitleLb;
    @FXML
    public Label mNameLb;
    @FXML
    public Label mEmailLb;
    @FXML
    public VBox mFieldsVB;
    @FXML
    public Button mPasswordValidationBtn;
    @FXML
    public StackPane mBackSP;
    @FXML
    public Button mBackBtn;
    @FXML
    public Label mMessageLb;
    @FXML
    public StackPane mProgressSP;

    /**
     * Password input created in initialize, not by FXML; setInfos, setLanguage and
     * passwordValidationAction all need it to exist.
     */
    private EditField mPasswordEF;
    private OnPasswordValidationActionListener mOnPasswordValidationActionListener;

    /**
     * Language for reason texts and error reports; set by setLanguage, and English once initialize
     * ends.
     */
    private Locale mLanguage;

    /**
     * Locks the same monitor as the two notifiers below, so a listener swap and a delivery never
     * overlap; null stops notifications.
     */
    public synchronized void setOnPasswordValidationActionListener(OnPasswordValidationActionListener listener) {
        mOnPasswordValidationActionListener = listener;
    }

    /**
     * Posts the action to the FX thread, so the listener runs after the current handler has
     * returned; a listener that is null when the task runs receives nothing.
     */
    private void onButtonPressedAction(final PasswordValidationAction passwordValidationAction) {
        Platform.runLater(() -> {
            synchronized (PasswordValidationController.this) {
                if(mOnPasswordValidationActionListener != null) {
                    mOnPasswordValidationActionListener.onButtonPressedAction(passwordValidationAction);
                }
            }
        });
    }

    /**
     * Deferred like onButtonPressedAction; the listener receives exactly the string passed in
     * here.
     */
    private void onPasswordValidationDone(String password) {
        Platform.runLater(() -> {
            synchronized (PasswordValidationController.this) {
                if(mOnPasswordValidationActionListener != null) {
                    mOnPasswordValidationActionListener.onPasswordValidationDone(password);
                }
            }
        });
    }

    @Override
    public void initialize(URL location, ResourceBundle resource) {
        //Password
        mPasswordEF = new EditField(EditField.Type.PASSWORD);
        // Attached before the handlers, binding and setInfos below, which all read the field.
        mFieldsVB.getChildren().addAll(mPasswordEF);

        // Click and Enter both call passwordValidationAction, so both paths run the same checks
        // and the same request.
        mPasswordValidationBtn.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent click) {
                passwordValidationAction();
            }
        });

        mPasswordEF.getField().setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent ke) {
                // The isDisable check applies the binding's empty-text rule to the keyboard path
                // too, since a key handler on the field is not stopped by the button's disabled
                // state.
                if(ke.getCode().equals(KeyCode.ENTER) && !mPasswordValidationBtn.isDisable()) {
                    passwordValidationAction();
                }
            }
        });

        // Reached only while focus is inside the pane, as key events bubble from the focused node
        // through its parents.
        PasswordValidationAP.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent ke) {
                switch (ke.getCode()) {
                    case ESCAPE:
                        onButtonPressedAction(PasswordValidationAction.BACK);
                        break;
                    default:
                }
            }
        });

        // Back only notifies the listener; the form's fields are left as they are.
        mBackBtn.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent click) {
                onButtonPressedAction(PasswordValidationAction.BACK);
            }
        });

        // Disables the button while the password is empty; computeValue reruns on each text
        // change, so one typed character enables it and clearing the text disables it.
        BooleanBinding binder = new BooleanBinding() {
            {super.bind(mPasswordEF.getField().textProperty());}
            @Override
            protected boolean computeValue() {
                return mPasswordEF.getField().getText().isEmpty();
            }
        };
        // The disabled state now follows the binding; setting it directly would throw while it is
        // bound.
        mPasswordValidationBtn.disableProperty().bind(binder);
        setLanguage(Locale.ENGLISH);
        // Blank name and email also clear the password, its error and the message; setInfos must
        // later receive a real email, because signIn reads the email from mEmailLb.
        setInfos("", "");
    }

    public void freeRessources() {

    }

    @Override
    protected void finalize()
    {
    }

    /**
     * A null tooltip removes the icon but leaves any tooltip set earlier on the label.
     */
    public void setToolTip(Tooltip toolTip) {
        if(toolTip == null)
            mTitleLb.setGraphic(null);
        else {
            mTitleLb.setGraphic(new ImageView(TOOLTIP_IMG));
            mTitleLb.setTooltip(toolTip);
        }
    }

    /**
     * Removes the back button from its stack pane rather than hiding it; the contains check stops
     * a repeated enable from adding the same node twice, which JavaFX rejects.
     */
    public void enableBackBtn(boolean enable) {
        if(!enable)
            mBackSP.getChildren().remove(mBackBtn);
        else if(!mBackSP.getChildren().contains(mBackBtn))
            mBackSP.getChildren().add(mBackBtn);
    }

    /**
     * Fills the identity labels and wipes the password, its error and the message; the email shown
     * here is the one later sent to signIn.
     */
    public void setInfos(String name, String email) {
        mNameLb.setText(name);
        mEmailLb.setText(email);
        mPasswordEF.getField().setText("");
        mPasswordEF.setErrorMsg(null);
        mMessageLb.setText("");
    }

    /**
     * Stores the locale for later reason texts and relabels the title, subtitle, buttons and
     * password prompt; text already in mMessageLb keeps its old language.
     */
    public void setLanguage(Locale language) {
        mLanguage = language;
        mTitleLb.setText(Strings.getString(language, "PASSWORDVALIDATION_TITLE"));
        mSubTitleLb.setText(Strings.getString(language, "PASSWORDVALIDATION_SUBTITLE"));
        mPasswordValidationBtn.setText(Strings.getString(language, "PASSWORDVALIDATION_BTN"));
        mBackBtn.setText(Strings.getString(language, "BACK_BTN"));
        mPasswordEF.getField().setPromptText(SignInField.Type.PASSWORD.getName(language));
        mPasswordEF.setLanguage(language);
    }

    /**
     * Sends a sign-in request for the shown email and the typed password; the result comes back
     * through the listener and is applied on the FX thread.
     */
    private void passwordValidationAction() {
        // Input that EditField rejects is never sent.
        if(!mPasswordEF.isValid())
            return;
        try {
            // Resetting before the call means a new attempt never shows the previous reason;
            // onEvent hides the overlay again.
            mMessageLb.setText("");
            mProgressSP.setVisible(true);
            mPasswordEF.setErrorMsg(null);
            // The email comes from the label filled by setInfos, not from anything the user types
            // here.
            ServerService.signIn(mEmailLb.getText(), mPasswordEF.getField().getText(), true, new TaskMessage.TaskMessageListener() {
                        @Override
                        public void onEvent(TaskMessage message) {
                            Platform.runLater(() -> {
                                // Hidden before the result switch, so every result removes the
                                // overlay.
                                mProgressSP.setVisible(false);
                                switch (message.getResult()) {
                                    case ERROR:
                                        // Each task error is cast to SignInField, so signIn must
                                        // return only errors of that type; errors of any type
                                        // other than PASSWORD are ignored.
                                        for (InputField inputField : message.getTaskErrors()) {
                                            switch (((SignInField) inputField).getType()) {
                                                case PASSWORD:
                                                    mPasswordEF.setErrorMsg(inputField.getErrorMsg());
                                                    break;
                                                default:
                                            }
                                        }
                                        // The reason, shake and clearing happen only when a code
                                        // came back; with field errors alone the typed password
                                        // stays.
                                        if (!message.getTaskMessage().equals("")) {
                                            // A code that ValidationCode.getEnum does not know
                                            // throws inside this posted task.
                                            switch (ValidationCode.getEnum(message.getTaskMessage())) {
                                                case EMAIL_NOT_CONFIRMED:
                                                    mMessageLb.setText(Strings.getString(mLanguage, "PASSWORDVALIDATION_EMAIL_NOT_CONFIRMED"));
                                                    break;
                                                case INVALID_CREDENTIALS:
                                                    mMessageLb.setText(Strings.getString(mLanguage, "PASSWORDVALIDATION_INVALID_CREDENTIALS"));
                                                    break;
                                                default:
                                            }
                                            // translateX starts at 0, alternates between -10 and
                                            // 10 every 100 ms, and returns to 0 at 1000 ms; at 250
                                            // ms, for example, it lies between 10 and -10 on the
                                            // eased curve, and ending at 0 puts the field back
                                            // where layout placed it.
                                            Timeline tm = new Timeline(
                                                    new KeyFrame(Duration.millis(0), new KeyValue(mPasswordEF.translateXProperty(), 0, WEB_EASE)),
                                                    new KeyFrame(Duration.millis(100), new KeyValue(mPasswordEF.translateXProperty(), -10, WEB_EASE)),
                                                    new KeyFrame(Duration.millis(200), new KeyValue(mPasswordEF.translateXProperty(), 10, WEB_EASE)),
                                                    new KeyFrame(Duration.millis(300), new KeyValue(mPasswordEF.translateXProperty(), -10, WEB_EASE)),
                                                    new KeyFrame(Duration.millis(400), new KeyValue(mPasswordEF.translateXProperty(), 10, WEB_EASE)),
                                                    new KeyFrame(Duration.millis(500), new KeyValue(mPasswordEF.translateXProperty(), -10, WEB_EASE)),
                                                    new KeyFrame(Duration.millis(600), new KeyValue(mPasswordEF.translateXProperty(), 10, WEB_EASE)),
                                                    new KeyFrame(Duration.millis(700), new KeyValue(mPasswordEF.translateXProperty(), -10, WEB_EASE)),
                                                    new KeyFrame(Duration.millis(800), new KeyValue(mPasswordEF.translateXProperty(), 10, WEB_EASE)),
                                                    new KeyFrame(Duration.millis(900), new KeyValue(mPasswordEF.translateXProperty(), -10, WEB_EASE)),
                                                    new KeyFrame(Duration.millis(1000), new KeyValue(mPasswordEF.translateXProperty(), 0, WEB_EASE)));
                                            // One run that starts after a 50 ms delay;
                                            // playFromStart begins at 0 ms even if this timeline
                                            // was already at another point.
                                            tm.setCycleCount(1);
                                            tm.setDelay(Duration.seconds(0.05));
                                            tm.playFromStart();
                                            // Clearing the text also disables the button through
                                            // the binding until the user types again, and focus
                                            // returns to the field for the retry.
                                            mPasswordEF.getField().setText("");
                                            mPasswordEF.getField().requestFocus();
                                        }
                                        break;
                                    case SUCCESS:
                                        // Reports the field's text as it is when the success is
                                        // applied on the FX thread.
                                        onPasswordValidationDone(mPasswordEF.getField().getText());
                                        break;
                                    default:
                                }
                            });
                        }

                        // Only BUSY is handled; any other server status leaves the form unchanged,
                        // progress overlay included.
                        public void onServerServiceEvent(ServerMessage message)
                        {
                            Platform.runLater(() -> {
                                switch (message.getServerStatus()) {
                                    case BUSY:
                                        // Asks whether to keep waiting: a reply with the CENTER
                                        // button does nothing, and any other button aborts the
                                        // connection through the received server message.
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
                                        },
                                                Message.MODE_MESSAGE | Message.MODE_SUB_MESSAGE | Message.MODE_CENTER_BUTTON | Message.MODE_RIGHT_BUTTON | Message.MODE_WARNING_IMG, Strings.getString(mLanguage, "MESSAGE_SERVER_BUSY"),Strings.getString(mLanguage, "SUB_MESSAGE_SERVER_BUSY"), Strings.getString(mLanguage, "MESSAGE_BTN_YES"), Strings.getString(mLanguage, "MESSAGE_BTN_NO")));
                                        break;
                                    default:
                                }
                            });
                        }
                    }
            );
        } catch (Exception e) {
            mProgressSP.setVisible(false);
            // Exceptions thrown while starting the request are wrapped as GENERAL with this
            // class's TAG and handed to ExceptionManager.
            ExceptionManager.add(new ExceptionManager(mLanguage, new HTException(HTException.Type.GENERAL, TAG,  e)));
        }
    }
}
