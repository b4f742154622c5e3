/*
 * Runs a license activation window made of five screens loaded from FXML: sign in, sign up, lost
 * password, link by account and link by code. The constructor loads every screen and wires each
 * controller's listener, so buttons and completions swap the visible screen through showNode. It
 * queues the Stage's creation on the JavaFX thread. Signing in stores the credentials and starts
 * the account link query. Finishing either link screen closes the window and notifies the
 * registered listener on the FX thread.
 */
package com.ht.utilities.controllers;

import com.ht.serverservice.ServerService;
import com.ht.utilities.controllers.message.Message;
import com.ht.utilities.controllers.message.MessageManager;
import com.ht.utilities.models.strings.Strings;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

public class ActiveLicenseForm {

    private static final String TAG = ActiveLicenseForm.class.getSimpleName();

    /**
     * Loaded at a height of 30 px with its aspect ratio preserved.
     */
    private final Image LEXIBARLOGO_IMG = new Image(getClass().getResourceAsStream("/com/ht/utilities/ressources/images/logo-lexibar-odeo-couleur_30.png"), 0, 30, true, false);
    private final String BACKGROUND = "gray-background";

    private AnchorPane mContentAP;

    private Node mSignInNode;
    private Node mSignUpNode;
    private Node mLostPasswordNode;
    private Node mLinkByAccount;
    private Node mLinkByCode;

    private SignInController mSignInController;
    private SignUpController mSignUpController;
    private LostPasswordController mLostPasswordController;
    private LinkByAccountController mLinkByAccountController;
    private LinkByCodeController mLinkByCodeController;

    private Locale mLanguage;
    private String mEmail;
    private String mPassword;

    /**
     * Written under this object's lock in the setter and read under the same lock in
     * onNewLicenseActivated, so a listener set from another thread is seen.
     */
    private OnActiveLicenseFormActionListener mOnActiveLicenseFormActionListener;
    private Tooltip mSignInTT;

    public synchronized void setOnActiveLicenseFormActionListener(OnActiveLicenseFormActionListener l) {
        mOnActiveLicenseFormActionListener = l;
    }

    /**
     * The callback runs later on the FX thread. It is queued after close's own runLater, so the
     * window close is processed before the listener is called.
     */
    private void onNewLicenseActivated() {
        Platform.runLater(() -> {
            synchronized (ActiveLicenseForm.this) {
                if (mOnActiveLicenseFormActionListener != null)
                    mOnActiveLicenseFormActionListener.onNewLicenseActivated();
            }
        });
    }

    public ActiveLicenseForm() throws IOException {

        AnchorPane rootAP = new AnchorPane();
        rootAP.getStylesheets().add("com/ht/utilities/view/css/Utilities.css");
        rootAP.getStyleClass().add(BACKGROUND);

        //signin
        URL fxmlSignInLocation = null;
        FXMLLoader signInLoader;

        //signup
        URL fxmlSignUpLocation = null;
        FXMLLoader signUpLoader;

        //lostpassword
        URL fxmlLostPasswordLocation = null;
        FXMLLoader lostPasswordLoader;

        //linkByAccount
        URL fxmlLinkByAccountLocation = null;
        FXMLLoader linkByAccountLoader;

        //linkByCode
        URL fxmlLinkByCodeLocation = null;
        FXMLLoader linkByCodeLoader;

        mContentAP = new AnchorPane();

        AnchorPane.setBottomAnchor(mContentAP, 0.0);
        AnchorPane.setRightAnchor(mContentAP, 0.0);
        AnchorPane.setTopAnchor(mContentAP, 0.0);
        AnchorPane.setLeftAnchor(mContentAP, 0.0);

        ImageView lexibarLogo = new ImageView(LEXIBARLOGO_IMG);
        AnchorPane.setRightAnchor(lexibarLogo, 20.0);
        AnchorPane.setBottomAnchor(lexibarLogo, 20.0);

        rootAP.getChildren().addAll(mContentAP, lexibarLogo);
        mSignInTT = new Tooltip();
        mSignInTT.setShowDelay(Duration.ZERO);

        //SIGNIN
        fxmlSignInLocation = getClass().getResource("/com/ht/utilities/view/fxml/SignIn.fxml");

        signInLoader = new FXMLLoader();
        signInLoader.setLocation(fxmlSignInLocation);
        signInLoader.setBuilderFactory(new JavaFXBuilderFactory());

        // setLocation lets relative references inside the FXML resolve, while the markup itself is
        // read from the opened stream; getResource returns null for a missing file, which makes
        // openStream throw here.
        mSignInNode = signInLoader.load(fxmlSignInLocation.openStream());

        mSignInController = signInLoader.getController();
        // Sign in is the entry screen, so its back button is the only one disabled here; its BACK
        // action closes the whole window, and the other four screens' BACK actions lead back to
        // it.
        mSignInController.enableBackBtn(false);
        // The tooltip's text is set in setLanguage, so it follows later language changes.
        mSignInController.setToolTip(mSignInTT);

        //SIGNUP
        fxmlSignUpLocation = getClass().getResource("/com/ht/utilities/view/fxml/SignUp.fxml");

        signUpLoader = new FXMLLoader();
        signUpLoader.setLocation(fxmlSignUpLocation);
        signUpLoader.setBuilderFactory(new JavaFXBuilderFactory());

        mSignUpNode = signUpLoader.load(fxmlSignUpLocation.openStream());

        mSignUpController = signUpLoader.getController();
        mSignUpController.enableBackBtn(true);

        //LOSTPASSWORD
        fxmlLostPasswordLocation = getClass().getResource("/com/ht/utilities/view/fxml/LostPassword.fxml");

        lostPasswordLoader = new FXMLLoader();
        lostPasswordLoader.setLocation(fxmlLostPasswordLocation);
        lostPasswordLoader.setBuilderFactory(new JavaFXBuilderFactory());

        mLostPasswordNode = lostPasswordLoader.load(fxmlLostPasswordLocation.openStream());

        mLostPasswordController = lostPasswordLoader.getController();
        mLostPasswordController.enableBackBtn(true);

        //LINKBYACCOUNT
        fxmlLinkByAccountLocation = getClass().getResource("/com/ht/utilities/view/fxml/LinkByAccount.fxml");

        linkByAccountLoader = new FXMLLoader();
        linkByAccountLoader.setLocation(fxmlLinkByAccountLocation);
        linkByAccountLoader.setBuilderFactory(new JavaFXBuilderFactory());

        mLinkByAccount = linkByAccountLoader.load(fxmlLinkByAccountLocation.openStream());

        mLinkByAccountController = linkByAccountLoader.getController();
        mLinkByAccountController.enableBackBtn(true);

        //LINKBYCODE
        fxmlLinkByCodeLocation = getClass().getResource("/com/ht/utilities/view/fxml/LinkByCode.fxml");

        linkByCodeLoader = new FXMLLoader();
        linkByCodeLoader.setLocation(fxmlLinkByCodeLocation);
        linkByCodeLoader.setBuilderFactory(new JavaFXBuilderFactory());

        mLinkByCode = linkByCodeLoader.load(fxmlLinkByCodeLocation.openStream());

        mLinkByCodeController = linkByCodeLoader.getController();
        mLinkByCodeController.enableBackBtn(true);

        //LISTENERS
        //SIGNIN
        mSignInController.setOnSignInActionListener(new SignInController.OnSignInActionListener() {
            @Override
            public void onButtonPressedAction(SignInController.SignInAction signInAction) {
                // Sign up and lost password forms are reset before being shown, so input from an
                // earlier visit does not linger.
                switch (signInAction){
                    case LOSTPASSWORD:
                        mLostPasswordController.resetFields();
                        showNode(mLostPasswordNode);
                        break;
                    case SIGNUP:
                        mSignUpController.resetFields();
                        showNode(mSignUpNode);
                        break;
                    case BACK:
                        close();
                        break;
                }
            }

            // The credentials are kept in fields because the link by code screen later needs the
            // email.
            @Override
            public void onSignInDone(String email, String password) {
                mEmail = email;
                mPassword = password;

                // The link query starts before its screen fades in, so the screen can load while
                // the transition runs.
                mLinkByAccountController.queryLinkAccount(mEmail, mPassword);

                showNode(mLinkByAccount);
            }
        });

        //SIGNUP
        mSignUpController.setOnSignUpActionListener(new SignUpController.OnSignUpActionListener() {
            @Override
            public void onSignUpDone(String email) {
                // Sign up and lost password both finish by sending the user to sign in with the
                // email prefilled.
                mSignInController.setEmail(email);
                showNode(mSignInNode);
            }

            @Override
            public void onButtonPressedAction(SignUpController.SignUpAction signUpAction) {
                switch (signUpAction){
                    case BACK:
                        showNode(mSignInNode);
                        break;
                }
            }
        });

        //LOSTPASSWORD
        mLostPasswordController.setOnLostPasswordActionListener(new LostPasswordController.OnLostPasswordActionListener() {
            @Override
            public void onLostPasswordDone(String email) {
                mSignInController.setEmail(email);
                showNode(mSignInNode);
            }

            @Override
            public void onButtonPressedAction(LostPasswordController.LostPasswordAction lostPasswordAction) {
                switch (lostPasswordAction){
                    case BACK:
                        showNode(mSignInNode);
                        break;
                }
            }
        });

        //LINKBYACCOUNT
        mLinkByAccountController.setOnLinkByAccountActionListener(new LinkByAccountController.OnLinkByAccountActionListener() {
            @Override
            public void onButtonPressedAction(LinkByAccountController.LinkByAccountAction linkByAccountAction) {
                // LINKBYCODE carries over the email stored at sign in; on BACK the user returns to
                // sign in, where the credentials must be entered again.
                switch (linkByAccountAction){
                    case LINKBYCODE:
                        mLinkByCodeController.setEmail(mEmail);
                        showNode(mLinkByCode);
                        break;
                    case BACK:
                        showNode(mSignInNode);
                        break;
                }
            }

            // The link by account and link by code completion handlers follow the same order:
            // queue the close, then queue the listener notification.
            @Override
            public void onLinkByAccountDone() {
                close();
                onNewLicenseActivated();
            }
        });

        //LINKBYCODE
        mLinkByCodeController.setOnLinkByCodeActionListener(new LinkByCodeController.OnLinkByCodeActionListener() {
            @Override
            public void onLinkByCodeDone() {
                close();
                onNewLicenseActivated();
            }

            @Override
            public void onButtonPressedAction(LinkByCodeController.LinkByCodeAction linkByCodeAction) {
                switch (linkByCodeAction){
                    case BACK:
                        showNode(mSignInNode);
                        break;
                }
            }
        });

        // The Stage must be built on the FX thread, so mOwner stays null until this block runs.
        // The setLanguage call at its end applies the window title, which the constructor's own
        // setLanguage call skips while mOwner is null.
        Platform.runLater(() -> {

            mOwner = new Stage();
            mOwner.setResizable(false);
            mOwner.getIcons().add(new Image(getClass().getResourceAsStream("/com/ht/utilities/ressources/images/lexibar-icon-v3_30.png")));
            mOwner.setScene(new Scene(rootAP));
            mOwner.getScene().getStylesheets().add("com/ht/utilities/view/css/Utilities.css");
            mOwner.setWidth(540.0);
            mOwner.setHeight(640.0);

            // Starts at 540 x 640 and is shrunk to the primary screen's bounds, so on a screen 600
            // px tall the height becomes 600 and the width stays 540.
            if (mOwner.getHeight() > Screen.getPrimary().getBounds().getHeight()) {
                mOwner.setHeight(Screen.getPrimary().getBounds().getHeight());
            }

            if (mOwner.getWidth() > Screen.getPrimary().getBounds().getWidth()) {
                mOwner.setWidth(Screen.getPrimary().getBounds().getWidth());
            }

            setLanguage(mLanguage);
        });

        // Sets English as the default for all controllers and the tooltip at construction.
        setLanguage(Locale.ENGLISH);
    }

    public void freeRessources() {

    }

    @Override
    protected void finalize(){
    }

    /**
     * Null until the constructor's queued block runs. close, open, setOnShowing and setOnHiding
     * reach it only through runLater, which runs tasks in order, so they run after that block;
     * isShowing and setLanguage check for null instead.
     */
    private Stage mOwner;

    /**
     * Returns at once; all work is queued on the FX thread. The server check runs on its own
     * thread so it does not block the UI, and if the server is unreachable it posts a message
     * whose response closes the window.
     */
    public ActiveLicenseForm open() {

        Platform.runLater(() -> {

            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {

                            if (!ServerService.isServerAvailable(null)) {
                                MessageManager.addMessage(new Message(new MessageManager.OnMessageListener() {
                                    @Override
                                    public void onNewMessageRx(MessageManager.MessageRx messageRx) {
                                        close();
                                    }
                                }, 577, Strings.getString(mLanguage, "ACTIVEPRODUCT_FORM_SERVER_UNAVAILABLE"), Strings.getString(mLanguage, "MESSAGE_BTN_OK")));
                            }
                        }
                    },
                    TAG + ":" + new Exception().getStackTrace()[0].getMethodName() + ":" + new Exception().getStackTrace()[0].getLineNumber()
            ).start();

            // Each opening clears the email and shows sign in, whatever screen was visible when
            // the window was last closed.
            mSignInController.setEmail("");
            showNode(mSignInNode);
            mOwner.show();
            mOwner.toFront();

        });
        return this;
    }

    public void close() {
        Platform.runLater(() -> {
            mOwner.close();
        });
    }
    /**
     * Returns false until the Stage has been created.
     */
    public boolean isShowing() {
        if (mOwner != null)
            return mOwner.isShowing();
        else
            return false;
    }

    /**
     * The handler is attached on the FX thread once the Stage exists; returning this allows
     * chaining such as setOnShowing(h).open().
     */
    public ActiveLicenseForm setOnShowing(EventHandler<WindowEvent> event) {
        Platform.runLater(() -> {
            mOwner.setOnShowing(event);
        });
        return this;
    }
    public ActiveLicenseForm setOnHiding(EventHandler<WindowEvent> event) {
        Platform.runLater(() -> {
            mOwner.setOnHiding(event);
        });
        return this;
    }


    /**
     * Pushes the locale to all five controllers, then updates the title once the Stage exists, and
     * the sign-in tooltip.
     */
    public void setLanguage(Locale language) {
        mLanguage = language;
        mSignInController.setLanguage(mLanguage);
        mSignUpController.setLanguage(mLanguage);
        mLostPasswordController.setLanguage(mLanguage);
        mLinkByAccountController.setLanguage(mLanguage);
        mLinkByCodeController.setLanguage(mLanguage);

        if(mOwner != null)
        mOwner.setTitle(Strings.getString(mLanguage, "ACTIVEPRODUCT_FORM_TITLE"));

        mSignInTT.setText(Strings.getString(language, "SIGNIN_TOOLTIP_ACTIVELICENSE_PROCESS"));
    }

    /**
     * Null is ignored. The node is anchored to fill the content pane, which holds at most one
     * screen. A different screen fades out over 100 ms, is replaced, and the new one fades in over
     * 100 ms, 200 ms in all. The screen already shown is left untouched. In an empty pane the node
     * is added transparent and fades in.
     */
    private void showNode(Node newNode) {
        if (newNode != null ) {

            AnchorPane.setTopAnchor(newNode, 0.0);
            AnchorPane.setBottomAnchor(newNode, 0.0);
            AnchorPane.setLeftAnchor(newNode, 0.0);
            AnchorPane.setRightAnchor(newNode, 0.0);

            if (mContentAP.getChildren().size() != 0) {
                if (!mContentAP.getChildren().get(0).equals(newNode)) {

                    // The new node starts transparent so that it does not flash at full opacity
                    // when added in the fade-out's finish handler.
                    newNode.setOpacity(0.0);
                    FadeTransition fade1 = new FadeTransition(Duration.millis(100), mContentAP.getChildren().get(0));
                    fade1.setToValue(0.0);
                    fade1.setOnFinished(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent actionEvent) {
                            mContentAP.getChildren().clear();
                            mContentAP.getChildren().add(newNode);

                            FadeTransition fade2 = new FadeTransition(Duration.millis(100), newNode);
                            fade2.setToValue(1.0);
                            fade2.play();
                        }
                    });
                    fade1.play();
                }
            }
            else
            {
                newNode.setOpacity(0.0);
                mContentAP.getChildren().add(newNode);

                FadeTransition fade1 = new FadeTransition(Duration.millis(100), mContentAP.getChildren().get(0));
                fade1.setToValue(1.0);
                fade1.play();
            }
        }
    }

    /**
     * Called on the FX thread once a license link finishes through either link screen.
     */
    public interface OnActiveLicenseFormActionListener {
        void onNewLicenseActivated();
    }

}
