/*
 * Drives a JavaFX screen that links the product to one of a user's accounts using an email and
 * password. queryLinkAccount stores the credentials, asks ServerService for the accounts that are
 * ready to activate, and fills the AccountListView. Picking an account opens a confirmation
 * message, and its CENTER button starts activeLicenseByCredentials with the stored credentials and
 * that account's id. Server callbacks are moved onto the FX thread with Platform.runLater before
 * they touch any control. Navigation requests and completion go to one registered listener, which
 * is read and written under the controller's own monitor.
 */
package com.ht.utilities.controllers;

import com.ht.serverservice.ServerMessage;
import com.ht.serverservice.ServerService;
import com.ht.serverservice.apiv2.param.Apiv2Exception;
import com.ht.serverservice.apiv2.tasks.ActiveLicenseTask;
import com.ht.serverservice.apiv2.tasks.GetReadyToActivateAccountsTask;
import com.ht.serverservice.apiv2.tasks.messages.ActiveLicenseMessage;
import com.ht.serverservice.apiv2.tasks.messages.GetReadyToActivateAccountsMessage;
import com.ht.tools.Distribution;
import com.ht.tools.exception.HTException;
import com.ht.utilities.controllers.exception.ExceptionManager;
import com.ht.utilities.controllers.message.Message;
import com.ht.utilities.controllers.message.MessageManager;
import com.ht.utilities.models.strings.Strings;

import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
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

public class LinkByAccountController implements Initializable {
    /**
     * Passed as the source name in every HTException this controller reports.
     */
    private static final String TAG = LinkByAccountController.class.getSimpleName();
    
    /**
     * Navigation requests sent to the listener: BACK from the back button or ESCAPE, and
     * LINKBYCODE from the association code button or when the server returns no account list.
     */
    public static enum LinkByAccountAction{BACK, LINKBYCODE};
    /**
     * Loaded once per controller instance. A requested width of 0 with preserveRatio true makes
     * the width follow the 30-pixel height, and smoothing is off.
     */
    private final Image TOOLTIP_IMG = new Image(getClass().getResourceAsStream("/com/ht/utilities/ressources/images/help_30.png"),0,30,true,false); //Tooltip

    /**
     * Both callbacks are always invoked from Platform.runLater, so implementations run on the FX
     * thread.
     */
    public interface OnLinkByAccountActionListener {
        public abstract void onButtonPressedAction(LinkByAccountAction linkByAccountAction);
        public abstract void onLinkByAccountDone();
    }
    /**
     * Synchronized on the same monitor as the dispatch blocks below, so replacing the listener
     * cannot interleave with a callback in progress. Passing null is allowed, and events are then
     * dropped.
     */
    public synchronized void setOnLinkByAccountActionListener(OnLinkByAccountActionListener l) {
        mOnLinkByAccountActionListener = l;
    }
    private OnLinkByAccountActionListener mOnLinkByAccountActionListener;
    /**
     * The listener is read when the posted task runs, not when this method is called, so a
     * listener set or cleared in between is the one that receives the action.
     */
    private void onButtonPressedAction(LinkByAccountAction linkByAccountAction) {
        Platform.runLater(() -> {
            synchronized (LinkByAccountController.this) {
                if(mOnLinkByAccountActionListener != null) {
                    mOnLinkByAccountActionListener.onButtonPressedAction(linkByAccountAction);
                }

            }
        });
    }
    
    /**
     * Same dispatch as onButtonPressedAction. It is reached only after a successful activation,
     * once the user dismisses the success message.
     */
    private void onLinkByAccountDone() {
        Platform.runLater(() -> {
            synchronized (LinkByAccountController.this) {
                if(mOnLinkByAccountActionListener != null) {
                    mOnLinkByAccountActionListener.onLinkByAccountDone();
                }

            }
        });
    }
    
    /**
     * Builds the account list inside mContentSP and wires every handler. setLanguage runs last, so
     * mLanguage stays null until then. The handlers read mLanguage only when they fire, so they
     * use whatever language is current at that moment.
     */
    public void initialize(URL url, ResourceBundle rb) {
        mAccountLV = new AccountListView();
        mContentSP.getChildren().add(mAccountLV);
        mAccountLV.setOnAccountListViewListener(new AccountListView.OnAccountListViewListener() {
            @Override
            public void onAccountSelected(AccountListViewElement item) {
                // Asks the user to confirm the chosen account, with the account name as the second
                // line. Only the CENTER button goes on to activation, and every other button does
                // nothing.
                MessageManager.addMessage(new Message(new MessageManager.OnMessageListener() {
                    @Override
                    public void onNewMessageRx(MessageManager.MessageRx messageRx) {
                        switch (messageRx.MessageButton) {
                            case CENTER:
                                try {
                                    // Clears any earlier error and shows the progress pane before
                                    // the asynchronous request. The pane is hidden again in
                                    // onActiveLicenseEvent.
                                    mMessageLb.setText("");
                                    mProgressSP.setVisible(true);
                                    // Uses the email and password from the last queryLinkAccount
                                    // call, and converts the numeric account id to a string for
                                    // the request.
                                    ServerService.activeLicenseByCredentials(mEmail, mPassword, String.valueOf(item.getAccountId()), new ActiveLicenseTask.ActiveLicenseMessageListener() {
                                        @Override
                                        public void onActiveLicenseEvent(ActiveLicenseMessage activeLicenseMessage) {
                                            // The result can arrive on a non-FX thread, so all UI
                                            // work is posted back to the FX thread.
                                            Platform.runLater(() -> {
                                                mProgressSP.setVisible(false);
                                                switch (activeLicenseMessage.getResult()) {
                                                    case SUCCESS:
                                                        // On success, pressing any button on the
                                                        // confirmation message reports completion through
                                                        // onLinkByAccountDone.
                                                        MessageManager.addMessage(new Message(new MessageManager.OnMessageListener() {
                                                            @Override
                                                            public void onNewMessageRx(MessageManager.MessageRx messageRx) {
                                                                onLinkByAccountDone();
                                                            }
                                                        }, Message.MODE_MESSAGE | Message.MODE_CENTER_BUTTON | Message.MODE_READY_IMG, Strings.getString(mLanguage,"LINK_SUCCESS"), Strings.getString(mLanguage,"MESSAGE_BTN_OK")));
                                                        break;
                                                    case ERROR:
                                                        // Maps each error code to a localized label text.
                                                        // Some resource keys differ from the enum names:
                                                        // USER_INVALID_PASSOWRD uses a key ending in
                                                        // PASSWORD, and PERSONNALTOKED_EXPIRED uses one
                                                        // ending in PERSONNALTOKEN_EXPIRED. Keep this in
                                                        // mind when editing the string resources.
                                                        switch (activeLicenseMessage.getErrorCode()) {
                                                            case USER_UNEXIST :
                                                                mMessageLb.setText(Strings.getString(mLanguage,"SERVER_ERR_ACTIVELICENSEMESSAGE_USER_UNEXIST"));
                                                                break;
                                                            case USER_INVALID_PASSOWRD :
                                                                mMessageLb.setText(Strings.getString(mLanguage,"SERVER_ERR_ACTIVELICENSEMESSAGE_USER_INVALID_PASSWORD"));
                                                                break;
                                                            case ACCOUNT_UNEXIST :
                                                                mMessageLb.setText(Strings.getString(mLanguage,"SERVER_ERR_ACTIVELICENSEMESSAGE_ACCOUNT_UNEXIST"));
                                                                break;
                                                            case DISTRIBUTION_UNEXIST :
                                                                mMessageLb.setText(Strings.getString(mLanguage,"SERVER_ERR_ACTIVELICENSEMESSAGE_DISTRIBUTION_UNEXIST"));
                                                                break;
                                                            case INVALID_EMAIL :
                                                                mMessageLb.setText(Strings.getString(mLanguage,"SERVER_ERR_ACTIVELICENSEMESSAGE_INVALID_EMAIL"));
                                                                break;
                                                            case MAX_ACTIVATIONS_REACHED :
                                                                mMessageLb.setText(Strings.getString(mLanguage,"SERVER_ERR_ACTIVELICENSEMESSAGE_MAX_ACTIVATIONS_REACHED"));
                                                                break;
                                                            case PERMISSION_DENIED :
                                                                mMessageLb.setText(Strings.getString(mLanguage,"SERVER_ERR_ACTIVELICENSEMESSAGE_PERMISSION_DENIED"));
                                                                break;
                                                            case JWTTOKEN_NOTVALID :
                                                                mMessageLb.setText(Strings.getString(mLanguage,"SERVER_ERR_ACTIVELICENSEMESSAGE_JWTTOKEN_NOTVALID"));
                                                                break;
                                                            case PERSONNALTOKEN_REVOKED :
                                                                mMessageLb.setText(Strings.getString(mLanguage,"SERVER_ERR_ACTIVELICENSEMESSAGE_PERSONNALTOKEN_REVOKED"));
                                                                break;
                                                            case CLIENT_REVOKED :
                                                                mMessageLb.setText(Strings.getString(mLanguage,"SERVER_ERR_ACTIVELICENSEMESSAGE_CLIENT_REVOKED"));
                                                                break;
                                                            case PERSONNALTOKED_EXPIRED :
                                                                mMessageLb.setText(Strings.getString(mLanguage,"SERVER_ERR_ACTIVELICENSEMESSAGE_PERSONNALTOKEN_EXPIRED"));
                                                                break;
                                                            case UNDEFINED :
                                                                mMessageLb.setText(Strings.getString(mLanguage,"SERVER_ERR_ACTIVELICENSEMESSAGE_UNDEFINED"));
                                                                break;
                                                            // Any code not listed above falls back to the
                                                            // generic server error text.
                                                            default :
                                                                mMessageLb.setText(Strings.getString(mLanguage,"FORM_SERVER_ERR"));
                                                        }
                                                    }
                                                });
                                        }

                                        // Only a BUSY status is acted on, and every other status
                                        // is ignored. This callback does not change the progress
                                        // pane.
                                        @Override
                                        public void onServerServiceEvent(ServerMessage message) {
                                            Platform.runLater(() -> {
                                                switch (message.getServerStatus()) {
                                                    case BUSY:
                                                        MessageManager.addMessage(new Message(new MessageManager.OnMessageListener() {
                                                            @Override
                                                            public void onNewMessageRx(MessageManager.MessageRx messageRx) {
                                                                // CENTER leaves the pending request running. Any
                                                                // other button aborts it through abordConnection.
                                                                switch (messageRx.MessageButton) {
                                                                    case CENTER:
                                                                        break;
                                                                    default:
                                                                        message.abordConnection();
                                                                }
                                                            }
                                                        }, Message.MODE_MESSAGE | Message.MODE_SUB_MESSAGE | Message.MODE_CENTER_BUTTON | Message.MODE_RIGHT_BUTTON | Message.MODE_WARNING_IMG, Strings.getString(mLanguage,"MESSAGE_SERVER_BUSY"), Strings.getString(mLanguage,"SUB_MESSAGE_SERVER_BUSY"), Strings.getString(mLanguage,"MESSAGE_BTN_YES"), Strings.getString(mLanguage,"MESSAGE_BTN_NO")));
                                                        break;
                                                    default:
                                                }
                                            });
                                        }
                                    });
                                } catch (Exception e) {
                                    mProgressSP.setVisible(false);
                                    // Catches exceptions thrown while starting the request, not
                                    // errors reported later through the callbacks, and hands them
                                    // to ExceptionManager wrapped as a GENERAL HTException.
                                    ExceptionManager.add(new ExceptionManager(mLanguage, new HTException(HTException.Type.GENERAL, TAG, e)));
                                }
                            break;
                            default:
                        }
                    }
                }, Message.MODE_MESSAGE | Message.MODE_SUB_MESSAGE | Message.MODE_CENTER_BUTTON | Message.MODE_RIGHT_BUTTON | Message.MODE_READY_IMG, Strings.getString(mLanguage,"LINKBYACCOUNT_CONFIRM"),item.getAccountName(),Strings.getString(mLanguage,"MESSAGE_BTN_YES"),Strings.getString(mLanguage,"MESSAGE_BTN_NO")));                
            }
        });
        // Requests a switch to linking by code. The screen change is left to the listener.
        mAssociationCodeBtn.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent click) {
                onButtonPressedAction(LinkByAccountAction.LINKBYCODE);
            }
        });
        
        
        // Key events reach this pane only when it or one of its descendants has focus, and only
        // ESCAPE is handled.
        AccountSelectAP.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent ke) {
                switch (ke.getCode()) {
                    case ESCAPE :
                        onButtonPressedAction(LinkByAccountAction.BACK);
                        break;
                }
            }
        });
        mBackBtn.setOnMouseClicked((MouseEvent ME)->{
            onButtonPressedAction(LinkByAccountAction.BACK);
        });
        setLanguage(Locale.ENGLISH);
    }
    public void freeRessources() {
    }
    @Override
    protected void finalize() {
    };
    
    /**
     * The annotation applies only to AccountSelectAP. The fields below are public, so FXMLLoader
     * can inject them by fx:id without it.
     */
    @FXML
    public AnchorPane AccountSelectAP;
    public AnchorPane DPIAwareAP;
    public Label mTitleLb;
    public Label mSubTitleLb;
    public StackPane mContentSP;
    public Button mAssociationCodeBtn;
    public StackPane mBackSP;
    public Button mBackBtn;
    public Label mMessageLb;
    public StackPane mProgressSP;

    /**
     * Set by setLanguage and read by every Strings lookup.
     */
    private Locale mLanguage;
    /**
     * mEmail and mPassword are kept from queryLinkAccount so that a later account selection can
     * activate with the same credentials.
     */
    private String mEmail;
    private String mPassword;
    /**
     * Created in initialize, so queryLinkAccount must not be called before initialize.
     */
    private AccountListView mAccountLV;

    /**
     * A null tooltip removes the help icon but does not clear a tooltip that was set on the title
     * label earlier.
     */
    public void setToolTip(Tooltip toolTip) {
        if(toolTip == null) {
            mTitleLb.setGraphic(null);
        } else {
            mTitleLb.setGraphic(new ImageView(TOOLTIP_IMG));
            mTitleLb.setTooltip(toolTip);
        }
    }
    
    /**
     * Removing a button that is already absent has no effect. The contains check avoids adding the
     * same node twice, which JavaFX rejects. Re-adding puts the button at the end of mBackSP's
     * children.
     */
    public void enableBackBtn(boolean value) {
        if(!value) {
            mBackSP.getChildren().remove(mBackBtn);
        } else {
            if(!mBackSP.getChildren().contains(mBackBtn)) {
                mBackSP.getChildren().add(mBackBtn);
            }
        } 
    }
    
    /**
     * Must run on the FX thread after initialize, since it touches controls directly. Each call
     * replaces the stored credentials used by later activation.
     */
    public void queryLinkAccount(String email, String password) {
        mEmail = email;
        mPassword = password;
        try {
            // Empties the list first, so accounts from an earlier query are not shown while the
            // new one is pending or after it fails.
            mAccountLV.setAccountLst(null);
            mMessageLb.setText("");
            mProgressSP.setVisible(true);
            // Asynchronous, with results delivered through the listener below. The progress pane
            // stays visible until onGetReadyToActivateAccountsEvent hides it, or the call fails.
            ServerService.getReadyToActivateAccounts(mEmail, mPassword, new GetReadyToActivateAccountsTask.GetReadyToActivateAccountsMessageListener() {
                @Override
                public void onGetReadyToActivateAccountsEvent(GetReadyToActivateAccountsMessage getReadyToActivateAccountsMessage) {
                    Platform.runLater(() -> {
                        mProgressSP.setVisible(false);
                        switch (getReadyToActivateAccountsMessage.getResult()) {
                            // Error codes are mapped to localized texts in mMessageLb. The list
                            // stays empty.
                            case ERROR:
                                switch (getReadyToActivateAccountsMessage.getErrorCode()) {
                                    case USER_UNEXIST :
                                        mMessageLb.setText(Strings.getString(mLanguage,"SERVER_ERR_GETREADYTOACTIVATEACCOUNTSMESSAGE_USER_UNEXIST"));
                                        break;
                                    case USER_INVALID_PASSOWRD :
                                        mMessageLb.setText(Strings.getString(mLanguage,"SERVER_ERR_GETREADYTOACTIVATEACCOUNTSMESSAGE_USER_INVALID_PASSOWRD"));
                                        break;
                                    case INVALID_IDENTIFIER :
                                        mMessageLb.setText(Strings.getString(mLanguage,"SERVER_ERR_GETREADYTOACTIVATEACCOUNTSMESSAGE_INVALID_IDENTIFIER"));
                                        break;
                                    case UNDEFINED :
                                        mMessageLb.setText(Strings.getString(mLanguage,"SERVER_ERR_GETREADYTOACTIVATEACCOUNTSMESSAGE_UNDEFINED"));
                                        break;
                                    default :
                                        mMessageLb.setText(Strings.getString(mLanguage,"FORM_SERVER_ERR"));
                                    }
                                break;
                            case SUCCESS:
                                try {
                                    // The accounts are taken for the product's public path. A null
                                    // list means there is nothing to pick, so the screen asks to
                                    // switch to linking by code. A non-null empty list is shown as
                                    // it is.
                                    if(getReadyToActivateAccountsMessage.getAccounts(Distribution.PRODUCTNAME.getPublicPath()).getAccountLst() == null) {
                                        onButtonPressedAction(LinkByAccountAction.LINKBYCODE);
                                    } else {
                                        mAccountLV.setAccountLst(getReadyToActivateAccountsMessage.getAccounts(Distribution.PRODUCTNAME.getPublicPath()).getAccountLst());
                                    }
                                } catch (Apiv2Exception ex) {
                                    mMessageLb.setText(Strings.getString(mLanguage,"FORM_SERVER_ERR"));
                                }
                        }
                    });
                }

                @Override
                public void onServerServiceEvent(ServerMessage message) {
                    // Same BUSY handling as for activation: CENTER keeps waiting, and any other
                    // button calls abordConnection.
                    Platform.runLater(() -> {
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
                                        }
                                    }
                                }, Message.MODE_MESSAGE | Message.MODE_SUB_MESSAGE | Message.MODE_CENTER_BUTTON | Message.MODE_RIGHT_BUTTON | Message.MODE_WARNING_IMG, Strings.getString(mLanguage,"MESSAGE_SERVER_BUSY"), Strings.getString(mLanguage,"SUB_MESSAGE_SERVER_BUSY"), Strings.getString(mLanguage,"MESSAGE_BTN_YES"), Strings.getString(mLanguage,"MESSAGE_BTN_NO")));
                                break;
                            default:
                        }
                    });
                }
            });
        } catch (Exception e) {
            mProgressSP.setVisible(false);
            ExceptionManager.add(new ExceptionManager(mLanguage, new HTException(HTException.Type.GENERAL, TAG, e)));
        }
    }
    
    /**
     * Re-labels only the fixed texts. Text already shown in mMessageLb keeps its old language,
     * while messages and errors shown afterwards use the new locale.
     */
    public void setLanguage(Locale language) {
        mLanguage = language;
        mTitleLb.setText(Strings.getString(language,"LINKBYACCOUNT_TITLE"));
        mSubTitleLb.setText(Strings.getString(language,"LINKBYACCOUNT_SUBTITLE"));
        mAssociationCodeBtn.setText(Strings.getString(language,"LINKBYACCOUNT_BTN"));
        mBackBtn.setText(Strings.getString(language,"BACK_BTN"));
    }
}
