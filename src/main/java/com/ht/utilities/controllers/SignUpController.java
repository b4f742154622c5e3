/*
 * Runs a JavaFX sign-up form. It puts five EditField inputs into FXML anchor panes and loads
 * professions from ServerService into a combo box. The sign-up button stays disabled until every
 * field has text and a profession is chosen. On submit it sends the form through
 * ServerService.signUp and maps the reply's per-field errors and task message codes back onto the
 * form. Server callbacks are moved onto the FX thread with Platform.runLater, and outward events
 * go to one OnSignUpActionListener. initialize must run before setLanguage, resetFields or
 * signUpAction, because it creates the EditFields they use.
 */
package com.ht.utilities.controllers;

import com.ht.serverservice.DTOObject;
import com.ht.serverservice.InputField;
import com.ht.serverservice.ServerMessage;
import com.ht.serverservice.ServerService;
import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.apiv3.inputfields.SignUpField;
import com.ht.serverservice.apiv4.dtoobjects.ProfessionDTO;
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
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;

public class SignUpController implements Initializable {
    /**
     * Source tag passed to every HTException this controller builds, so logged errors can be
     * traced to this class.
     */
    private static final String TAG = SignUpController.class.getSimpleName();

    // images
    private final Image TOOLTIP_IMG = new Image(this.getClass().getResourceAsStream("/com/ht/utilities/ressources/images/help_30.png"), 0.0, 30, true, false);

    // root content
    @FXML
    public AnchorPane SignUpAP;
    public AnchorPane DPIAwareAP;

    // fields
    public Label mTitleLb;                  // title
    public Label mSubTitleLb;               // subtitle
    public AnchorPane mFieldFirstNameAP;    // firstname field
    public AnchorPane mFieldLastNameAP;     // lastname field
    /**
     * Holds ProfessionItem wrappers, whose toString gives the text shown in the list.
     */
    public ComboBox<ProfessionItem> mProfessionCB;
    public AnchorPane mFieldEmailAP;        // email field
    /**
     * Visible only while the profession request is pending; the profession callback hides it
     * before handling the result.
     */
    public ProgressIndicator mProgressProfession;
    public AnchorPane mFieldPasswordAP;     // password field
    public AnchorPane mFieldPasswordConfirmAP;  // password confirmation field
    public Button mSignUpBtn;               // signup button
    public StackPane mBackSP;                   // back button stackpane
    public Button mBackBtn;                 // back button
    public Label mMessageLb;                // message label

    /**
     * Overlay shown while a signUp request is in flight and hidden when its result arrives,
     * whatever the outcome.
     */
    public StackPane mProgressSP;           // progress stack pane

    // members
    private EditField mFirstNameEF;
    private EditField mLastNameEF;
    private EditField mEmailEF;
    private EditField mPasswordEF;
    private EditField mPasswordConfirmEF;
    /**
     * Locale used by every string lookup and by ProfessionItem.toString; it is null until
     * initialize calls setLanguage(Locale.ENGLISH).
     */
    private Locale mLanguage;

    /**
     * Turns the server's task message strings into the three form-level errors shown in
     * mMessageLb.
     */
    private enum ValidationCode {
        ALREADY_EXIST,
        SENDING_MAIL_ERROR,
        USER_SAVE_FAILED;

        /**
         * Any string other than the three listed throws IllegalArgumentException, and a null value
         * makes the string switch throw NullPointerException.
         */
        public static ValidationCode getEnum(String value) {
            switch (value) {
                case "already_exists":
                    return ALREADY_EXIST;
                case "sendingmail_error":
                    return SENDING_MAIL_ERROR;
                case "user_save_failed":
                    return USER_SAVE_FAILED;
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    public enum SignUpAction {
        BACK
    }

    /**
     * The single receiver of this form's outward events, invoked on the FX thread through the two
     * dispatch methods below.
     */
    public interface OnSignUpActionListener {
        void onButtonPressedAction(SignUpAction signUpAction);

        void onSignUpDone(String email);
    }

    // members
    private OnSignUpActionListener mOnSignUpActionListener;

    /**
     * Synchronized on the controller, like the dispatch blocks, so swapping the listener cannot
     * overlap a delivery in progress.
     */
    public synchronized void setOnSignUpActionListener(OnSignUpActionListener l) {
        mOnSignUpActionListener = l;
    }

    /**
     * Posts the delivery to the FX thread and reads the listener only when it runs; with no
     * listener set, the event is dropped.
     */
    private void onButtonPressedAction(SignUpAction signUpAction) {
        Platform.runLater(()-> {
            synchronized (this) {
                if (mOnSignUpActionListener != null)
                    mOnSignUpActionListener.onButtonPressedAction(signUpAction);
            }
        });
    }

    /**
     * Same dispatch as onButtonPressedAction; the email comes from the field text at the moment
     * the success dialog is answered.
     */
    private void onSignUpDone(String email) {
        Platform.runLater(()-> {
            synchronized (this) {
                if (mOnSignUpActionListener != null)
                    mOnSignUpActionListener.onSignUpDone(email);
            }
        });
    }

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Setup field type
        mFirstNameEF = new EditField(EditField.Type.TEXT);
        mLastNameEF = new EditField(EditField.Type.TEXT);
        mEmailEF = new EditField(EditField.Type.EMAIL);
        mPasswordEF = new EditField(EditField.Type.PASSWORD);
        mPasswordConfirmEF = new EditField(EditField.Type.PASSWORD);

        // Zero anchors on all four sides make each EditField stretch to fill its host pane.
        AnchorPane.setBottomAnchor(mFirstNameEF, 0.0);
        AnchorPane.setTopAnchor(mFirstNameEF, 0.0);
        AnchorPane.setLeftAnchor(mFirstNameEF, 0.0);
        AnchorPane.setRightAnchor(mFirstNameEF, 0.0);
        AnchorPane.setBottomAnchor(mLastNameEF, 0.0);
        AnchorPane.setTopAnchor(mLastNameEF, 0.0);
        AnchorPane.setLeftAnchor(mLastNameEF, 0.0);
        AnchorPane.setRightAnchor(mLastNameEF, 0.0);
        AnchorPane.setBottomAnchor(mEmailEF, 0.0);
        AnchorPane.setTopAnchor(mEmailEF, 0.0);
        AnchorPane.setLeftAnchor(mEmailEF, 0.0);
        AnchorPane.setRightAnchor(mEmailEF, 0.0);
        AnchorPane.setBottomAnchor(mPasswordEF, 0.0);
        AnchorPane.setTopAnchor(mPasswordEF, 0.0);
        AnchorPane.setLeftAnchor(mPasswordEF, 0.0);
        AnchorPane.setRightAnchor(mPasswordEF, 0.0);
        AnchorPane.setBottomAnchor(mPasswordConfirmEF, 0.0);
        AnchorPane.setTopAnchor(mPasswordConfirmEF, 0.0);
        AnchorPane.setLeftAnchor(mPasswordConfirmEF, 0.0);
        AnchorPane.setRightAnchor(mPasswordConfirmEF, 0.0);

        mFieldFirstNameAP.getChildren().addAll(mFirstNameEF);
        mFieldLastNameAP.getChildren().addAll(mLastNameEF);
        mFieldEmailAP.getChildren().addAll(mEmailEF);
        mFieldPasswordAP.getChildren().addAll(mPasswordEF);
        mFieldPasswordConfirmAP.getChildren().addAll(mPasswordConfirmEF);

        // Clears old items and shows the spinner before the asynchronous request, so the list
        // never mixes old and new entries.
        try {
            mProfessionCB.getItems().clear();
            mProgressProfession.setVisible(true);
            // The request uses the system default locale, while the callback bodies read mLanguage
            // only when they run on the FX thread.
            ServerService.getProfessions(Locale.getDefault(), new TaskMessage.TaskMessageListener() {
                @Override
                public void onEvent(TaskMessage message) {
                    Platform.runLater(() -> {
                        mProgressProfession.setVisible(false);
                        switch (message.getResult()) {
                            case SUCCESS:
                                // Each result is cast to ProfessionDTO; if the list is empty,
                                // selectFirst selects nothing, so the button stays disabled.
                                for (DTOObject obj : message.getTaskResults()) {
                                    mProfessionCB.getItems().add(new ProfessionItem((ProfessionDTO) obj));
                                }
                                mProfessionCB.getSelectionModel().selectFirst();
                                break;
                            default:
                                // Any result other than SUCCESS leaves the list empty and shows
                                // the failure text.
                                mMessageLb.setText(Strings.getString(mLanguage, "SIGNUP_GET_PROFESSIONS_FAILED"));
                                break;
                        }
                    });
                }

                @Override
                public void onServerServiceEvent(ServerMessage message) {
                    Platform.runLater(()->{
                        // Only the BUSY status is handled; other statuses are ignored here.
                        switch (message.getServerStatus()) {
                            case BUSY:
                                // A CENTER press leaves the connection waiting; any other button
                                // in the busy prompt calls abordConnection on that server message.
                                MessageManager.addMessage(new Message(new MessageManager.OnMessageListener() {
                                    @Override
                                    public void onNewMessageRx(MessageManager.MessageRx messageRx) {
                                        switch (messageRx.MessageButton) {
                                            case CENTER:
                                                break;
                                            default:
                                                message.abordConnection();
                                                break;
                                        }
                                    }
                                }, Message.MODE_MESSAGE | Message.MODE_SUB_MESSAGE | Message.MODE_CENTER_BUTTON | Message.MODE_RIGHT_BUTTON | Message.MODE_WARNING_IMG,
                                        Strings.getString(mLanguage, "MESSAGE_SERVER_BUSY"),
                                        Strings.getString(mLanguage, "SUB_MESSAGE_SERVER_BUSY"),
                                        Strings.getString(mLanguage, "MESSAGE_BTN_YES"),
                                        Strings.getString(mLanguage, "MESSAGE_BTN_NO")));
                                break;
                        }
                    });
                }
            });
        } catch (Exception e) {
            mProgressProfession.setVisible(false);
            // Only exceptions thrown while the request starts are caught here; failures reported
            // later come through onEvent.
            ExceptionManager.add(new ExceptionManager(mLanguage, new HTException(HTException.Type.GENERAL, TAG, e)));
        }

        // clic on signup button
        mSignUpBtn.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent click) {
                signUpAction();
            }
        });

        // enter pressed
        mPasswordConfirmEF.getField().setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent ke) {
                if (ke.getCode().equals(KeyCode.ENTER) && !mSignUpBtn.isDisable()) {
                    signUpAction();
                }
            }
        });

        // get key pressed event
        SignUpAP.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent ke) {
                switch (ke.getCode()) {
                    case ESCAPE:
                        onButtonPressedAction(SignUpAction.BACK);
                        break;
                    default:
                        break;
                }
            }
        });

        // clic on back button
        mBackBtn.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent click) {
                onButtonPressedAction(SignUpAction.BACK);
            }
        });

        // update the value of the button disable object when any field or the profession selection changes
        BooleanBinding binder = new BooleanBinding() {
            {
                // The selected index is watched so that loading professions or changing the choice
                // triggers a recompute, not only text edits.
                super.bind(mEmailEF.getField().textProperty(),
                        mPasswordEF.getField().textProperty(),
                        mPasswordConfirmEF.getField().textProperty(),
                        mFirstNameEF.getField().textProperty(),
                        mLastNameEF.getField().textProperty(),
                        mProfessionCB.getSelectionModel().selectedIndexProperty());
            }

            @Override
            protected boolean computeValue() {
                return mEmailEF.getField().getText().isEmpty()
                        || mPasswordEF.getField().getText().isEmpty()
                        || mPasswordConfirmEF.getField().getText().isEmpty()
                        || mFirstNameEF.getField().getText().isEmpty()
                        || mLastNameEF.getField().getText().isEmpty()
                        || mProfessionCB.getSelectionModel().getSelectedItem() == null;
            }
        };

        // Bound, so calls to setDisable on the button elsewhere would throw; its state follows the
        // binding alone.
        mSignUpBtn.disableProperty().bind(binder);

        // Sets English labels before clearing, so mLanguage is set before any callback or later
        // call reads it.
        setLanguage(Locale.ENGLISH);
        resetFields();
    }

    public void freeRessources() {

    }

    @Override
    protected void finalize() {

    }

    /**
     * A non-null tooltip shows the help icon next to the title and attaches the tooltip; null only
     * clears the icon graphic.
     */
    public void setToolTip(Tooltip toolTip) {
        if (toolTip == null) {
            mTitleLb.setGraphic(null);
        }
        else {
            mTitleLb.setGraphic(new ImageView(TOOLTIP_IMG));
            mTitleLb.setTooltip(toolTip);
        }
    }

    /**
     * The contains check is needed because JavaFX throws on adding a node that is already a child
     * of the pane.
     */
    public void enableBackBtn(boolean value) {
        if (!value) {
            mBackSP.getChildren().remove(mBackBtn);
        }
        else if (!mBackSP.getChildren().contains(mBackBtn)) {
            mBackSP.getChildren().add(mBackBtn);
        }
    }

    /**
     * Emptying the texts also flips the disable binding back to true; the profession selection is
     * left as it is.
     */
    public void resetFields() {
        mFirstNameEF.getField().setText("");
        mLastNameEF.getField().setText("");
        mEmailEF.getField().setText("");
        mPasswordEF.getField().setText("");
        mPasswordConfirmEF.getField().setText("");
        mFirstNameEF.setErrorMsg(null);
        mLastNameEF.setErrorMsg(null);
        mEmailEF.setErrorMsg(null);
        mPasswordEF.setErrorMsg(null);
        mPasswordConfirmEF.setErrorMsg(null);
        mMessageLb.setText("");
    }

    /**
     * Applies the locale to labels, prompts and each EditField; profession names use it at their
     * next toString call.
     */
    public void setLanguage(Locale language) {
        mLanguage = language;
        mTitleLb.setText(Strings.getString(language, "SIGNUP_TITLE"));
        mSubTitleLb.setText(Strings.getString(language, "SIGNUP_SUBTITLE"));
        mSignUpBtn.setText(Strings.getString(language, "SIGNUP_BTN"));
        mBackBtn.setText(Strings.getString(language, "BACK_BTN"));

        mFirstNameEF.getField().setPromptText(SignUpField.Type.FIRSTNAME.getName(language));
        mLastNameEF.getField().setPromptText(SignUpField.Type.LASTNAME.getName(language));
        mEmailEF.getField().setPromptText(SignUpField.Type.EMAIL.getName(language));
        mPasswordEF.getField().setPromptText(SignUpField.Type.PASSWORD.getName(language));
        mPasswordConfirmEF.getField().setPromptText(SignUpField.Type.PASSWORDCOFIRM.getName(language));

        mFirstNameEF.setLanguage(language);
        mLastNameEF.setLanguage(language);
        mEmailEF.setLanguage(language);
        mPasswordEF.setLanguage(language);
        mPasswordConfirmEF.setLanguage(language);
    }

    /**
     * Nothing happens unless every EditField passes its own isValid check and a profession is
     * selected; no message is shown when a check fails.
     */
    private void signUpAction() {
        if (mFirstNameEF.isValid() && mLastNameEF.isValid() && mEmailEF.isValid() && mPasswordEF.isValid()
                && mPasswordConfirmEF.isValid() && mProfessionCB.getSelectionModel().getSelectedItem() != null) {
            try {
                mMessageLb.setText("");
                mProgressSP.setVisible(true);

                // Clears errors from a previous attempt so only the ones in the new reply are
                // shown.
                mFirstNameEF.setErrorMsg(null);
                mLastNameEF.setErrorMsg(null);
                mEmailEF.setErrorMsg(null);
                mPasswordEF.setErrorMsg(null);
                mPasswordConfirmEF.setErrorMsg(null);

                // Argument order is email, password, confirmation, profession id as a string,
                // first name, last name, then locale; the server checks the confirmation itself.
                ServerService.signUp(mEmailEF.getField().getText(), mPasswordEF.getField().getText(), mPasswordConfirmEF.getField().getText(),
                        mProfessionCB.getSelectionModel().getSelectedItem().getId(), mFirstNameEF.getField().getText(),
                        mLastNameEF.getField().getText(), mLanguage, new TaskMessage.TaskMessageListener() {
                    @Override
                    public void onEvent(TaskMessage message) {
                        Platform.runLater(()->{
                            // The overlay is hidden first so it clears on every result type.
                            mProgressSP.setVisible(false);
                            switch (message.getResult()) {
                                case SUCCESS:
                                    // On success a confirmation dialog is queued; pressing any of
                                    // its buttons reports onSignUpDone with the email.
                                    MessageManager.addMessage(new Message(new MessageManager.OnMessageListener() {
                                        @Override
                                        public void onNewMessageRx(MessageManager.MessageRx messageRx) {
                                            onSignUpDone(mEmailEF.getField().getText());
                                        }
                                    }, Message.MODE_MESSAGE | Message.MODE_CENTER_BUTTON | Message.MODE_READY_IMG, Strings.getString(mLanguage, "SIGNUP_CONFIRM"),
                                            Strings.getString(mLanguage, "MESSAGE_BTN_OK")));
                                    break;
                                case ERROR:
                                    // Each error is cast to SignUpField and its text is shown
                                    // under the matching input; types with no matching case are
                                    // skipped.
                                    for (InputField inputField : message.getTaskErrors()) {
                                        switch (((SignUpField)inputField).getType()) {
                                            case FIRSTNAME:
                                                mFirstNameEF.setErrorMsg(inputField.getErrorMsg());
                                                break;
                                            case LASTNAME:
                                                mLastNameEF.setErrorMsg(inputField.getErrorMsg());
                                                break;
                                            case EMAIL:
                                                mEmailEF.setErrorMsg(inputField.getErrorMsg());
                                                break;
                                            case PASSWORD:
                                                mPasswordEF.setErrorMsg(inputField.getErrorMsg());
                                                break;
                                            case PASSWORDCOFIRM:
                                                mPasswordConfirmEF.setErrorMsg(inputField.getErrorMsg());
                                                break;
                                            default:
                                                break;
                                        }
                                    }

                                    // An empty task message means only field errors were sent; any
                                    // other value goes through getEnum to pick the form-level
                                    // message.
                                    if (!message.getTaskMessage().equals("")) {
                                        switch (ValidationCode.getEnum(message.getTaskMessage())) {
                                            case ALREADY_EXIST:
                                                mMessageLb.setText(Strings.getString(mLanguage, "SIGNUP_ALREADY_EXIST"));
                                                break;
                                            case SENDING_MAIL_ERROR:
                                                mMessageLb.setText(Strings.getString(mLanguage, "SIGNUP_SENDING_MAIL_ERROR"));
                                                break;
                                            case USER_SAVE_FAILED:
                                                mMessageLb.setText(Strings.getString(mLanguage, "SIGNUP_USER_SAVE_FAILED"));
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    // Results other than SUCCESS and ERROR only hide the overlay.
                                    break;
                            }
                        });
                    }

                    @Override
                    public void onServerServiceEvent(ServerMessage message) {
                        Platform.runLater(()->{
                            switch (message.getServerStatus()) {
                                case BUSY:
                                    MessageManager.addMessage(new Message(new MessageManager.OnMessageListener() {
                                        @Override
                                        public void onNewMessageRx(MessageManager.MessageRx messageRx) {
                                            switch (messageRx.MessageButton) {
                                                case CENTER:
                                                    break;
                                                default:
                                                    message.abordConnection();
                                                    break;
                                            }
                                        }
                                    }, Message.MODE_MESSAGE | Message.MODE_SUB_MESSAGE | Message.MODE_CENTER_BUTTON | Message.MODE_RIGHT_BUTTON | Message.MODE_WARNING_IMG,
                                            Strings.getString(mLanguage, "MESSAGE_SERVER_BUSY"),
                                            Strings.getString(mLanguage, "SUB_MESSAGE_SERVER_BUSY"),
                                            Strings.getString(mLanguage, "MESSAGE_BTN_YES"),
                                            Strings.getString(mLanguage, "MESSAGE_BTN_NO")));
                                    break;
                            }
                        });
                    }
                });
            }
            catch (Exception e) {
                mProgressSP.setVisible(false);
                // Exceptions raised while the request is being built or started are reported as
                // GENERAL errors with this class's tag.
                ExceptionManager.add(new ExceptionManager(mLanguage, new HTException(HTException.Type.GENERAL, TAG, e)));
            }
        }
    }

    /**
     * A non-static inner class, so toString reads the controller's current mLanguage and the combo
     * box text can follow setLanguage.
     */
    private class ProfessionItem {
        private ProfessionDTO mProfessionDTO;

        public ProfessionItem(ProfessionDTO professionDTO) {
            mProfessionDTO = professionDTO;
        }

        @Override
        public String toString() {
            return mProfessionDTO.getDescription(mLanguage);
        }

        public String getId() {
            // Turns the DTO id into the String form that ServerService.signUp takes as the
            // profession argument.
            return String.valueOf(mProfessionDTO.getId());
        }
    }
}
