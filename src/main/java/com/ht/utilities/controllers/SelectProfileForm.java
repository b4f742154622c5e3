/*
 * Runs a profile-selection window as a small navigation state machine: a fixed background and logo
 * frame host one swappable content area, and each sub-screen loaded from FXML is shown there in
 * turn. The constructor loads every screen and its controller, then links them with listeners so
 * that each "done" or "back" event calls showNode with the next screen. The mProfile field carries
 * the chosen profile between the select, PIN, password and edit steps. The Stage is created later
 * on the JavaFX thread, so open, close and the handler setters post their work through
 * Platform.runLater. A profile that is finally picked is passed to the registered
 * OnProfileFormActionListener.
 */
package com.ht.utilities.controllers;

import com.ht.serverservice.ServerService;
import com.ht.serverservice.apiv2.param.profiles.Profile;
import com.ht.utilities.controllers.message.Message;
import com.ht.utilities.controllers.message.MessageManager;
import com.ht.utilities.models.strings.Strings;
import com.ht.utilities.view.javafxutils.Avatar;
import com.ht.utilities.view.javafxutils.JavaFxUtils;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

public class SelectProfileForm {
    /**
     * Used only to build the name of the server-check thread started by open.
     */
    private static final String TAG = SelectProfileForm.class.getSimpleName();
    /**
     * Width 0.0 with preserveRatio true means the width follows the image's aspect ratio, and the
     * height matches the visual bounds of the screen that JavaFxUtils.getRightScreen returns;
     * smoothing is off.
     */
    private final Image               BACKGOUND_IMG = new Image(  this.getClass().getResourceAsStream("/com/ht/utilities/ressources/images/cartoon-background_1000.png"),0.0,JavaFxUtils.getRightScreen().getVisualBounds().getHeight(),true,false);
    /**
     * Logo scaled to 100 pixels high, with its width kept in proportion.
     */
    private final Image        LEXIBARLOGO_IMG = new Image(   this.getClass().getResourceAsStream("/com/ht/utilities/ressources/images/logo-lexibar-odeo-couleur_100.png"),0.0,100.0,true,false);

    /**
     * Callback for the final result of the form: it receives the profile that was unlocked or
     * selected.
     */
    public interface   OnProfileFormActionListener                   { public void  onNewProfileSelected (Profile selectedProfile); }
    private OnProfileFormActionListener mOnProfileFormActionListener;
    /**
     * Synchronized on the form so that swapping the listener and reading it in
     * onNewProfileSelected never overlap.
     */
    public synchronized void setOnProfileFormActionListener(OnProfileFormActionListener l) { mOnProfileFormActionListener = l; }
    /**
     * Always delivers on the JavaFX thread and reads the listener under the same monitor as the
     * setter; a null listener drops the event.
     */
    private void  onNewProfileSelected (Profile selectedProfile){
        Platform.runLater(() -> {
            synchronized (SelectProfileForm.this) {
                if(mOnProfileFormActionListener != null) mOnProfileFormActionListener.onNewProfileSelected(selectedProfile);
            }
        });
    }

    /**
     * Single-slot host for the current screen; showNode keeps one child here and treats index 0 as
     * the visible screen.
     */
    private AnchorPane          mContentAP;

    /**
     * Screen shown after a profile is accepted: the avatar and name, with a ProgressIndicator
     * stacked on top of them.
     */
    private StackPane          mProfileSelectedSP;

    /**
     * Root nodes of the FXML screens, swapped into mContentAP by showNode; each pairs with the
     * controller field of the same stem below.
     */
    private Node                    mSignInNode, mSignUpNode, mLostPasswordNode, mSelectProfileNode, mPasswordValidationNode, mPinValidationNode, mCreateProfileNode, mEditProfileNode,mLinkProfileNode;
    private SignInController           mSignInController;
    private SignUpController           mSignUpController;
    private LostPasswordController     mLostPasswordController;
    private SelectProfileController    mSelectProfileController;
    private PasswordValidationController mPasswordValidationController;
    private PinValidationController     mPinValidationController;
    private CreateProfileController    mCreateProfileController;
    private EditProfileController      mEditProfileController;
    private LinkProfileController      mLinkProfileController;

    /**
     * Current locale, read when the server-unavailable message is built and when the title is set
     * after the Stage exists.
     */
    private Locale      mLanguage;

    /**
     * Profile shared across steps: set by select or edit, then read by the PIN and password
     * validation callbacks, so those callbacks expect it to be set first.
     */
    private Profile     mProfile;
    /**
     * Given to the sign-in controller; only its text is set here, in setLanguage.
     */
    private Tooltip                    mSignInTT;
    /**
     * Null until the runLater block at the end of the constructor runs; isShowing and setLanguage
     * check for that.
     */
    private Stage mOwner;

    /**
     * Any missing or unreadable FXML resource makes the load call throw IOException out of the
     * constructor, so the form must be built where that can be handled.
     */
    public  SelectProfileForm() throws IOException {
        AnchorPane rootAP = new AnchorPane();
        rootAP.getStylesheets().add("com/ht/utilities/view/css/Utilities.css");

        StackPane backgroundSP = new StackPane();
        backgroundSP.getChildren().add(new ImageView(BACKGOUND_IMG));
        // Dims the background to 40% so the content in the centred VBox stands out.
        backgroundSP.setOpacity(0.4);
        // The four zero anchors stretch the background over the whole root; the VBox below is
        // anchored the same way so both layers fill the window.
        AnchorPane.setBottomAnchor(backgroundSP,0.0);
        AnchorPane.setRightAnchor(backgroundSP,0.0);
        AnchorPane.setTopAnchor(backgroundSP,0.0);
        AnchorPane.setLeftAnchor(backgroundSP,0.0);

        VBox vBox = new VBox();
        vBox.setAlignment(Pos.CENTER);
        AnchorPane.setTopAnchor(vBox,0.0);
        AnchorPane.setRightAnchor(vBox,0.0);
        AnchorPane.setLeftAnchor(vBox,0.0);
        AnchorPane.setBottomAnchor(vBox,0.0);
        mContentAP = new AnchorPane();
        // The logo sits above the content slot, and both are centred vertically in the VBox.
        vBox.getChildren().addAll(new ImageView(LEXIBARLOGO_IMG),mContentAP);


        rootAP.getChildren().addAll(backgroundSP,vBox);


        mProfileSelectedSP = new StackPane();
        // The avatar and label are only captured by the select and PIN callbacks, which fill them
        // in before showing mProfileSelectedSP.
        Avatar profileAvatar = new Avatar(Color.WHITE, Avatar.Size.XLARGE);
        Label profileDisplayName = new Label();
        profileDisplayName.getStyleClass().addAll("large-text","bold-text");
        VBox selectedProfileVB = new VBox();
        selectedProfileVB.setAlignment(Pos.CENTER);
        selectedProfileVB.setSpacing(20);
        selectedProfileVB.getChildren().addAll(profileAvatar, profileDisplayName);
        // Adding the ProgressIndicator last puts it above the avatar and name in the StackPane.
        mProfileSelectedSP.getChildren().addAll(selectedProfileVB, new ProgressIndicator());

        mSignInTT = new Tooltip();
        // A zero show delay makes the tooltip appear at once on hover.
        mSignInTT.setShowDelay(Duration.ZERO);

        URL fxmlSignInLocation=null;
        FXMLLoader signInLoader = new FXMLLoader();
        fxmlSignInLocation =this.getClass().getResource("/com/ht/utilities/view/fxml/SignIn.fxml");
        signInLoader.setLocation(fxmlSignInLocation);
        signInLoader.setBuilderFactory(new JavaFXBuilderFactory());
        // Every screen is loaded the same way: the location is set for relative references, the
        // builder factory is set, the stream is loaded, and the controller made by the loader is
        // fetched.
        mSignInNode = signInLoader.load(fxmlSignInLocation.openStream());
        mSignInController = signInLoader.getController();
        // The sign-in screen's back button goes to profile selection, as the BACK case in its
        // listener shows.
        mSignInController.enableBackBtn(true);
        mSignInController.setToolTip(mSignInTT);

        URL fxmlSignUpLocation=null;
        FXMLLoader signUpLoader = new FXMLLoader();
        fxmlSignUpLocation =this.getClass().getResource("/com/ht/utilities/view/fxml/SignUp.fxml");
        signUpLoader.setLocation(fxmlSignUpLocation);
        signUpLoader.setBuilderFactory(new JavaFXBuilderFactory());
        mSignUpNode = signUpLoader.load(fxmlSignUpLocation.openStream());
        mSignUpController = signUpLoader.getController();
        mSignUpController.enableBackBtn(true);

        URL fxmlLostPasswordLocation=null;
        FXMLLoader lostPasswordLoader = new FXMLLoader();
        fxmlLostPasswordLocation =this.getClass().getResource("/com/ht/utilities/view/fxml/LostPassword.fxml");
        lostPasswordLoader.setLocation(fxmlLostPasswordLocation);
        lostPasswordLoader.setBuilderFactory(new JavaFXBuilderFactory());
        mLostPasswordNode = lostPasswordLoader.load(fxmlLostPasswordLocation.openStream());
        mLostPasswordController = lostPasswordLoader.getController();
        mLostPasswordController.enableBackBtn(true);

        URL fxmlSelectProfileLocation=null;
        FXMLLoader selectProfileLoader = new FXMLLoader();
        fxmlSelectProfileLocation =this.getClass().getResource("/com/ht/utilities/view/fxml/SelectProfile.fxml");
        selectProfileLoader.setLocation(fxmlSelectProfileLocation);
        selectProfileLoader.setBuilderFactory(new JavaFXBuilderFactory());
        mSelectProfileNode = selectProfileLoader.load(fxmlSelectProfileLocation.openStream());
        mSelectProfileController = selectProfileLoader.getController();
        // Profile selection is the start screen, so its back button is turned off; its BACK action
        // still closes the window if it is raised.
        mSelectProfileController.enableBackBtn(false);

        URL fxmlPasswordValidationLocation=null;
        FXMLLoader passwordValidationLoader = new FXMLLoader();
        fxmlPasswordValidationLocation =this.getClass().getResource("/com/ht/utilities/view/fxml/PasswordValidation.fxml");
        passwordValidationLoader.setLocation(fxmlPasswordValidationLocation);
        passwordValidationLoader.setBuilderFactory(new JavaFXBuilderFactory());
        mPasswordValidationNode = passwordValidationLoader.load(fxmlPasswordValidationLocation.openStream());
        mPasswordValidationController = passwordValidationLoader.getController();
        mPasswordValidationController.enableBackBtn(true);

        URL fxmlPinValidationLocation=null;
        FXMLLoader pinValidationLoader = new FXMLLoader();
        fxmlPinValidationLocation =this.getClass().getResource("/com/ht/utilities/view/fxml/PinValidation.fxml");
        pinValidationLoader.setLocation(fxmlPinValidationLocation);
        pinValidationLoader.setBuilderFactory(new JavaFXBuilderFactory());
        mPinValidationNode = pinValidationLoader.load(fxmlPinValidationLocation.openStream());
        mPinValidationController = pinValidationLoader.getController();
        mPinValidationController.enableBackBtn(true);

        URL fxmlCreateProfileLocation=null;
        FXMLLoader createProfileLoader = new FXMLLoader();
        fxmlCreateProfileLocation =this.getClass().getResource("/com/ht/utilities/view/fxml/CreateProfile.fxml");
        createProfileLoader.setLocation(fxmlCreateProfileLocation);
        createProfileLoader.setBuilderFactory(new JavaFXBuilderFactory());
        mCreateProfileNode = createProfileLoader.load(fxmlCreateProfileLocation.openStream());
        mCreateProfileController = createProfileLoader.getController();
        mCreateProfileController.enableBackBtn(true);

        URL fxmlEditProfileLocation=null;
        FXMLLoader editProfileLoader = new FXMLLoader();
        fxmlEditProfileLocation =this.getClass().getResource("/com/ht/utilities/view/fxml/EditProfile.fxml");
        editProfileLoader.setLocation(fxmlEditProfileLocation);
        editProfileLoader.setBuilderFactory(new JavaFXBuilderFactory());
        mEditProfileNode = editProfileLoader.load(fxmlEditProfileLocation.openStream());
        mEditProfileController = editProfileLoader.getController();
        mEditProfileController.enableBackBtn(true);

        URL fxmlLinkProfileLocation=null;
        FXMLLoader linkProfileLoader = new FXMLLoader();
        fxmlLinkProfileLocation =this.getClass().getResource("/com/ht/utilities/view/fxml/LinkProfile.fxml");
        linkProfileLoader.setLocation(fxmlLinkProfileLocation);
        linkProfileLoader.setBuilderFactory(new JavaFXBuilderFactory());
        mLinkProfileNode = linkProfileLoader.load(fxmlLinkProfileLocation.openStream());
        mLinkProfileController = linkProfileLoader.getController();
        mLinkProfileController.enableBackBtn(true);

        // Sign-in hub: lost-password and sign-up clear their own fields before showing, and a
        // finished sign-in passes the credentials to profile creation.
        mSignInController.setOnSignInActionListener(new SignInController.OnSignInActionListener() {
            @Override public void onButtonPressedAction(SignInController.SignInAction signInAction) {
                switch (signInAction){
                    case LOSTPASSWORD : mLostPasswordController.resetFields(); showNode(mLostPasswordNode); break;
                    case  SIGNUP      : mSignUpController.resetFields(); showNode(mSignUpNode); break;
                    case  BACK        : showNode(mSelectProfileNode); break;
                    default           : break;
                }
            }
            @Override public void onSignInDone(String email, String password){
                // Credentials are handed over before the screen is shown, so the create screen
                // holds them when it appears.
                mCreateProfileController.setCredentials(email,password);
                showNode(mCreateProfileNode);
            }
        });

        mSignUpController.setOnSignUpActionListener(new SignUpController.OnSignUpActionListener() {
            @Override
            public void onSignUpDone(String email) {
                // After sign-up, the sign-in screen is prefilled with the new email so the user
                // only has to give the password.
                mSignInController.setEmail(email);
                showNode(mSignInNode);
            }
            @Override
            public void onButtonPressedAction(SignUpController.SignUpAction signUpAction) {
                switch (signUpAction){
                    case   BACK              : showNode(mSignInNode); break;
                    default                  : break;
                }
            }
        });

        mLostPasswordController.setOnLostPasswordActionListener(new LostPasswordController.OnLostPasswordActionListener() {
            @Override
            public void onLostPasswordDone(String email) {
                // Same return path as sign-up: the email used for recovery is prefilled on
                // sign-in.
                mSignInController.setEmail(email);
                showNode(mSignInNode);
            }
            @Override
            public void onButtonPressedAction(LostPasswordController.LostPasswordAction lostPasswordAction) {
                switch (lostPasswordAction){
                    case   BACK              : showNode(mSignInNode); break;
                    default                  : break;
                }
            }
        });

        // Central dispatcher for the start screen's actions and for profile choice and editing.
        mSelectProfileController.setOnSelectProfileActionListener(new SelectProfileController.OnSelectProfileActionListener() {
            @Override
            public void onButtonPressedAction(SelectProfileController.SelectProfileAction selectProfileAction) {
                switch (selectProfileAction){
                    // Both INVITE and BACK close the window without any profile being reported to
                    // the listener.
                    case   INVITE        : close(); break;
                    // The email is cleared so that a value from an earlier sign-up or recovery
                    // does not carry over into a new profile creation.
                    case   CREATEPROFILE : mSignInController.setEmail(""); showNode(mSignInNode); break;
                    case   ADDPROFILE    : mLinkProfileController.resetFields(); showNode(mLinkProfileNode);break;
                    case   BACK          : close(); break;
                    default              : break;
                }
            }
            @Override
            public void onSelectProfileDone(Profile profile) {
                // Stored before the lock check so that the PIN callback can finish the selection
                // of the same profile.
                mProfile = profile;
                if(!mProfile.getLocked()) {
                    // The avatar shows the first picture in the list, or none when the list is
                    // null or empty; the PIN callback repeats this same logic.
                    if(mProfile.getPictureLst() != null && !mProfile.getPictureLst().isEmpty()) profileAvatar.setPicture(mProfile.getPictureLst().get(0));
                    else profileAvatar.setPicture(null);
                    profileDisplayName.setText(mProfile.getDisplayName());
                    showNode(mProfileSelectedSP);
                    // The confirmation screen is shown first, and the listener is then called on a
                    // later JavaFX pulse through runLater.
                    onNewProfileSelected(mProfile);
                }else {
                    // Locked profiles must be unlocked with their PIN first
                    mPinValidationController.setPIN(mProfile.getPin());
                    // The PIN screen is given the profile's PIN beforehand; success leads to
                    // onPinValidationDone, which finishes the selection from mProfile.
                    showNode(mPinValidationNode);
                }
            }
            @Override
            public void onEditProfile(Profile profile) {
                mProfile = profile;
                // The password prompt shows the first and last name joined by one space, e.g.
                // "Ann" and "Lee" give "Ann Lee", together with the profile email.
                mPasswordValidationController.setInfos(profile.getFirstName() + " " + profile.getLastName(), profile.getEmail());
                showNode(mPasswordValidationNode);
            }
        });

        mPasswordValidationController.setOnPasswordValidationActionListener(new PasswordValidationController.OnPasswordValidationActionListener() {
            @Override
            public void onPasswordValidationDone(String password) {
                // Uses mProfile from onEditProfile together with the password just confirmed, then
                // opens the editor.
                mEditProfileController.setProfile(mProfile,password);
                showNode(mEditProfileNode);
            }

            @Override
            public void onButtonPressedAction(PasswordValidationController.PasswordValidationAction passwordValidationAction) {
                switch (passwordValidationAction){
                    case   BACK             : showNode(mSelectProfileNode); break;
                    default                 : break;
                }
            }
        });

        mPinValidationController.setOnPinValidationActionListener(new PinValidationController.OnPinValidationActionListener() {
            @Override
            public void onPinValidationDone() {
                // Repeats the unlocked branch of onSelectProfileDone for the profile stored before
                // the PIN prompt.
                if(mProfile.getPictureLst() != null && !mProfile.getPictureLst().isEmpty()) profileAvatar.setPicture(mProfile.getPictureLst().get(0));
                else profileAvatar.setPicture(null);
                profileDisplayName.setText(mProfile.getDisplayName());
                showNode(mProfileSelectedSP);
                onNewProfileSelected(mProfile);
            }

            @Override
            public void onButtonPressedAction(PinValidationController.PinValidationAction pinValidationAction) {
                switch (pinValidationAction){
                    case   BACK             : showNode(mSelectProfileNode); break;
                    default                 : break;
                }
            }
        });

        mCreateProfileController.setOnCreateProfileActionListener(new CreateProfileController.OnCreateProfileActionListener() {
            @Override
            public void onCreateProfileDone() {
                // A null argument asks for the profile list again without a UUID, so the new
                // profile appears when selection is shown again; edit and link completion do the
                // same.
                mSelectProfileController.queryGetProfiles(null);
                showNode(mSelectProfileNode);
            }

            @Override
            public void onButtonPressedAction(CreateProfileController.CreateProfileAction createProfileAction) {
                switch (createProfileAction){
                    case   BACK             : showNode(mSelectProfileNode); break;
                    default                 : break;
                }
            }
        });

        mEditProfileController.setOnEditProfileActionListener(new EditProfileController.OnEditProfileActionListener() {
            @Override
            public void onEditProfileDone() {
                mSelectProfileController.queryGetProfiles(null);
                showNode(mSelectProfileNode);
            }

            @Override
            public void onButtonPressedAction(EditProfileController.EditProfileAction editProfileAction) {
                switch (editProfileAction){
                    case   BACK             : showNode(mSelectProfileNode); break;
                    default                 : break;
                }
            }
        });

        mLinkProfileController.setOnLinkProfileActionListener(new LinkProfileController.OnLinkProfileActionListener() {
            @Override
            public void onLinkProfileDone() {
                mSelectProfileController.queryGetProfiles(null);
                showNode(mSelectProfileNode);
            }

            @Override
            public void onButtonPressedAction(LinkProfileController.LinkProfileAction linkProfileAction) {
                switch (linkProfileAction){
                    case   BACK             : showNode(mSelectProfileNode); break;
                    default                 : break;
                }
            }
        });

        // The Stage is built on the JavaFX thread; runLater tasks run in the order they are
        // posted, so later runLater calls in open, close and the setters see mOwner set.
        Platform.runLater(() -> {
            mOwner = new Stage();
            mOwner.setResizable(false);
            mOwner.getIcons().add(new Image(this.getClass().getResourceAsStream("/com/ht/utilities/ressources/images/lexibar-icon-v3_30.png")));
            mOwner.setScene(new Scene(rootAP));
            mOwner.getScene().getStylesheets().add("com/ht/utilities/view/css/Utilities.css");
            // The create and edit screens get the Stage, presumably as the owner for any dialogs
            // they open.
            mCreateProfileController.setOwnerStage(mOwner);
            mEditProfileController.setOwnerStage(mOwner);
            // Starts at 1600x1000 and clamps each side to the primary screen's full bounds, e.g. a
            // 900-pixel-high screen gives a height of 900.
            mOwner.setWidth(1600);
            mOwner.setHeight(1000);
            if (mOwner.getHeight() > Screen.getPrimary().getBounds().getHeight())
                mOwner.setHeight(Screen.getPrimary().getBounds().getHeight());
            if (mOwner.getWidth() > Screen.getPrimary().getBounds().getWidth())
                mOwner.setWidth(Screen.getPrimary().getBounds().getWidth());
            // The earlier setLanguage call skipped the title while mOwner was null, so calling it
            // again here applies the title to the new Stage.
            setLanguage(mLanguage);
        });
        // Runs at once on the calling thread and sets English on all controllers and the tooltip,
        // before the queued Stage setup runs.
        setLanguage(Locale.ENGLISH);
    }

    public  void freeRessources()  {  }
    @Override protected void finalize () {   }


    /**
     * Returns at once; the work runs on the JavaFX thread. The server check and profile query run
     * only if the window was not already showing, while the select screen, show and toFront happen
     * every time.
     */
    public  SelectProfileForm open(String profileUUID) {
        Platform.runLater(() -> {
            if(!isShowing()){
                // The availability check runs on its own thread so the network call does not block
                // the JavaFX thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // When the server is unavailable, a warning with one OK button is queued,
                        // and any reply closes the form; otherwise profiles are loaded,
                        // preselecting profileUUID when given.
                        if(!ServerService.isServerAvailable(null)) {
                            MessageManager.addMessage(new Message(new MessageManager.OnMessageListener() {
                                @Override
                                public void onNewMessageRx(MessageManager.MessageRx messageRx) {
                                    close();
                                }
                            },Message.MODE_MESSAGE | Message.MODE_CENTER_BUTTON | Message.MODE_WARNING_IMG, Strings.getString(mLanguage,"SELECTPROFILE_FORM_SERVER_UNAVAILABLE"), Strings.getString(mLanguage,"MESSAGE_BTN_OK")));
                        }else mSelectProfileController.queryGetProfiles(profileUUID);
                    }
                }, TAG+":"+new Exception().getStackTrace()[0].getMethodName()+":"+new Exception().getStackTrace()[0].getLineNumber()).start();
            }
            // The select screen is shown even while the query is still running, so it appears
            // before the profile list arrives.
            showNode(mSelectProfileNode);
            mOwner.show();
            mOwner.toFront();
        });
        // Returns this so calls can be chained, e.g. open(uuid).setOnHiding(handler).
        return this;
    }
    public  void close() {
        // Posted to the JavaFX thread, so it is safe to call from the server-check thread and from
        // the message callback.
        Platform.runLater(() -> mOwner.close());
    }

    public boolean isShowing(){
        // Reports false until the Stage exists, which makes the first open always start the server
        // check.
        if(mOwner != null) return mOwner.isShowing();
        else return false;
    }

    public  SelectProfileForm setOnShowing(EventHandler<WindowEvent> event){
        // Posted so that it runs after the Stage is created, by runLater ordering; the handler
        // replaces any earlier one.
        Platform.runLater(() -> mOwner.setOnShowing(event));
        return this;
    }
    public  SelectProfileForm setOnHiding(EventHandler<WindowEvent> event){
        // Same posting as setOnShowing; closing the form through close() triggers this hiding
        // handler.
        Platform.runLater(() -> mOwner.setOnHiding(event));
        return this;
    }

    /**
     * Passes the locale to every controller; it may run before the Stage exists, in which case the
     * title waits for the call queued in the constructor.
     */
    public  void    setLanguage(Locale language) {
        mLanguage = language;
        mSignInController.setLanguage(mLanguage);
        mSignUpController.setLanguage(mLanguage);
        mLostPasswordController.setLanguage(mLanguage);
        mSelectProfileController.setLanguage(mLanguage);
        mPasswordValidationController.setLanguage(mLanguage);
        mPinValidationController.setLanguage(mLanguage);
        mCreateProfileController.setLanguage(mLanguage);
        mEditProfileController.setLanguage(mLanguage);
        mLinkProfileController.setLanguage(mLanguage);
        // The title is set only when the Stage exists; otherwise it is applied later by the
        // constructor's runLater block.
        if(mOwner != null) mOwner.setTitle(Strings.getString(mLanguage,"SELECTPROFILE_FORM_TITLE"));
        // Uses the argument directly, which is the same value as mLanguage just assigned.
        mSignInTT.setText(Strings.getString(language,"SIGNIN_TOOLTIP_CREATEPROFILE_PROCESS"));
    }



    /**
     * Pins the node to all four edges of the content slot and swaps it in with a 100 ms fade-out
     * of the old node and a 100 ms fade-in of the new one; a null node or the node already shown
     * is ignored.
     */
    private void showNode(Node newNode){
        if(newNode != null ){
            AnchorPane.setTopAnchor(newNode,0.0);
            AnchorPane.setBottomAnchor(newNode,0.0);
            AnchorPane.setLeftAnchor(newNode,0.0);
            AnchorPane.setRightAnchor(newNode,0.0);
            // An empty slot happens only on the first call; it skips the fade-out and just fades
            // the node in from zero.
            if(mContentAP.getChildren().size() != 0){
                // Compares against index 0 only, because the slot is kept to one child; showing
                // the current screen again does nothing and leaves its opacity alone.
                if( ! mContentAP.getChildren().get(0).equals(newNode)){
                    // Fade out the current node, then swap in and fade in the new one
                    newNode.setOpacity(0.0);
                    // The outgoing node is faded to zero, and because the swap happens in
                    // onFinished it waits until the fade-out ends.
                    FadeTransition fadeOut = new FadeTransition(Duration.millis(100.0), mContentAP.getChildren().get(0));
                    fadeOut.setToValue(0.0);
                    fadeOut.setOnFinished(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent actionEvent) {
                            // Clearing before adding keeps the single-child rule that the index-0
                            // check depends on.
                            mContentAP.getChildren().clear();
                            mContentAP.getChildren().add(newNode);
                            FadeTransition fadeIn = new FadeTransition(Duration.millis(100.0), newNode);
                            fadeIn.setToValue(1.0);
                            fadeIn.play();
                        }
                    });
                    fadeOut.play();
                }
            }else {
                // Opacity starts at 0.0 so the node does not flash at full opacity before the
                // fade-in begins.
                newNode.setOpacity(0.0);
                mContentAP.getChildren().add(newNode);
                FadeTransition fadeIn = new FadeTransition(Duration.millis(100.0), mContentAP.getChildren().get(0));
                fadeIn.setToValue(1.0);
                fadeIn.play();
            }
        }
    }

}
