/*
 * Drives a JavaFX lost-password form built around one email EditField, which initialize adds to
 * mFieldsVB. Clicking send passes the email text to ServerService.lostPassword with a listener,
 * and each callback of that listener moves its work onto the FX thread. Server field errors go to
 * the email field, and a known task code becomes a localized line in mMessageLb. A success shows a
 * confirmation message, and the reply to that message reports the email to the registered
 * listener. Escape or the back button report BACK; the listener is guarded by the controller's
 * monitor, and every notification is posted with Platform.runLater.
 */
package com.ht.utilities.controllers;

import com.ht.serverservice.InputField;
import com.ht.serverservice.ServerMessage;
import com.ht.serverservice.ServerService;
import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.apiv3.inputfields.LostPasswordField;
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
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class LostPasswordController implements Initializable {
    private final static String TAG = LostPasswordController.class.getSimpleName();
    /**
     * Help icon shown beside the title when a tooltip is set; it is loaded from the classpath once
     * per controller instance, scaled to a height of 30 with width 0 so the kept aspect ratio
     * decides the width, and drawn with smoothing off.
     */
    private final Image TOOLTIP_IMG = new Image(getClass().getResourceAsStream("/com/ht/utilities/ressources/images/help_30.png"), 0,30, true, false);
    /**
     * The only action reported through onButtonPressedAction; the Escape key and the back button
     * both raise it.
     */
    public enum LostPasswordAction {
        BACK
    }

    /**
     * Receiver of this form's outcomes; both methods are called on the FX application thread while
     * the controller's monitor is held.
     */
    public interface OnLostPasswordActionListener {
        void onButtonPressedAction(LostPasswordAction lostPasswordAction);
        void onLostPasswordDone(String email);
    }

    /**
     * Maps the task message text of a failed request to the server reasons this form knows.
     */
    private enum ValidationCode {
        SENDING_EMAIL_ERROR, USER_NO_EXIST;
        /**
         * Exact, case-sensitive match on the raw code: any other non-null string throws
         * IllegalArgumentException, and a null code makes the String switch throw
         * NullPointerException.
         */
        public static ValidationCode getEnum(String code) {
            switch (code) {
                case "sendingmail_error":
                    return SENDING_EMAIL_ERROR;
                case "no_exist":
                    return USER_NO_EXIST;
                default:
                    throw  new IllegalArgumentException();
            }
        }
    }

    @FXML
    public AnchorPane LostPasswordAP;
    @FXML
    public AnchorPane DPIAwareAP;
    @FXML
    public Label mTitleLb;
    @FXML
    public Label mSubTitleLb;
    @FXML
    public VBox mFieldsVB;
    @FXML
    public Button mSendBtn;
    @FXML
    public StackPane mBackSP;
    @FXML
    public Button mBackBtn;
    @FXML
    public Label mMessageLb;
    @FXML
    public StackPane mProgressSP;

    /**
     * Email input built in initialize, not injected by FXML; most methods below dereference it, so
     * they need initialize to have run first.
     */
    private EditField mEmailEF;
    private LostPasswordController.OnLostPasswordActionListener mOnLostPasswordActionListener;

    /**
     * Language for server-reason texts and error reports; setLanguage sets it, and it is English
     * once initialize ends.
     */
    private Locale mLanguage;

    /**
     * Synchronized on the controller, so replacing the listener cannot interleave with a posted
     * notification, which locks the same monitor; a null listener stops notifications.
     */
    public synchronized void setOnLostPasswordActionListener(LostPasswordController.OnLostPasswordActionListener listener) {
        mOnLostPasswordActionListener = listener;
    }

    /**
     * Posts the action to the FX thread instead of calling at once, so the listener runs after the
     * current handler returns; if the listener is null when the posted task runs, nothing is
     * reported.
     */
    private void onButtonPressedAction(final LostPasswordAction lostPasswordAction) {
        Platform.runLater(() -> {
            synchronized (LostPasswordController.this) {
                if(mOnLostPasswordActionListener != null) {
                    mOnLostPasswordActionListener.onButtonPressedAction(lostPasswordAction);
                }
            }
        });
    }

    /**
     * Deferred like onButtonPressedAction; the email string passed in is the one the listener
     * receives.
     */
    private void onLostPasswordDone(String email) {
        Platform.runLater(() -> {
            synchronized (LostPasswordController.this) {
                if(mOnLostPasswordActionListener != null) {
                    mOnLostPasswordActionListener.onLostPasswordDone(email);
                }
            }
        });
    }

    @Override
    public void initialize(URL location, ResourceBundle resource) {
        //Email
        mEmailEF = new EditField(EditField.Type.EMAIL);
        // Attached before the handlers, binding and setLanguage below, all of which read the
        // field.
        mFieldsVB.getChildren().addAll(mEmailEF);

        mSendBtn.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent click) {
                // Only input that EditField accepts is ever sent to the server.
                if(!mEmailEF.isValid()) {
                    return;
                }
                // Clears the previous outcome and shows the progress overlay before the request;
                // onEvent hides the overlay again.
                mMessageLb.setText("");
                mProgressSP.setVisible(true);
                mEmailEF.setErrorMsg(null);
                try {
                    // Each callback hands its work to Platform.runLater before touching controls,
                    // since JavaFX nodes may only be changed on the FX thread.
                    ServerService.lostPassword(mEmailEF.getField().getText(), new TaskMessage.TaskMessageListener() {
                                @Override
                                public void onEvent(TaskMessage message) {
                                    Platform.runLater(() -> {
                                        // Hidden before the result switch, so every result,
                                        // including ones with no branch, removes the overlay.
                                        mProgressSP.setVisible(false);
                                        switch (message.getResult()) {
                                            case ERROR:
                                                // Each task error is cast to LostPasswordField, so
                                                // this request must return only errors of that type;
                                                // errors of any type other than EMAIL are ignored.
                                                for (InputField inputField : message.getTaskErrors()) {
                                                    switch (((LostPasswordField) inputField).getType()) {
                                                        case EMAIL:
                                                            mEmailEF.setErrorMsg(inputField.getErrorMsg());
                                                            break;
                                                        default:
                                                    }
                                                }
                                                // An empty code means only field errors were sent;
                                                // any non-empty code must be one that
                                                // ValidationCode.getEnum knows, or it throws inside
                                                // this posted task.
                                                if(!message.getTaskMessage().equals("")) {
                                                    switch (ValidationCode.getEnum(message.getTaskMessage())) {
                                                        case SENDING_EMAIL_ERROR:
                                                            mMessageLb.setText(Strings.getString(mLanguage, "SERVER_ERR_LOSTPASSWORD_SENDING_EMAIL_ERROR"));
                                                            break;
                                                        case USER_NO_EXIST:
                                                            mMessageLb.setText(Strings.getString(mLanguage, "SERVER_ERR_LOSTPASSWORD_USER_UNEXIST"));
                                                            break;
                                                        default:
                                                    }
                                                }
                                                break;
                                            case SUCCESS:
                                                // The confirmation goes through MessageManager, and
                                                // completion is reported only when that message
                                                // answers; the email is read from the field at that
                                                // moment.
                                                MessageManager.addMessage(new Message(new MessageManager.OnMessageListener() {
                                                    @Override
                                                    public void onNewMessageRx(MessageManager.MessageRx messageRx) {
                                                        onLostPasswordDone(mEmailEF.getField().getText());
                                                    }
                                                }, Message.MODE_MESSAGE | Message.MODE_CENTER_BUTTON | Message.MODE_READY_IMG, Strings.getString(mLanguage, "LOSTPASSWORD_CONFIRM"), Strings.getString(mLanguage, "MESSAGE_BTN_OK")));
                                                break;
                                            default:
                                        }
                                    });
                                }

                                // Only BUSY is handled; any other server status leaves the form as
                                // it is, progress overlay included.
                                public void onServerServiceEvent(ServerMessage message)
                                {
                                    Platform.runLater(() -> {
                                        switch (message.getServerStatus()) {
                                            case BUSY:
                                                // Asks whether to keep waiting: a reply with the
                                                // CENTER button does nothing, and any other button
                                                // aborts the connection through the received server
                                                // message.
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
                    // Exceptions thrown while starting the request are wrapped as GENERAL with
                    // this class's TAG and handed to ExceptionManager.
                    ExceptionManager.add(new ExceptionManager(mLanguage, new HTException(HTException.Type.GENERAL, TAG,  e)));
                }
            }
        });

        // This handler sees a key press only while focus is inside the pane, because key events
        // travel from the focused node up through its parents.
        LostPasswordAP.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent ke) {
                switch (ke.getCode()) {
                    case ESCAPE:
                        onButtonPressedAction(LostPasswordAction.BACK);
                        break;
                    default:
                }
            }
        });

        mBackBtn.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent click) {
                onButtonPressedAction(LostPasswordAction.BACK);
            }
        });

        // Keeps send disabled while the email text is empty; binding to textProperty makes
        // computeValue rerun on each edit, so typing one character enables the button and deleting
        // it disables it again.
        BooleanBinding binder = new BooleanBinding() {
            {super.bind(mEmailEF.getField().textProperty());}
            @Override
            protected boolean computeValue() {
                return mEmailEF.getField().getText().isEmpty();
            }
        };
        mSendBtn.disableProperty().bind(binder);

        // English first, then resetFields, so labels and prompts are filled before the form shows;
        // callers can switch language later.
        setLanguage(Locale.ENGLISH);
        resetFields();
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
     * a second enable from adding the same node twice, which JavaFX rejects.
     */
    public void enableBackBtn(boolean enable) {
        if(!enable)
            mBackSP.getChildren().remove(mBackBtn);
        else if(!mBackSP.getChildren().contains(mBackBtn))
            mBackSP.getChildren().add(mBackBtn);
    }

    /**
     * Clears the input, its error and the outcome text, but not the language or the listener;
     * initialize calls this once at its end.
     */
    public void resetFields() {
        mEmailEF.getField().setText("");
        mEmailEF.setErrorMsg(null);
        mMessageLb.setText("");
    }

    /**
     * Stores the locale for later server messages and relabels the title, subtitle, buttons and
     * email prompt; text already shown in mMessageLb keeps its old language.
     */
    public void setLanguage(Locale language) {
        mLanguage = language;
        mTitleLb.setText(Strings.getString(language, "LOSTPASSWORD_TITLE"));
        mSubTitleLb.setText(Strings.getString(language, "LOSTPASSWORD_SUBTITLE"));
        mSendBtn.setText(Strings.getString(language, "LOSTPASSWORD_BTN"));
        mBackBtn.setText(Strings.getString(language, "BACK_BTN"));
        mEmailEF.getField().setPromptText(LostPasswordField.Type.EMAIL.getName(language));
        mEmailEF.setLanguage(language);
    }
}
