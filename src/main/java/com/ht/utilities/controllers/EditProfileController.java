/*
 * Drives a JavaFX form for editing an existing profile: it fills the controls from a Profile,
 * keeps the save button disabled until some field differs from the saved values, and sends the
 * edited values to the server through ServerService.modifyProfile. The FXML loader calls
 * initialize first, which builds the tooltips, the lock switch and the avatar, installs the key
 * and click handlers and the bindings, then applies English labels. Callers then use setProfile to
 * load a profile and the admin password, and setOwnerStage to make the avatar editable. Server
 * callbacks and listener notifications are posted to the FX thread with Platform.runLater.
 * mProfile, mAdminPassword and mLanguage are shared by the bindings, the request code and the
 * combo box item classes.
 */
package com.ht.utilities.controllers;

import com.ht.serverservice.ServerMessage;
import com.ht.serverservice.ServerService;
import com.ht.serverservice.apiv2.param.Apiv2Exception;
import com.ht.serverservice.apiv2.param.profiles.Disability;
import com.ht.serverservice.apiv2.param.profiles.Profile;
import com.ht.serverservice.apiv2.param.profiles.Profiles;
import com.ht.serverservice.apiv2.tasks.ModifyProfileTask;
import com.ht.serverservice.apiv2.tasks.messages.ModifyProfileMessage;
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
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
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

/**
 * FXML Controller class
 */
public class EditProfileController implements Initializable {

    /**
     * Passed as the source of the HTException built in both error paths (the disability list load
     * and the modify request).
     */
    private final static String TAG = EditProfileController.class.getSimpleName(); // Used in ExceptionManager
    /**
     * Loaded once per controller; a requested width of 0 with preserveRatio true scales the icon
     * to 30 px high and derives the width. setToolTip shows it as the title graphic.
     */
    private final Image TOOLTIP_IMG = new Image(getClass().getResourceAsStream("/com/ht/utilities/ressources/images/help_30.png"), 0.0, 30.0, true, false);
    /**
     * The same value goes into min, max and pref width, so the switch keeps a fixed width inside
     * the field list.
     */
    private final int SWITCHBTN_PREF_WIDTH = 50;                 // SwitchButton prefWidth
    /**
     * Same 30 px scaling as the help icon; shown beside the lock switch by the
     * WindowSettingElement built in initialize.
     */
    private final Image LOCK_IMG = new Image(getClass().getResourceAsStream("/com/ht/utilities/ressources/images/lock_30.png"), 0.0, 30.0, true, false);

    ////////////////////////////////////////////////////////////////////////////
    // Enum
    ////////////////////////////////////////////////////////////////////////////
    public enum EditProfileAction {
        /**
         * The only action; fired by the Escape key on the root pane and by a click on the back
         * button.
         */
        BACK
    } // End enum EditProfileAction

    ////////////////////////////////////////////////////////////////////////////
    // Interface
    ////////////////////////////////////////////////////////////////////////////
    public interface OnEditProfileActionListener {
        /**
         * Invoked on the FX thread through Platform.runLater while the controller's monitor is
         * held.
         */
        public void onButtonPressedAction(EditProfileAction editProfileAction);

        /**
         * Invoked after a successful modification, either at once when the PIN is unchanged or
         * after the user answers the new-PIN message.
         */
        public void onEditProfileDone();
    } // End interface OnEditProfileActionListener

    ////////////////////////////////////////////////////////////////////////////
    // Attributes
    ////////////////////////////////////////////////////////////////////////////
    // JavaFX element
    // General
    @FXML
    public AnchorPane EditProfileAP;
    public AnchorPane DPIAwareAP;
    public Label mTitleLb;
    public Label mSubTitleLb;
    /**
     * initialize appends the lock setting element to the end of this box's children, so it follows
     * the fields declared in the FXML.
     */
    public VBox mFieldsVB;

    // DisplayName
    public TextField mDisplayNameTF;
    /**
     * Visibility is bound in initialize and is true only while the text differs from the saved
     * display name.
     */
    public Label mDisplayNameLb;

    // Explain
    public Label mExplainLb;

    // Birthday
    public Label mBirthdayLb;
    /**
     * For change detection the editor's text is compared, not the picked value; the value itself
     * is what gets sent to the server.
     */
    public DatePicker mBirthdayDP;

    // Gender
    public Label mGenderLb;
    /**
     * setProfile rebuilds the items with a null entry first, meaning no gender, then one item per
     * Gender constant.
     */
    public ComboBox<GenderItem> mGenderCB;

    // Disability
    public Label mDisabilityLb;
    /**
     * Rebuilt by setProfile with a null entry first, then one item per disability read from the
     * profiles file.
     */
    public ComboBox<DisabilityItem> mDisabilityCB;

    // Avatar
    public StackPane mAvatarSP;

    // NIP
    public Label mPinLb;

    // AdminName
    public Label mAdminNameLb;

    // AdminEmail
    public Label mAdminEmailLb;

    // Save
    public Button mSaveProfileBtn;

    // Back
    public StackPane mBackSP;
    /**
     * enableBackBtn removes this button from mBackSP and adds it back, instead of disabling it.
     */
    public Button mBackBtn;

    // Message
    public Label mMessageLb;

    // Progress
    public StackPane mProgressSP;

    // Others JavaFX UI components
    private Tooltip mBirthdayExplainTT; // Tooltip
    private Tooltip mGenderExplainTT; // Tooltip
    private Tooltip mDisabilityExplainTT; // Tooltip
    /**
     * Its selection maps to the profile's locked flag; it feeds both the save binding and the
     * request.
     */
    private SwitchButton mLockSB; // Active/Inactive the Profile
    /**
     * Wraps the switch with the lock icon; its title comes from setLanguage.
     */
    private WindowSettingElement mLockWE; // Active/Inactive the Profile
    /**
     * changeAvatarProperty and isNewPictureSelected feed the save binding, and getPicture supplies
     * the file sent with the request.
     */
    private Avatar mAvatar;

    // Locale
    private Locale mLanguage; // Language used in the GUI

    // Other
    private String mAdminPassword; // The password associated to the adminMail
    /**
     * Stays null until setProfile; while it is null the save button stays disabled and
     * editProfileAction sends nothing.
     */
    private Profile mProfile; // The Profile to Edite
    /**
     * Guarded by this controller's monitor: the setter is synchronized and both notifiers
     * synchronize on the same object before reading it.
     */
    private OnEditProfileActionListener mOnEditProfileActionListener;

    ////////////////////////////////////////////////////////////////////////////
    // Method
    ////////////////////////////////////////////////////////////////////////////
    /**
     * Change the onEditProfileAction
     *
     * @param onEditProfileActionListener
     */
    public synchronized void setOnEditProfileActionListener(OnEditProfileActionListener onEditProfileActionListener) {
        // Synchronized so a replacement cannot interleave with a notification that is reading the
        // field on the FX thread.
        mOnEditProfileActionListener = onEditProfileActionListener;
    }

    /**
     * Send a EditProfileAction
     * @param editProfileAction 
     */
    private void onButtonPressedAction(EditProfileAction editProfileAction) {

        // The listener is read when the runnable executes, not when the action happens, so one set
        // or cleared in between is the one that applies.
        Platform.runLater(() -> {
            synchronized (EditProfileController.this) {
                if (mOnEditProfileActionListener != null) {
                    mOnEditProfileActionListener.onButtonPressedAction(editProfileAction);
                }
            }
        });
    }
    
    /**
     * Trigged when an edditProfile task is finished 
     */
    private void onEditProfileDone(){
        // Same deferred and locked pattern as onButtonPressedAction, so completion always reaches
        // the listener on the FX thread.
        Platform.runLater(() -> {
            synchronized (EditProfileController.this) {
                if (mOnEditProfileActionListener != null) {
                    mOnEditProfileActionListener.onEditProfileDone();
                }
            }
        });
    }

    /**
     * Initializes the controller class.
     *
     * @param url
     * @param rb
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Tooltip birthday 
        mBirthdayExplainTT = new Tooltip();
        // The tooltip is created empty; its text is filled by setLanguage, which runs at the end
        // of initialize, after all three tooltips exist.
        mBirthdayDP.setTooltip(mBirthdayExplainTT);

        // Tooltip gender 
        mGenderExplainTT = new Tooltip();
        mGenderCB.setTooltip(mGenderExplainTT);

        // Tooltip disability 
        mDisabilityExplainTT = new Tooltip();
        mDisabilityCB.setTooltip(mDisabilityExplainTT);

        // Lock the child 
        mLockSB = new SwitchButton();
        // Pinning min, max and pref to one width stops the VBox from stretching or shrinking the
        // switch.
        mLockSB.setMinWidth(SWITCHBTN_PREF_WIDTH);
        mLockSB.setMaxWidth(SWITCHBTN_PREF_WIDTH);
        mLockSB.setPrefWidth(SWITCHBTN_PREF_WIDTH);
        // The icon, switch and title are grouped into one row and appended to the field list; the
        // title text is set later by setLanguage.
        mLockWE = new WindowSettingElement(LOCK_IMG, mLockSB, false);
        mFieldsVB.getChildren().add(mLockWE);

        // Add avatar
        mAvatar = new Avatar(Color.WHITE, Avatar.Size.LARGE);
        // The avatar is created before the save binding below, because that binding depends on
        // changeAvatarProperty.
        mAvatarSP.getChildren().add(mAvatar);

        // Save the profile
        mSaveProfileBtn.setOnMouseClicked(new EventHandler<MouseEvent>() {
            // JavaFX delivers no mouse events to a disabled node, so this handler only runs while
            // the binding below keeps the button enabled.
            @Override
            public void handle(MouseEvent click) {

                // Edit DataBase
                editProfileAction();

            }
        });

        // Detect Enter on DisplayName
        mDisplayNameTF.setOnKeyPressed(new EventHandler<KeyEvent>() {

            @Override
            public void handle(KeyEvent ke) {
                // If Enter key "commit" is pressed
                if (ke.getCode().equals(KeyCode.ENTER)) {
                    // The key event comes from the text field, not the button, so the disabled
                    // state is checked explicitly to keep Enter under the same rule as a click.
                    if (!mSaveProfileBtn.isDisable()) {
                        editProfileAction();
                    }
                }
            }
        });

        // Detect Escape
        EditProfileAP.setOnKeyPressed(new EventHandler<KeyEvent>() {

            // Installed on the root pane, so Escape from a focused child bubbles up to it unless
            // that child consumes the event.
            @Override
            public void handle(KeyEvent ke) {
                // Only ESCAPE is handled; every other key falls through the switch and is ignored.
                switch (ke.getCode()) {
                    case ESCAPE:
                        onButtonPressedAction(EditProfileAction.BACK);
                        break;
                }
            }
        });
        
        // Detect back click
        mBackBtn.setOnMouseClicked(new EventHandler<MouseEvent>() {

            // A back click sends the same BACK action as Escape.
            @Override
            public void handle(MouseEvent click) {
                onButtonPressedAction(EditProfileAction.BACK);

            }
        });

        // Bidner displayName
        final BooleanBinding displayNameBinder = new BooleanBinding() {
            {
                // Depends only on the text property; mProfile is read when the value is computed,
                // but assigning it alone does not invalidate the binding.
                super.bind(mDisplayNameTF.textProperty());
            }

            @Override
            protected boolean computeValue() {
                // Without a profile the notification label stays hidden.
                if (mProfile != null) {
                    return !mDisplayNameTF.getText().equals(mProfile.getDisplayName());
                }else{
                    return false;
                }
            }
        };
        // Example: saved name "Sam" and text "Sami" make computeValue return true, so the
        // notification label shows; retyping "Sam" hides it again.
        mDisplayNameLb.visibleProperty().bind(displayNameBinder);

        // Bidner (save button stays disabled while nothing has changed)
        final BooleanBinding binder = new BooleanBinding() {
            {
                // Any change to one of these six properties invalidates the binding. The birthday
                // is tracked through the editor's text property.
                super.bind(mDisplayNameTF.textProperty(), mBirthdayDP.getEditor().textProperty(),
                        mGenderCB.getSelectionModel().selectedItemProperty(), mDisabilityCB.getSelectionModel().selectedItemProperty(),
                        mLockSB.switchOnProperty(), mAvatar.changeAvatarProperty());
            }

            @Override
            protected boolean computeValue() {
                // A true result disables save, so a missing profile or an empty display name keeps
                // it disabled whatever else changed.
                if ((mProfile != null) && (!mDisplayNameTF.getText().isEmpty())) {
                    // Save stays disabled only while all six values match the profile. A null
                    // combo selection becomes "" and is compared with "" when the profile field is
                    // null. The gender is compared by its enum toString against the profile's
                    // gender string, the disability by its name, and the birthday editor text
                    // against the date as the picker writes it, or "" when there is no birthday.
                    return ((mDisplayNameTF.getText().equals(mProfile.getDisplayName()))
                         && (mBirthdayDP.getEditor().getText().equals(mBirthdayDP.getConverter().toString(mProfile.getBirthday())))
                         && (mGenderCB.getSelectionModel().getSelectedItem() != null ? mGenderCB.getSelectionModel().getSelectedItem().getGender().toString() : "").equals((mProfile.getGender() != null) ? mProfile.getGender() : "")
                         && (mDisabilityCB.getSelectionModel().getSelectedItem() != null ? mDisabilityCB.getSelectionModel().getSelectedItem().getName() : "").equals((mProfile.getDisabilityName() != null) ? mProfile.getDisabilityName() : "")
                         && (mLockSB.isSelected() == mProfile.getLocked())
                         && (!mAvatar.isNewPictureSelected()));
                }
                // Reached when there is no profile or the name is empty, which keeps save
                // disabled.
                return true;
            }
        };
        // Once bound, the disable property cannot be set directly anywhere else; setting a bound
        // property throws.
        mSaveProfileBtn.disableProperty().bind(binder);

        // Set Language (default English)
        setLanguage(Locale.ENGLISH);
    }

    /**
     * To free all the memory when no needed
     */
    public void freeRessources() {
    }

    /**
     * Finalize (Destructor)
     */
    @Override
    protected void finalize() {
    }

    /**
     * Set the ToolTip shown next to the title.
     *
     * @param toolTip
     */
    public void setToolTip(Tooltip toolTip) {
        // A null tooltip only removes the help icon from the title. A non-null one shows the icon
        // and attaches the tooltip to the title label.
        if (toolTip == null) {
            mTitleLb.setGraphic(null);
        } else {
            mTitleLb.setGraphic(new ImageView(TOOLTIP_IMG));
            mTitleLb.setTooltip(toolTip);
        }
    }
    
    /**
     * Enable/Disable the Back button.
     * @param value <code>true</code> To Enable and <code>false</code> to Disable
     */
    public void enableBackBtn(boolean value){
        // Disabling removes the button from the pane entirely. Enabling adds it only if absent,
        // because adding the same node twice to one children list throws.
        if(!value){
            mBackSP.getChildren().remove(mBackBtn);
        }else if(!mBackSP.getChildren().contains(mBackBtn)){
            mBackSP.getChildren().add(mBackBtn);
        }
    }

    /**
     * Set the profile to editing
     *
     * @param profile      Profile to edit
     * @param adminPassword
     */
    public void setProfile(Profile profile, String adminPassword) {
        // Save information
        mProfile = profile;
        // Kept for editProfileAction, which sends it together with the profile's email as the
        // credentials for the modification.
        mAdminPassword = adminPassword;

        // Initialise the value of the form
        mDisplayNameTF.setText("");
        // Every control is reset first, so a null profile leaves an empty form and no value from
        // the previous profile lingers.
        mBirthdayDP.setValue(null);
        // Clearing the items also clears the combo selection before the lists are rebuilt.
        mGenderCB.getItems().clear();
        mDisabilityCB.getItems().clear();
        // With no profile loaded the lock switch is left on.
        mLockSB.setSelected(true);
        mAvatar.setPicture(null);
        mPinLb.setText("");
        mAdminNameLb.setText("");
        mAdminEmailLb.setText("");
        mMessageLb.setText("");

        // Add the gender combobox and the disability combobox items
        try {
            // Gender
            mGenderCB.getItems().add(null); // Add the empty case
            // One item per Gender constant, after the null entry at index 0.
            for (ModifyProfileTask.Gender gender : ModifyProfileTask.Gender.values()) {
                mGenderCB.getItems().add(new GenderItem(gender));
            }

            // Disability
            mDisabilityCB.getItems().add(null); // Add the empty case
            // The disability list is read from the product's public path on every call. If the
            // read throws, the combo keeps only the entries added before the failure.
            for (Disability disability : Profiles.readFromFile(Distribution.PRODUCTNAME.getPublicPath()).getDisabilityLst()) {
                mDisabilityCB.getItems().add(new DisabilityItem(disability));
            }
        } catch (Apiv2Exception ex) {
            // The error is queued to ExceptionManager instead of being rethrown, so the profile
            // values below are still applied.
            ExceptionManager.add(new ExceptionManager(mLanguage, new HTException(HTException.Type.GENERAL, TAG, ex)));
        }

        // Add the value of the profile
        if (profile != null) {
            mDisplayNameTF.setText(profile.getDisplayName());
            mBirthdayDP.setValue(profile.getBirthday());
            // Gender           
            for (GenderItem genderItem : mGenderCB.getItems()) {
                if ((genderItem != null) && (genderItem.getGender().toString().equals(profile.getGender()))) {
                    mGenderCB.getSelectionModel().select(genderItem);
                    break;
                }
            }
            // Disability
            if (profile.getDisabilityName() != null) {
                // Matched by the disability name; the search is skipped when the profile has none,
                // leaving the empty choice.
                for (DisabilityItem disabilityItem : mDisabilityCB.getItems()) {
                    if ((disabilityItem != null) && (disabilityItem.getName().equals(profile.getDisabilityName()))) {
                        mDisabilityCB.getSelectionModel().select(disabilityItem);
                        break;
                    }
                }
            }
            // Loading the saved lock state and the avatar here also sets the baseline the save
            // binding compares against.
            mLockSB.setSelected(profile.getLocked());
            // Only the first picture of the profile's list is shown.
            if (profile.getPictureLst() != null && !profile.getPictureLst().isEmpty()) {
                mAvatar.setPicture(profile.getPictureLst().get(0));
            }
            mPinLb.setText(profile.getPin());
            // First and last names are joined with one space, for example "A" and "B" give "A B".
            mAdminNameLb.setText(profile.getFirstName() + " " + profile.getLastName());
            mAdminEmailLb.setText(profile.getEmail());
        }
    }

    /**
     * Set the language.
     * This language will be use for the lables.
     *
     * @param language
     */
    public void setLanguage(Locale language) {
        // Apply the language
        mAvatar.setLanguage(language);

        // Save language
        mLanguage = language;

        // Apply the translation
        mSubTitleLb.setText(Strings.getString(language, "EDITPROFILE_SUBTITLE"));
        // Each text is looked up in Strings by key for the given locale. mLanguage is saved first
        // because the combo items' toString and the server messages read it.
        mDisplayNameTF.setPromptText(Strings.getString(language, "EDITPROFILE_DISPLAYNAME"));
        mDisplayNameLb.setText(Strings.getString(language, "EDITPROFILE_DISPLAYNAME_NOTIFICATION"));
        mExplainLb.setText(Strings.getString(language, "EDITPROFILE_EXPLAIN"));
        mBirthdayLb.setText(Strings.getString(language, "EDITPROFILE_BIRTHDAY"));
        mBirthdayExplainTT.setText(Strings.getString(language, "EDITPROFILE_BIRTHDAY_EXPLAIN"));
        mGenderLb.setText(Strings.getString(language, "EDITPROFILE_GENDER"));
        mGenderExplainTT.setText(Strings.getString(language, "EDITPROFILE_GENDER_EXPLAIN"));
        mDisabilityLb.setText(Strings.getString(language, "EDITPROFILE_DISABILITY"));
        mDisabilityExplainTT.setText(Strings.getString(language, "EDITPROFILE_DISABILITY_EXPLAIN"));
        // The lock row title is set through the WindowSettingElement, not a label.
        mLockWE.setTitle(Strings.getString(language, "EDITPROFILE_LOCK"));
        mSaveProfileBtn.setText(Strings.getString(language, "EDITPROFILE_BTN"));
        mTitleLb.setText(Strings.getString(language, "EDITPROFILE_TITLE"));
        mBackBtn.setText(Strings.getString(language, "BACK_BTN"));
    }

    /**
     * Set the owner Stage.
     * 
     * @param ownerStage 
     */
    public void setOwnerStage(Stage ownerStage) {
        // This is the only place that turns on avatar editing; the stage is passed to the avatar
        // together with true.
        mAvatar.setEditable(ownerStage, true);
    }

    /**
     * Send the profile modifications to the server and show the result.
     */
    private void editProfileAction() {
        // Any exception thrown while preparing or starting the request is reported through
        // ExceptionManager rather than propagated to the event handler.
        try {
            // UI
            mMessageLb.setText("");
            // The progress pane is shown before the request and is hidden again in
            // onModifyProfileEvent.
            mProgressSP.setVisible(true);

            // mProfile can be null if setProfile was "never" used
            if (mProfile != null) {
                // Get the picture as a file
                final File pictureTmp = mAvatar.getPicture();
                // Every form value is read at click time. An empty combo selection is sent as
                // null, the gender as its enum and the birthday as the picker's value. The
                // listener bodies below post their work with Platform.runLater because they update
                // controls.
                ServerService.modifyProfile(mProfile.getUUID(), mProfile.getEmail(), mAdminPassword, (mDisabilityCB.getSelectionModel().getSelectedItem() != null ? mDisabilityCB.getSelectionModel().getSelectedItem().getName() : null),
                        mDisplayNameTF.getText(), mBirthdayDP.getValue(), (mGenderCB.getSelectionModel().getSelectedItem() != null ? mGenderCB.getSelectionModel().getSelectedItem().getGender() : null), mLockSB.isSelected(), pictureTmp,
                        new ModifyProfileTask.ModifyProfileMessageListener() {
                            @Override
                            public void onModifyProfileEvent(final ModifyProfileMessage message) {
                                Platform.runLater(() -> {
                                    
                                    // pictureTmp was captured when the request started; the file
                                    // is deleted once any result arrives, whether ERROR or
                                    // SUCCESS.
                                    if(pictureTmp != null){
                                        pictureTmp.delete();
                                    }
                                    
                                    // Hide Progressbar
                                    mProgressSP.setVisible(false);
                                    
                                    // ERROR shows a localized message in mMessageLb and keeps the
                                    // form open; SUCCESS completes the edit; any other result only
                                    // hides the progress pane.
                                    switch (message.getResult()) {
                                        case ERROR: {
                                            // Each listed error code has its own key of the form
                                            // SERVER_ERR_MODIFYPROFILEMESSAGE_ plus the code's
                                            // name.
                                            switch (message.getErrorCode()) {
                                                case USER_UNEXIST: {
                                                    mMessageLb.setText(Strings.getString(mLanguage, "SERVER_ERR_MODIFYPROFILEMESSAGE_USER_UNEXIST"));
                                                    break;
                                                } // End case USER_UNEXIST
                                                case USER_INVALID_PASSWORD: {
                                                    mMessageLb.setText(Strings.getString(mLanguage, "SERVER_ERR_MODIFYPROFILEMESSAGE_USER_INVALID_PASSWORD"));
                                                    break;
                                                } // End case USER_INVALID_PASSWORD
                                                case DISPLAY_NAME_NIP_ERROR: {
                                                    mMessageLb.setText(Strings.getString(mLanguage, "SERVER_ERR_MODIFYPROFILEMESSAGE_DISPLAY_NAME_NIP_ERROR"));
                                                    break;
                                                } // End case DISPLAY_NAME_NIP_ERROR
                                                case INVALID_IDENTIFIER: {
                                                    mMessageLb.setText(Strings.getString(mLanguage, "SERVER_ERR_MODIFYPROFILEMESSAGE_INVALID_IDENTIFIER"));
                                                    break;
                                                } // End case INVALID_IDENTIFIER
                                                case PICTURE_EXTENSION: {
                                                    mMessageLb.setText(Strings.getString(mLanguage, "SERVER_ERR_MODIFYPROFILEMESSAGE_PICTURE_EXTENSION"));
                                                    break;
                                                } // End case PICTURE_EXTENSION
                                                case FILE_EXTENSION: {
                                                    mMessageLb.setText(Strings.getString(mLanguage, "SERVER_ERR_MODIFYPROFILEMESSAGE_FILE_EXTENSION"));
                                                    break;
                                                } // End case FILE_EXTENSION
                                                case AVATAR_SIZE: {
                                                    mMessageLb.setText(Strings.getString(mLanguage, "SERVER_ERR_MODIFYPROFILEMESSAGE_AVATAR_SIZE"));
                                                    break;
                                                } // End case AVATAR_SIZE
                                                case UNDEFINED: {
                                                    mMessageLb.setText(Strings.getString(mLanguage, "SERVER_ERR_MODIFYPROFILEMESSAGE_UNDEFINED"));
                                                    break;
                                                } // End case UNDEFINED
                                                // Codes without their own case fall back to the
                                                // generic FORM_SERVER_ERR text.
                                                default: {
                                                    mMessageLb.setText(Strings.getString(mLanguage, "FORM_SERVER_ERR"));
                                                    break;
                                                } // End case default
                                            } // End switch       
                                            break;
                                        } // End case ERROR

                                        // On success the PIN returned by the server is compared
                                        // with the one that was loaded.
                                        case SUCCESS:
                                            // If the nip is different
                                            if(!mProfile.getPin().equals(message.getNip())){
                                                // Example: loaded PIN "1234" and returned "5678"
                                                // update the label and show a message with the new
                                                // PIN; an equal PIN skips the message and finishes
                                                // at once.
                                                mPinLb.setText(message.getNip());
                                                // Print the new Nip and finish the action
                                                MessageManager.addMessage(new Message(new MessageManager.OnMessageListener() {
                                                    @Override
                                                    public void onNewMessageRx(MessageManager.MessageRx messageRx) {
                                                        onEditProfileDone();
                                                    }
                                                    
                                                }, Message.MODE_MESSAGE | Message.MODE_SUB_MESSAGE | Message.MODE_CENTER_BUTTON | Message.MODE_READY_IMG, Strings.getString(mLanguage, "EDITPROFILE_SUCCESS"), message.getNip(), Strings.getString(mLanguage, "MESSAGE_BTN_OK")));
                                            }else{
                                                // PIN unchanged: notify completion without showing a
                                                // message.
                                                onEditProfileDone();
                                            }
                                            break;
                                    } // End switch
                                });
                            }

                            @Override
                            public void onServerServiceEvent(final ServerMessage message) {
                                // Only the BUSY status is handled; every other status does nothing
                                // here.
                                Platform.runLater(() -> {
                                    switch (message.getServerStatus()) {
                                        case BUSY: {
                                            // The user is asked a yes/no question about the busy
                                            // server; the answer decides whether the pending
                                            // connection is kept.
                                            MessageManager.addMessage(new Message(new MessageManager.OnMessageListener() {
                                                @Override
                                                public void onNewMessageRx(MessageManager.MessageRx messageRx) {
                                                    // See button type
                                                    switch (messageRx.MessageButton) {
                                                        // A CENTER answer leaves the request running.
                                                        case CENTER: {
                                                            // Do nothing
                                                            break;
                                                        } // End case CENTER
                                                        default: {
                                                            // Any button other than CENTER aborts the pending
                                                            // request through the server message.
                                                            message.abordConnection();
                                                            break;
                                                        } // End case default
                                                    } // End switch
                                                }

                                            }, Message.MODE_MESSAGE | Message.MODE_SUB_MESSAGE | Message.MODE_CENTER_BUTTON | Message.MODE_RIGHT_BUTTON | Message.MODE_WARNING_IMG, Strings.getString(mLanguage, "MESSAGE_SERVER_BUSY"), Strings.getString(mLanguage, "SUB_MESSAGE_SERVER_BUSY"), Strings.getString(mLanguage, "MESSAGE_BTN_YES"), Strings.getString(mLanguage, "MESSAGE_BTN_NO")));
                                            break;
                                        } // End case BUSY 
                                    } // End switch
                                });
                            }

                        }); // End modifyProfile
            } // End if
        } catch (Exception ex) {
            mProgressSP.setVisible(false);
            // Any exception, including one from the request call, goes to ExceptionManager tagged
            // with TAG.
            ExceptionManager.add(new ExceptionManager(mLanguage, new HTException(HTException.Type.GENERAL, TAG, ex)));
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Private class
    ////////////////////////////////////////////////////////////////////////////
    // Item for the combox (translate the Gender)
    private class GenderItem {

        /**
         * Wraps one Gender so the combo box shows a translated name while the code works with the
         * enum.
         */
        private ModifyProfileTask.Gender mGender;

        public GenderItem(ModifyProfileTask.Gender gender) {
            mGender = gender;
        }

        @Override
        public String toString() {
            // Reads the outer controller's current mLanguage each time the combo box renders the
            // item.
            return mGender.getName(mLanguage);
        }

        /**
         * Used when comparing with the profile's gender and when building the request.
         */
        public ModifyProfileTask.Gender getGender() {
            return mGender;
        }
    } // End class GenderItem

    // Item for the combox (translate the Disability)
    private class DisabilityItem {

        /**
         * Wraps one Disability so the combo box shows a localized description while the request
         * uses the name.
         */
        private Disability mDisability;

        public DisabilityItem(Disability disability) {
            mDisability = disability;
        }

        @Override
        public String toString() {
            // Locale.equals needs an exact match, so only Locale.FRENCH ("fr" with no country)
            // gives French; fr_CA, for example, falls to English.
            if (mLanguage.equals(Locale.FRENCH)) {
                return mDisability.getDescriptionFr();
            } else { // English (default)
                return mDisability.getDescriptionEn();
            }
        }

        /**
         * The name, not the description, is what gets compared with the profile's disability and
         * sent to the server.
         */
        public String getName() {
            return mDisability.getName();
        }
    } // End class DisabilityItem

} // End class
