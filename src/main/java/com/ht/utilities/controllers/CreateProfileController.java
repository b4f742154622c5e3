/*
 * Backs a JavaFX form that gathers a display name, birthday, gender, disability, lock flag and
 * avatar picture, then sends them with stored admin credentials through
 * ServerService.createProfile. initialize builds the extra controls, wires the keyboard and mouse
 * actions, and ties the save button to a non-empty name. setCredentials must run before each use:
 * it stores the credentials, resets every field and refills both combo boxes. Server callbacks are
 * moved onto the FX thread, where they show errors, handle a busy server, or queue a success
 * message whose reply notifies the listener. Listener dispatch and listener replacement both lock
 * the controller, so they never interleave.
 */
package com.ht.utilities.controllers;

import com.ht.serverservice.ServerMessage;
import com.ht.serverservice.ServerService;
import com.ht.serverservice.apiv2.param.Apiv2Exception;
import com.ht.serverservice.apiv2.param.profiles.Disability;
import com.ht.serverservice.apiv2.param.profiles.Profiles;
import com.ht.serverservice.apiv2.tasks.CreateProfileTask;
import com.ht.serverservice.apiv2.tasks.messages.CreateProfileMessage;
import com.ht.tools.Distribution;
import com.ht.tools.exception.HTException;
import com.ht.utilities.controllers.exception.ExceptionManager;
import com.ht.utilities.controllers.message.Message;
import com.ht.utilities.controllers.message.MessageManager;
import com.ht.utilities.models.strings.Strings;
import com.ht.utilities.view.javafxutils.Avatar;
import com.ht.utilities.view.javafxutils.SwitchButton;
import com.ht.utilities.view.javafxutils.WindowSettingElement;

import java.io.File;
import java.net.URL;
import java.time.LocalDate;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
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
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

public class CreateProfileController implements Initializable
{
    // Debug
    private static final String TAG = CreateProfileController.class.getSimpleName();

    // Main view
    @FXML public AnchorPane CreateProfileAP;

    // DPI Aware
    public AnchorPane DPIAwareAP;
    public Label      mTitleLb;
    public Label      mSubTitleLb;
    public VBox       mFieldsVB;
    public TextField  mDisplayNameTF;
    public Label      mDisplayNameLb;
    public Label      mExplainLb;
    public Label      mBirthdayLb;
    public DatePicker mBirthdayDP;
    public Label      mGenderLb;
    public ComboBox<GenderItem> mGenderCB;
    public Label      mDisabilityLb;
    public ComboBox<DisabilityItem> mDisabilityCB;
    public StackPane  mAvatarSP;
    public Button     mSaveProfileBtn;
    public StackPane  mBackSP;
    public Button     mBackBtn;
    public Label      mMessageLb;
    public StackPane  mProgressSP;

    // Resources
    private final Image LOCK_IMG    = new Image(this.getClass().getResourceAsStream("/com/ht/utilities/ressources/images/lock_30.png"), 0, 30, true, false);

    // Ui
    private Tooltip               mBirthdayExplainTT;
    private Tooltip               mGenderExplainTT;
    private Tooltip               mDisabilityExplainTT;
    /**
     * The selected state is sent as the lock flag, and setCredentials turns it back on for every
     * new form.
     */
    private SwitchButton          mLockSB;
    private WindowSettingElement  mLockWE;
    private Avatar                mAvatar;
    /**
     * Every string lookup and both combo item types read this locale when they build text, so it
     * must be set before any of them runs.
     */
    private Locale                mLanguage;

    // Data
    private String mAdminEmail;
    /**
     * Kept only to authenticate createProfile, and the email is also shown in the success message.
     */
    private String mAdminPassword;

    // Notifications
    public enum CreateProfileAction
    {
        BACK
    }

    public interface OnCreateProfileActionListener
    {
        void onButtonPressedAction(CreateProfileAction buttonPushed);
        void onCreateProfileDone();
    }
    /**
     * Read and written only while holding the controller's monitor, through the setter and the two
     * dispatch methods.
     */
    private OnCreateProfileActionListener mOnCreateProfileActionListener;
    public synchronized void setOnCreateProfileActionListener(OnCreateProfileActionListener listener){ mOnCreateProfileActionListener = listener; }

    /**
     * The listener is looked up when the deferred task runs, not at call time, so a listener set
     * in between is the one notified, even when this is called on the FX thread.
     */
    private void onButtonPressedAction(CreateProfileAction buttonPushed)
    {
        Platform.runLater(() ->
        {
            synchronized(CreateProfileController.this )
            {
                if (mOnCreateProfileActionListener != null) mOnCreateProfileActionListener.onButtonPressedAction(buttonPushed);
            }
        });
    }

    /**
     * Reached only from the reply to the success message, and deferred and locked like
     * onButtonPressedAction.
     */
    private void onCreateProfileDone()
    {
        Platform.runLater(() ->
        {
            synchronized(CreateProfileController.this )
            {
                if (mOnCreateProfileActionListener != null) mOnCreateProfileActionListener.onCreateProfileDone();
            }
        });
    }

    /**
     * Order matters: the tooltips, the lock row and the avatar must exist before the final
     * setLanguage call, because it sets their text and language.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources)
    {
        // UI
        mBirthdayExplainTT = new Tooltip();
        mBirthdayDP.setTooltip(mBirthdayExplainTT);
        mGenderExplainTT = new Tooltip();
        mGenderCB.setTooltip(mGenderExplainTT);
        mDisabilityExplainTT = new Tooltip();
        mDisabilityCB.setTooltip(mDisabilityExplainTT);

        mLockSB = new SwitchButton();
        // Equal min, max and preferred widths pin the switch at 50 so the layout can neither
        // stretch nor shrink it.
        mLockSB.setMinWidth(SWITCHBTN_PREF_WIDTH);
        mLockSB.setMaxWidth(SWITCHBTN_PREF_WIDTH);
        mLockSB.setPrefWidth(SWITCHBTN_PREF_WIDTH);
        mLockWE = new WindowSettingElement(LOCK_IMG, mLockSB, false);
        // The lock row is appended after whatever children mFieldsVB already holds.
        mFieldsVB.getChildren().add(mLockWE);

        mAvatar = new Avatar(Color.WHITE, Avatar.Size.LARGE);
        mAvatarSP.getChildren().add(mAvatar);

        // Actions
        mSaveProfileBtn.setOnMouseClicked(new EventHandler<MouseEvent>()
        {
            @Override
            public void handle(MouseEvent click)
            {
                createProfileAction();
            }
        });
        // Enter submits only while the save button is enabled, which mirrors the click path's rule
        // that the name must be non-empty.
        mDisplayNameTF.setOnKeyPressed(new EventHandler<KeyEvent>()
        {
            @Override
            public void handle(KeyEvent ke)
            {
                if (ke.getCode().equals(KeyCode.ENTER))
                {
                    if (!mSaveProfileBtn.isDisable()) createProfileAction();
                }
            }
        });

        // Escape reaching the root pane from any focused child requests BACK, and every other key
        // is ignored.
        CreateProfileAP.setOnKeyPressed(new EventHandler<KeyEvent>()
        {
            @Override
            public void handle(KeyEvent ke)
            {
                switch(ke.getCode())
                {
                    case ESCAPE: onButtonPressedAction(CreateProfileAction.BACK);
                        break;
                    default:
                }
            }
        });

        mBackBtn.setOnMouseClicked(new EventHandler<MouseEvent>()
        {
            @Override
            public void handle(MouseEvent click)
            {
                onButtonPressedAction(CreateProfileAction.BACK);
            }
        });

        // Show the display name label only when a name is typed
        BooleanBinding displayNameBinder = new BooleanBinding()
        {
            { super.bind(mDisplayNameTF.textProperty()); }

            // Recomputed on each text change, so the caption appears as soon as one character is
            // typed.
            protected boolean computeValue()
            {
                return !mDisplayNameTF.getText().equals("");
            }
        };
        mDisplayNameLb.visibleProperty().bind(displayNameBinder);

        BooleanBinding binder = new BooleanBinding()
        {
            { super.bind(mDisplayNameTF.textProperty()); }

            protected boolean computeValue()
            {
                return mDisplayNameTF.getText().isEmpty();
            };
        };
        // Only a truly empty name disables saving, so a name of a single space enables it.
        mSaveProfileBtn.disableProperty().bind(binder);

        // Runs last because setLanguage writes to the tooltips, the lock row and the avatar
        // created above.
        setLanguage(Locale.ENGLISH);
    }

    public void freeRessources()
    {

    }

    @Override
    protected void finalize()
    {}

    final private int SWITCHBTN_PREF_WIDTH = 50;
    final private Image TOOLTIP_IMG = new Image(this.getClass().getResourceAsStream("/com/ht/utilities/ressources/images/help_30.png"), 0, 30, true, false);
    /**
     * A null argument removes only the help icon and leaves the label's tooltip property as it
     * was.
     */
    public void setToolTip(Tooltip toolTip)
    {
        if (toolTip == null)
        {
            mTitleLb.setGraphic(null);
        }
        else
        {
            mTitleLb.setGraphic(new ImageView(TOOLTIP_IMG));
            mTitleLb.setTooltip(toolTip);
        }
    }

    /**
     * The contains check keeps the same node from being added twice, which a JavaFX children list
     * rejects. A re-added button goes to the end of the stack, on top.
     */
    public void enableBackBtn(boolean value)
    {
        if (!value)
        {
            mBackSP.getChildren().remove(mBackBtn);
        }
        else
        {
            if (!mBackSP.getChildren().contains(mBackBtn)) mBackSP.getChildren().add(mBackBtn);
        }
    }

    /**
     * Resets the whole form so the controller can be reused for each new profile. Each combo box
     * starts with a null item that acts as "no choice", and createProfileAction sends null for it.
     * If reading the disabilities fails, the gender list is already full, the disability list may
     * be only partly filled, and the error code picks the message shown.
     */
    public void setCredentials(String adminEmail, String adminPassword)
    {
        mAdminEmail = adminEmail;
        mAdminPassword = adminPassword;

        mDisplayNameTF.setText("");
        mBirthdayDP.setValue(null);
        mGenderCB.getItems().clear();
        mDisabilityCB.getItems().clear();
        mLockSB.setSelected(true);
        mAvatar.setPicture(null);
        mMessageLb.setText("");

        // Set gender & disability
        try
        {
            mGenderCB.getItems().add(null);
            for(CreateProfileTask.Gender gender : CreateProfileTask.Gender.values()) mGenderCB.getItems().add(new GenderItem(gender));

            mDisabilityCB.getItems().add(null);
            for(Disability disability : Profiles.readFromFile(Distribution.PRODUCTNAME.getPublicPath()).getDisabilityLst()) mDisabilityCB.getItems().add(new DisabilityItem(disability));
        }
        catch (Apiv2Exception e)
        {
            // Codes 100, 101 and 102 each select their own localized text, and any other code
            // falls back to the generic server error text.
            switch(e.ExceptionType.getCode())
            {
                case 100:
                    mMessageLb.setText(Strings.getString(mLanguage, "CREATEPROFILE_ERR_CLONED"));
                    break;
                case 101:
                    mMessageLb.setText(Strings.getString(mLanguage, "CREATEPROFILE_ERR_IO"));
                    break;
                case 102:
                    mMessageLb.setText(Strings.getString(mLanguage, "CREATEPROFILE_ERR_OUTOFSYNC"));
                    break;
                default:
                    mMessageLb.setText(Strings.getString(mLanguage, "FORM_SERVER_ERR"));
                    break;
            }
        }
    }

    /**
     * Only static texts are rewritten here, so a message already in mMessageLb keeps its old
     * language. Combo item labels take the new locale when they are next rendered.
     */
    public void setLanguage(Locale language)
    {
        mAvatar.setLanguage(language);
        mLanguage = language;
        mSubTitleLb.setText(Strings.getString(language, "CREATEPROFILE_SUBTITLE"));
        mDisplayNameTF.setPromptText(Strings.getString(language, "CREATEPROFILE_DISPLAYNAME"));
        mDisplayNameLb.setText(Strings.getString(language, "CREATEPROFILE_DISPLAYNAME_NOTIFICATION"));
        mExplainLb.setText(Strings.getString(language, "CREATEPROFILE_EXPLAIN"));
        mBirthdayLb.setText(Strings.getString(language, "CREATEPROFILE_BIRTHDAY"));
        mBirthdayExplainTT.setText(Strings.getString(language, "CREATEPROFILE_BIRTHDAY_EXPLAIN"));
        mGenderLb.setText(Strings.getString(language, "CREATEPROFILE_GENDER"));
        mGenderExplainTT.setText(Strings.getString(language, "CREATEPROFILE_GENDER_EXPLAIN"));
        mDisabilityLb.setText(Strings.getString(language, "CREATEPROFILE_DISABILITY"));
        mDisabilityExplainTT.setText(Strings.getString(language, "CREATEPROFILE_DISABILITY_EXPLAIN"));
        mLockWE.setTitle(Strings.getString(language, "CREATEPROFILE_LOCK"));
        mSaveProfileBtn.setText(Strings.getString(language, "CREATEPROFILE_BTN"));
        mTitleLb.setText(Strings.getString(language, "CREATEPROFILE_TITLE"));
        mBackBtn.setText(Strings.getString(language, "BACK_BTN"));
    }

    public void setOwnerStage(Stage ownerStage)
    {
        // Hands the owner stage to the avatar and enables editing at the same time.
        mAvatar.setEditable(ownerStage, true);
    }

    /**
     * No selection and the null item both send null for gender and disability, and the birthday
     * may also be null. An exception thrown while starting the request goes to ExceptionManager,
     * and the server's answer arrives later through the listener below.
     */
    private void createProfileAction()
    {
        try
        {
            mMessageLb.setText("");
            mProgressSP.setVisible(true);
            // Captured once so the callback deletes the same file that was uploaded, even if the
            // avatar changes meanwhile.
            File picture = mAvatar.getPicture();

            ServerService.createProfile(
                    mAdminEmail,
                    mAdminPassword,
                    mDisabilityCB.getSelectionModel().getSelectedItem() != null ? mDisabilityCB.getSelectionModel().getSelectedItem().getName() : null,
                    mDisplayNameTF.getText(),
                    mBirthdayDP.getValue(),
                    mGenderCB.getSelectionModel().getSelectedItem() != null ? mGenderCB.getSelectionModel().getSelectedItem().getGender() : null,
                    mLockSB.isSelected(),
                    picture,
                    new CreateProfileTask.CreateProfileMessageListener()
            {
                @Override
                public void onCreateProfileEvent(CreateProfileMessage message)
                {
                    Platform.runLater(() ->
                    {
                        // The picture file is deleted once any result arrives, success or error,
                        // and the spinner is hidden.
                        if (picture != null) picture.delete();
                        mProgressSP.setVisible(false);

                        // ERROR picks a message from the error code, SUCCESS queues a
                        // confirmation, and any other result is ignored.
                        switch(message.getResult())
                        {
                            case ERROR:
                                switch(message.getErrorCode())
                                {
                                    case USER_UNEXIST:
                                        mMessageLb.setText(Strings.getString(mLanguage, "SERVER_ERR_CREATEPROFILEMESSAGE_USER_UNEXIST"));
                                        break;
                                    case USER_INVALID_PASSWORD:
                                        mMessageLb.setText(Strings.getString(mLanguage, "SERVER_ERR_CREATEPROFILEMESSAGE_USER_INVALID_PASSWORD"));
                                        break;
                                    case MISSING_PARAMETERS:
                                        mMessageLb.setText(Strings.getString(mLanguage, "SERVER_ERR_CREATEPROFILEMESSAGE_MISSING_PARAMETERS"));
                                        break;
                                    case DISPLAY_NAME_NIP_ERROR:
                                        mMessageLb.setText(Strings.getString(mLanguage, "SERVER_ERR_CREATEPROFILEMESSAGE_DISPLAY_NAME_NIP_ERROR"));
                                        break;
                                    case INVALID_IDENTIFIER:
                                        mMessageLb.setText(Strings.getString(mLanguage, "SERVER_ERR_CREATEPROFILEMESSAGE_INVALID_IDENTIFIER"));
                                        break;
                                    case PICTURE_EXTENSION:
                                        mMessageLb.setText(Strings.getString(mLanguage, "SERVER_ERR_CREATEPROFILEMESSAGE_PICTURE_EXTENSION"));
                                        break;
                                    case FILE_EXTENSION:
                                        mMessageLb.setText(Strings.getString(mLanguage, "SERVER_ERR_CREATEPROFILEMESSAGE_FILE_EXTENSION"));
                                        break;
                                    case AVATAR_SIZE:
                                        mMessageLb.setText(Strings.getString(mLanguage, "SERVER_ERR_CREATEPROFILEMESSAGE_AVATAR_SIZE"));
                                        break;
                                    case UNDEFINED:
                                        mMessageLb.setText(Strings.getString(mLanguage, "SERVER_ERR_CREATEPROFILEMESSAGE_UNDEFINED"));
                                        break;
                                    default:
                                        mMessageLb.setText(Strings.getString(mLanguage, "FORM_SERVER_ERR"));
                                        break;
                                }
                                break;
                            case SUCCESS:
                                // Any reply to this message calls onCreateProfileDone. The form
                                // keeps its values until the next setCredentials.
                                MessageManager.addMessage(new Message(new MessageManager.OnMessageListener()
                                {
                                    @Override
                                    public void onNewMessageRx(MessageManager.MessageRx messageRx)
                                    {
                                        onCreateProfileDone();
                                    }
                                }, Message.MODE_MESSAGE | Message.MODE_SUB_MESSAGE | Message.MODE_CENTER_BUTTON | Message.MODE_READY_IMG, Strings.getString(mLanguage, "CREATEPROFILE_SUCCESS"), mAdminEmail, Strings.getString(mLanguage, "MESSAGE_BTN_OK")));
                                break;
                            default:
                        }
                    });
                }

                @Override
                public void onServerServiceEvent(ServerMessage message)
                {
                    Platform.runLater(() ->
                    {
                        // Only BUSY is handled: a reply with the CENTER button leaves the
                        // connection alone, and any other button calls abordConnection on it.
                        switch (message.getServerStatus())
                        {
                            case BUSY:
                                MessageManager.addMessage(new Message(new MessageManager.OnMessageListener()
                                {
                                    @Override
                                    public void onNewMessageRx(MessageManager.MessageRx messageRx)
                                    {
                                        switch (messageRx.MessageButton)
                                        {
                                            case CENTER:
                                                break;
                                            default:
                                                message.abordConnection();
                                                break;
                                        }
                                    }
                                }, Message.MODE_MESSAGE | Message.MODE_SUB_MESSAGE | Message.MODE_CENTER_BUTTON | Message.MODE_RIGHT_BUTTON | Message.MODE_WARNING_IMG, Strings.getString(mLanguage, "MESSAGE_SERVER_BUSY"), Strings.getString(mLanguage, "SUB_MESSAGE_SERVER_BUSY"), Strings.getString(mLanguage, "MESSAGE_BTN_YES"), Strings.getString(mLanguage, "MESSAGE_BTN_NO")));
                                break;
                            default:
                                break;
                        }
                    });
                }
            });
        }
        catch (Exception e)
        {
            mProgressSP.setVisible(false);
            // Wrapped as a GENERAL HTException tagged with this class's simple name.
            ExceptionManager.add(new ExceptionManager(mLanguage, new HTException(HTException.Type.GENERAL, TAG, e)));
        }
    }

    /**
     * Wraps a gender so the combo box shows its name in the current mLanguage. It is an inner
     * class so it can read that field.
     */
    private class GenderItem
    {
        private CreateProfileTask.Gender mGender;
        public GenderItem(CreateProfileTask.Gender gender) { mGender = gender; }
        @Override
        public String toString() { return mGender.getName(mLanguage); }
        public CreateProfileTask.Gender getGender() { return mGender; }
    }

    private class DisabilityItem
    {
        private Disability mDisability;
        public DisabilityItem(Disability disability) { mDisability = disability; }
        @Override
        public String toString() { return mLanguage.equals(Locale.FRENCH) ? mDisability.getDescriptionFr() : mDisability.getDescriptionEn(); }
        /**
         * This name, not the description shown, is what createProfileAction sends to the server.
         */
        public String getName() { return mDisability.getName(); }
    }
}
