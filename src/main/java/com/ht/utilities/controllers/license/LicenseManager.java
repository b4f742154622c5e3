/*
 * Keeps the application's license state current. It asks the server service for the license once
 * at load, then every six hours through a repeating JavaFX timeline, and again whenever the
 * activation form reports an activation. Each answer is handled on the JavaFX thread by
 * mGetLicenseMessageListener, which compares it with mActiveLicense and, when it differs,
 * publishes it either at once or after a dialog for an unactivated or expired license. Those
 * dialogs offer the activation form or a buy link. Decoding errors show a dialog that reopens the
 * form or closes the application, and listeners get null.
 */
package com.ht.utilities.controllers.license;

import com.ht.serverservice.ServerMessage;
import com.ht.serverservice.ServerService;
import com.ht.serverservice.apiv2.param.Apiv2Exception;
import com.ht.serverservice.apiv2.param.license.License;
import com.ht.serverservice.apiv2.tasks.GetBuyLinkTask;
import com.ht.serverservice.apiv2.tasks.GetLicenseTask;
import com.ht.serverservice.apiv2.tasks.messages.GetBuyLinkMessage;
import com.ht.serverservice.apiv2.tasks.messages.GetLicenseMessage;
import com.ht.tools.Distribution;
import com.ht.tools.exception.HTException;
import com.ht.utilities.Application;
import com.ht.utilities.controllers.ActiveLicenseForm;
import com.ht.utilities.controllers.exception.ExceptionManager;
import com.ht.utilities.controllers.message.Message;
import com.ht.utilities.controllers.message.MessageManager;
import com.ht.utilities.models.strings.Strings;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

/**
 * Manager class for application's license. Accepts {@link LicenseMessageListener LicenseMessageListener}
 * to declare to report license's status changes.
 */
public class LicenseManager {
    /**
     * Source tag passed to every HTException built here, so the queued exceptions name this class.
     */
    private static final String TAG = LicenseManager.class.getSimpleName();
    /**
     * 6*60 = 360 minutes, so the renew timeline fires every six hours, and its first timed request
     * comes 360 minutes after load because the single key frame sits at that offset.
     */
    private static final int GET_LICENSE_DELAI_MIN = 6*60; /**< Server's license renew request timeout (in minutes). **/

    /**
     * Listeners told of each published license. Adding, removing and the notification loop all
     * lock LicenseManager.class, so another thread can't change the list while the loop walks it.
     */
    private static List<LicenseMessageListener> mLicenseMessageListener = new Vector<>();
    /**
     * Locale used for every dialog string and every exception built here. It stays English until
     * setLanguage is called.
     */
    private static Locale mLanguage = Locale.ENGLISH;
    /**
     * Activation form, created by load. It stays null before that, which is why setLanguage and
     * queryActiveLicenseShowForm check it first.
     */
    private static ActiveLicenseForm mActiveLicenseForm = null;
    /**
     * Last license published to listeners. It is null until a first server answer is accepted, and
     * the error path does not reset it.
     */
    private static License mActiveLicense = null;

    /**
     * As a static synchronized method this takes the same class lock as the loop in
     * onNewActiveLicense. A Vector keeps duplicates, so a listener added twice is notified twice.
     */
    public synchronized static void addLicenseEventInterface(LicenseMessageListener licenseMessageListener){
        mLicenseMessageListener.add(licenseMessageListener);
    }
    /**
     * Vector.remove drops only the first matching entry, so a listener added twice stays
     * registered once.
     */
    public synchronized static void removeLicenseEventInterface(LicenseMessageListener licenseMessageListener){
        mLicenseMessageListener.remove(licenseMessageListener);
    }

    /**
     * Callers pass the value they also assign to mActiveLicense, except the decoding-error path,
     * which passes null.
     */
    private static void onNewActiveLicense(final License activeLicense){
        // Posting to the JavaFX thread means listeners always run there, whichever thread
        // publishes.
        Platform.runLater(() -> {
            // The class lock is held for the whole loop, so add and remove calls from other
            // threads wait instead of changing the Vector under the for-each iterator.
            synchronized (LicenseManager.class) {
                for (LicenseMessageListener licenseEventInterface : mLicenseMessageListener) {
                    licenseEventInterface.onNewActiveLicense(activeLicense);
                }
            }
        });
    }

    /**
     * Creates the application's {@link ActiveLicenseForm}, starts the recurrent license query
     * and registers the given listener.
     * First license renew request will be executed when method calls.
     * See in details about license management: {@link ServerService#getLicense(GetLicenseTask.GetLicenseMessageListener) getLicense}
     * @param licenseEventinterface A listener notified of new active licenses.
     * @throws IOException
     */
    public static void load(LicenseMessageListener licenseEventinterface) throws IOException {
        // The form is created before any request is sent, so a server answer that later opens it
        // finds it set.
        mActiveLicenseForm = new ActiveLicenseForm();
        // When the form reports an activation, the server is asked again at once, so the change is
        // picked up without waiting up to six hours for the timeline.
        mActiveLicenseForm.setOnActiveLicenseFormActionListener(new ActiveLicenseForm.OnActiveLicenseFormActionListener() {
            @Override
            public void onNewLicenseActivated() {
                try {
                    ServerService.getLicense(mGetLicenseMessageListener);
                } catch (Exception e) {
                    // A failure to send the request is queued as a general exception in the
                    // current locale, and nothing is published for it.
                    ExceptionManager.add(new ExceptionManager(mLanguage, new HTException(HTException.Type.GENERAL, TAG, e)));
                }
            }
        });

        // The timeline is started on the JavaFX thread. INDEFINITE makes its single 360-minute
        // frame repeat, and nothing in this class stops it.
        Platform.runLater(() -> {
            mServerLicenseRequestTL.setCycleCount(Animation.INDEFINITE);
            mServerLicenseRequestTL.play();
        });

        // The listener is registered before the first request, so it is already in the list when
        // the first answer is published.
        addLicenseEventInterface(licenseEventinterface);

        // The first request is sent right away instead of waiting for the first timeline frame.
        // Its exceptions are reported, not thrown, so the declared IOException can only come from
        // the form setup above.
        try {
            ServerService.getLicense(mGetLicenseMessageListener);
        } catch (Exception e) {
            ExceptionManager.add(new ExceptionManager(mLanguage, new HTException(HTException.Type.GENERAL, TAG, e)));
        }
    }

    /**
     * Change the current license's user language. Language can be susequently changed.
     * @param language A new {@link Locale Locale}.
     */
    public static void setLanguage(Locale language){
        // The locale is stored even before load. The form gets it only if it already exists, and
        // load does not pass it to a form built later, so call this after load if the form should
        // follow it. Dialogs built afterwards read mLanguage when they are created.
        mLanguage = language;
        if(mActiveLicenseForm != null)
            mActiveLicenseForm.setLanguage(mLanguage);
    }

    /**
     * Get the current active license, if any. Otherwise will return null value.
     * @return {@link License License} if any valid license is active, else null.
     */
    public static License getActiveLicense(){
        // Plain read with no lock. The field is only assigned inside JavaFX-thread callbacks of
        // the answer handler.
        return mActiveLicense;
    }

    /**
     * To display {@link ActiveLicenseForm}, may be to update (new activation) license's pin code.
     * @param event a call back method which occurs when the window is shown.
     * @return returns {@code true} if the form exists and was opened, else {@code false}.
     */
    public static boolean queryActiveLicenseShowForm(EventHandler<WindowEvent> event){
        // Before load the form is null, and the call does nothing but return false.
        if(mActiveLicenseForm != null) {
            // The handler is set before open, so it applies to this opening.
            // mCloseApplicationMessageListener passes null here.
            mActiveLicenseForm.setOnShowing(event);
            mActiveLicenseForm.open();
            return true;
        }
        return false;
    }

    /**
     * Single-frame timeline whose handler sends a license request, repeated and started by load.
     * The handler reads mGetLicenseMessageListener only when it fires, so the textual order of
     * these static fields does not matter.
     */
    static Timeline mServerLicenseRequestTL = new Timeline(new KeyFrame(Duration.minutes(GET_LICENSE_DELAI_MIN),
            new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    try {
                        ServerService.getLicense(mGetLicenseMessageListener);
                    } catch (Exception e) {
                        ExceptionManager.add(new ExceptionManager(mLanguage, new HTException(HTException.Type.GENERAL, TAG, e)));
                    }
                }
            }));

    /**
     * Receives every license answer, whether from load, the timeline or the form callback, and
     * handles it on the JavaFX thread. A license equal to mActiveLicense is ignored. A different
     * one is published at once if activated and not expired, otherwise after the user answers a
     * dialog.
     */
    static GetLicenseTask.GetLicenseMessageListener mGetLicenseMessageListener = new GetLicenseTask.GetLicenseMessageListener() {
        @Override
        public void onGetLicenseEvent(final GetLicenseMessage licenseMessage) {
            Platform.runLater(() -> {
                try {
                    // Decoding uses the product's public path. On failure it throws
                    // Apiv2Exception, which jumps to the error dialogs below before any branch
                    // runs.
                    final License newLicense = licenseMessage.getLicense(Distribution.PRODUCTNAME.getPublicPath());
                    // An answer equal to the stored license produces no dialog and no
                    // notification, so the six-hourly check stays silent while nothing changes.
                    if(!License.isEqual(mActiveLicense, newLicense)){
                        // A null activation date takes the not-activated dialog. Its text has its
                        // first '#' replaced by the product name.
                        if (newLicense.getActivationDate() == null){
                        MessageManager.addMessage(new Message(new MessageManager.OnMessageListener() {
                            @Override
                            public void onNewMessageRx(MessageManager.MessageRx messageRx) {
                                // Every button path ends in publishing newLicense; on the CENTER
                                // path that only happens once the form is hidden.
                                switch (messageRx.MessageButton) {
                                    case CENTER:
                                        // Publishing is deferred to the form's hiding, so
                                        // listeners hear of the license only after the user leaves
                                        // the form.
                                        mActiveLicenseForm.setOnHiding(new EventHandler<WindowEvent>() {
                                            @Override
                                            public void handle(WindowEvent event) {
                                                // Assigns and publishes in one expression, using the
                                                // newLicense captured when this dialog was built,
                                                // not any newer answer.
                                                onNewActiveLicense(mActiveLicense=newLicense);
                                            }
                                        });
                                        mActiveLicenseForm.open();
                                        break;
                                    // Requests a buy link, then publishes the license on the next
                                    // step right after sending the request, without waiting for
                                    // the link answer.
                                    case LEFT:
                                        try {
                                            ServerService.getBuyLink(new GetBuyLinkTask.GetBuyLinkMessageListener() {
                                                @Override
                                                public void onGetBuyLinkEvent(GetBuyLinkMessage message) {
                                                    // The link answer is handled on the JavaFX thread
                                                    // because it may open a browser or show a dialog.
                                                    Platform.runLater(() -> {
                                                        switch (message.getResult()){
                                                            case SUCCESS:{
                                                                try {
                                                                    // Desktop.browse opens the URL in the default
                                                                    // browser. An IOException here gets the same
                                                                    // link-error dialog as an ERROR result.
                                                                    Desktop.getDesktop().browse(URI.create(message.getUrl()));
                                                                } catch (IOException e1) {
                                                                    MessageManager.addMessage(new Message(null,
                                                                            577,
                                                                            Strings.getString(mLanguage, "MESSAGE_OPEN_LINK_ERROR"),
                                                                            Strings.getString(mLanguage, "MESSAGE_BTN_OK")));
                                                                }
                                                            }
                                                            break;
                                                            case ERROR:{
                                                                MessageManager.addMessage(new Message(null,
                                                                        577,
                                                                        Strings.getString(mLanguage, "MESSAGE_OPEN_LINK_ERROR"),
                                                                        Strings.getString(mLanguage, "MESSAGE_BTN_OK")));
                                                            }
                                                            break;
                                                            // Any other result shows nothing.
                                                            default:
                                                                break;
                                                        }
                                                    });
                                                }
                                                @Override
                                                public void onServerServiceEvent(ServerMessage message) {
                                                    // Only a BUSY server status gets a dialog; every
                                                    // other status is ignored.
                                                    Platform.runLater(() -> {
                                                        switch (message.getServerStatus()){
                                                            case BUSY: {
                                                                MessageManager.addMessage(new Message(new MessageManager.OnMessageListener() {
                                                                    @Override
                                                                    public void onNewMessageRx(MessageManager.MessageRx messageRx) {
                                                                        // CENTER leaves the connection as it is, and any
                                                                        // other button calls abordConnection on that same
                                                                        // server message.
                                                                        switch (messageRx.MessageButton){
                                                                            case CENTER:break;
                                                                            default:{
                                                                                message.abordConnection();
                                                                            }break;
                                                                        }}
                                                                }, 707,
                                                                        Strings.getString(mLanguage, "MESSAGE_SERVER_BUSY"),
                                                                        Strings.getString(mLanguage, "SUB_MESSAGE_SERVER_BUSY"),
                                                                        Strings.getString(mLanguage, "MESSAGE_BTN_YES"),Strings.getString(mLanguage, "MESSAGE_BTN_NO")));
                                                            }break;
                                                            default:break;
                                                        }
                                                    });
                                                }
                                            });
                                        } catch (Exception e) {
                                            // A failure to send the link request is reported, and
                                            // the license is still published on the next line.
                                            ExceptionManager.add(new ExceptionManager(mLanguage, new HTException(HTException.Type.GENERAL, TAG, e)));
                                        }
                                        onNewActiveLicense(mActiveLicense=newLicense);
                                        break;
                                    default:
                                        // Any other button publishes the license with no further
                                        // action.
                                        onNewActiveLicense(mActiveLicense=newLicense);
                                        break;
                                }
                            }
                        }, 737,
                                Strings.getString(mLanguage, "MESSAGE_LICENSE_NOT_ACTIVATED").replaceFirst("#", Distribution.PRODUCTNAME.toString()),
                                Strings.getString(mLanguage, "MESSAGE_BTN_BUY"),
                                Strings.getString(mLanguage, "MESSAGE_BTN_YES"),
                                Strings.getString(mLanguage, "MESSAGE_BTN_NO")));
                    } else if((newLicense.isSubscriptionExpired())){
                            // For an expired subscription, CENTER requests a buy link and then
                            // publishes, and any other button just publishes. Either way the
                            // expired license becomes active.
                            MessageManager.addMessage(new Message(new MessageManager.OnMessageListener() {
                                @Override
                                public void onNewMessageRx(MessageManager.MessageRx messageRx) {
                                    switch (messageRx.MessageButton) {
                                        case CENTER:
                                            try {
                                                ServerService.getBuyLink(new GetBuyLinkTask.GetBuyLinkMessageListener() {
                                                    @Override
                                                    public void onGetBuyLinkEvent(GetBuyLinkMessage message) {
                                                        Platform.runLater(() -> {
                                                            // Same link handling as the not-activated dialog:
                                                            // browse on SUCCESS, show the link-error dialog on
                                                            // ERROR or a browse failure, and do nothing
                                                            // otherwise.
                                                            switch (message.getResult()){
                                                                case SUCCESS:{
                                                                    try {
                                                                        Desktop.getDesktop().browse(URI.create( message.getUrl()));
                                                                    } catch (IOException e1) {
                                                                        MessageManager.addMessage(new Message(null,
                                                                                577,
                                                                                Strings.getString(mLanguage, "MESSAGE_OPEN_LINK_ERROR"),
                                                                                Strings.getString(mLanguage, "MESSAGE_BTN_OK")));
                                                                    }
                                                                }
                                                                break;
                                                                case ERROR:{
                                                                    MessageManager.addMessage(new Message(null,
                                                                            577,
                                                                            Strings.getString(mLanguage, "MESSAGE_OPEN_LINK_ERROR"),
                                                                            Strings.getString(mLanguage, "MESSAGE_BTN_OK")));
                                                                }
                                                            default:
                                                                break;
                                                            }
                                                        });
                                                    }
                                                    @Override
                                                    public void onServerServiceEvent(ServerMessage message) {
                                                        Platform.runLater(() -> {
                                                            // As above, only BUSY is shown, and a non-CENTER
                                                            // answer aborts that connection.
                                                            switch (message.getServerStatus()){
                                                                case BUSY: {
                                                                    MessageManager.addMessage(new Message(new MessageManager.OnMessageListener() {
                                                                        @Override
                                                                        public void onNewMessageRx(MessageManager.MessageRx messageRx) {
                                                                            switch (messageRx.MessageButton){
                                                                                case CENTER:break;
                                                                                default:{
                                                                                    message.abordConnection();
                                                                                }break;
                                                                            }}
                                                                    }, 707,
                                                                            Strings.getString(mLanguage, "MESSAGE_SERVER_BUSY"),
                                                                            Strings.getString(mLanguage, "SUB_MESSAGE_SERVER_BUSY"),
                                                                            Strings.getString(mLanguage, "MESSAGE_BTN_YES"),Strings.getString(mLanguage, "MESSAGE_BTN_NO")));
                                                                }break;
                                                                default:break;
                                                            }
                                                        });
                                                    }
                                                });
                                            } catch (Exception e) {
                                                ExceptionManager.add(new ExceptionManager(mLanguage, new HTException(HTException.Type.GENERAL, TAG, e)));
                                            }
                                            // The license is published as soon as the link request
                                            // is sent, whether or not it succeeds.
                                            onNewActiveLicense(mActiveLicense=newLicense);
                                                break;
                                        default:
                                            onNewActiveLicense(mActiveLicense=newLicense);
                                            break;
                                    }
                                }
                            }, 705,
                                    Strings.getString(mLanguage, "MESSAGE_LICENSE_SUBSCRIPTION_EXPIRED").replaceFirst("#", Distribution.PRODUCTNAME.toString()),
                                    Strings.getString(mLanguage, "MESSAGE_BTN_YES"),
                                    Strings.getString(mLanguage, "MESSAGE_BTN_NO")));
                    } else {
                            // Activated and not expired, so it is published directly with no
                            // dialog.
                            onNewActiveLicense(mActiveLicense=newLicense);
                    }}
                } catch (Apiv2Exception e) {
                    // Each listed code shows the same not-valid headline with its own detail; for
                    // example 102 selects SUB_MESSAGE_SERVER_LICENSE_OUTOFSYNC and 200 selects
                    // SUB_MESSAGE_SERVER_LICENSE_MAXCALREACHED. All of them use
                    // mCloseApplicationMessageListener, so the button pressed either reopens the
                    // form or closes the application.
                    switch (e.ExceptionType.getCode()){
                        case 100:{
                            MessageManager.addMessage(new Message(mCloseApplicationMessageListener, 1155,
                                    Strings.getString(mLanguage, "MESSAGE_LOCAL_LICENSE_NOTVALID"),
                                    Strings.getString(mLanguage, "SUB_MESSAGE_SERVER_LICENSE_CLONED"),
                                    Strings.getString(mLanguage, "MESSAGE_BTN_OK")));
                        } break;
                        case 101:{
                            MessageManager.addMessage(new Message(mCloseApplicationMessageListener, 1155,
                                    Strings.getString(mLanguage, "MESSAGE_LOCAL_LICENSE_NOTVALID"),
                                    Strings.getString(mLanguage, "SUB_MESSAGE_SERVER_LICENSE_IO"),
                                    Strings.getString(mLanguage, "MESSAGE_BTN_OK")));
                        } break;
                        case 102:{
                            MessageManager.addMessage(new Message(mCloseApplicationMessageListener, 1155,
                                    Strings.getString(mLanguage, "MESSAGE_LOCAL_LICENSE_NOTVALID"),
                                    Strings.getString(mLanguage, "SUB_MESSAGE_SERVER_LICENSE_OUTOFSYNC"),
                                    Strings.getString(mLanguage, "MESSAGE_BTN_OK")));
                        } break;
                        case 200:{
                            MessageManager.addMessage(new Message(mCloseApplicationMessageListener, 1155,
                                    Strings.getString(mLanguage, "MESSAGE_LOCAL_LICENSE_NOTVALID"),
                                    Strings.getString(mLanguage, "SUB_MESSAGE_SERVER_LICENSE_MAXCALREACHED"),
                                    Strings.getString(mLanguage, "MESSAGE_BTN_OK")));
                        } break;
                        case 202:{
                            MessageManager.addMessage(new Message(mCloseApplicationMessageListener, 1155,
                                    Strings.getString(mLanguage, "MESSAGE_LOCAL_LICENSE_NOTVALID"),
                                    Strings.getString(mLanguage, "SUB_MESSAGE_SERVER_LICENSE_EXPIRED"),
                                    Strings.getString(mLanguage, "MESSAGE_BTN_OK")));
                        } break;
                        // Unlisted codes show no dialog but still reach the null notification
                        // below.
                        default:
                            break;
                    }
                    // Listeners receive null, but mActiveLicense is not cleared. getActiveLicense
                    // keeps returning the last accepted license, and a later answer equal to it is
                    // still skipped by the isEqual check.
                    onNewActiveLicense(null);
                }
            });
        }

        // Server status events for license requests are ignored, so a busy server during a license
        // check shows nothing.
        @Override
        public void onServerServiceEvent(ServerMessage serverMessage) {}
    };

    /**
     * Shared by every license-error dialog above. It decides between staying in the application
     * and leaving it.
     */
    static MessageManager.OnMessageListener mCloseApplicationMessageListener = new MessageManager.OnMessageListener() {
        @Override
        public void onNewMessageRx(MessageManager.MessageRx messageRx) {
            switch (messageRx.MessageButton){
                case CENTER:{
                    // CENTER reopens the activation form with no showing handler, and the
                    // application keeps running. If load never ran, the call just returns false.
                    queryActiveLicenseShowForm(null);
                }
                break;
                default:
                    // Any other button calls Application.close with status 0.
                    Application.close(0);
            }
        }
    };

    /**
     * An interface to define a new generated application's license's listener. By defining instance of the
     * interface, will be assured to receiving application's new active licenses.
     */
    public interface LicenseMessageListener{
        /**
         * Called when a new active application's license is available.
         * @param activeLicense A description of new active application's licence.
         */
        public void onNewActiveLicense(License activeLicense);
    }

}
