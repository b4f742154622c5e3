/*
 * Keeps the program's single active profile as static state and links the profile selection form,
 * the server's connection calls and the session history held by SessionsXml. load must run first:
 * it reads the history and wires the form so that a chosen profile opens a server connection. It
 * also registers a shutdown hook that closes the open connection and starts a timeline that
 * refreshes that connection every 15 minutes. querySelectProfileShowForm closes any open
 * connection before showing the form again. Server results are handled on the JavaFX thread, where
 * each history change is saved at once and listeners learn the new active profile, or null.
 */
package com.ht.utilities.controllers.profile;

import com.ht.serverservice.ServerMessage;
import com.ht.serverservice.ServerService;
import com.ht.serverservice.apiv2.param.profiles.Profile;
import com.ht.serverservice.apiv2.tasks.CloseConnectionTask;
import com.ht.serverservice.apiv2.tasks.OpenConnectionTask;
import com.ht.serverservice.apiv2.tasks.RefreshConnectionTask;
import com.ht.serverservice.apiv2.tasks.messages.CloseConnectionMessage;
import com.ht.serverservice.apiv2.tasks.messages.OpenConnectionMessage;
import com.ht.serverservice.apiv2.tasks.messages.RefreshConnectionMessage;
import com.ht.tools.Distribution;
import com.ht.tools.exception.HTException;
import com.ht.utilities.controllers.SelectProfileForm;
import com.ht.utilities.controllers.exception.ExceptionManager;
import com.ht.utilities.controllers.message.Message;
import com.ht.utilities.controllers.message.MessageManager;
import com.ht.utilities.models.strings.Strings;

import java.io.IOException;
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

public class ProfileManager{
    /**
     * Used as the source tag for reported exceptions and in the shutdown thread's name.
     */
    private final static String TAG = ProfileManager.class.getSimpleName();

    /**
     * Refresh period, in minutes, for the connection timeline.
     */
    private final static int GET_CONNECTION_DELAI_MIN = 15;

    /**
     * Callback for changes of the active profile; the argument is null when no profile is active.
     */
    public interface ProfileMessageListener {
        void onNewActiveProfile(Profile profile);
    }


    // Event manager
    private static List<ProfileMessageListener> mProfileMessageListener = new Vector<>();
    /**
     * Static synchronized methods lock ProfileManager.class, the same lock held while listeners
     * are notified, so adds and removes wait for a running notification to finish.
     */
    public static synchronized void addProfileEventInterface(ProfileMessageListener listener) {
        mProfileMessageListener.add(listener);
    }
    public static synchronized void removeProfileEventInterface(ProfileMessageListener listener) {
        mProfileMessageListener.remove(listener);
    }
    /**
     * Notifies every registered listener on the JavaFX thread; newProfile is captured when the
     * task is queued, so a later change to mActiveProfile does not alter a notification that is
     * already waiting.
     */
    private static void onNewActiveProfile(Profile newProfile){
        Platform.runLater(() -> {
            synchronized (ProfileManager.class) {
                for (ProfileMessageListener messageListener : mProfileMessageListener) {
                    messageListener.onNewActiveProfile(newProfile);
                }
            }
        });
    }


    // Program instances
    private static Locale mLanguage = Locale.ENGLISH;
    /**
     * Created in load; querySelectProfileShowForm does nothing while it is null, which also keeps
     * that method from reading mSessionsXml before load has set it.
     */
    private static SelectProfileForm mSelectProfileForm = null;

    /**
     * Session history read in load and written back after every change; the shutdown hook, the
     * timeline and the form callbacks all rely on load having set it.
     */
    private static SessionsXml mSessionsXml = null;
    /**
     * Changed only in load and in callbacks running on the JavaFX thread.
     */
    private static Profile mActiveProfile = null;

    /**
     * Set while a close started by querySelectProfileShowForm is pending, so a second request
     * cannot start another close; cleared when the close result is handled or when the request
     * throws.
     */
    private static boolean mCloseConnectionInProgress = false;


    /**
     * Must be called once before the other methods; the given listener is registered before the
     * initial null is published, so it receives that null too.
     */
    public static void load(ProfileMessageListener profileEventinterface) throws IOException {
        // Reads the history from the product's public path, the same path every save below writes
        // to.
        mSessionsXml = SessionsXml.readFromFile(Distribution.PRODUCTNAME.getPublicPath());

        mSelectProfileForm = new SelectProfileForm();
        mSelectProfileForm.setOnProfileFormActionListener(new SelectProfileForm.OnProfileFormActionListener() {
            @Override
            public void onNewProfileSelected(final Profile profile) {
                try {
                    // A selection only asks the server to open a connection; the active profile
                    // and the history change later, in the result callback.
                    ServerService.openConnection(profile.getUUID(), new OpenConnectionTask.OpenConnectionMessageListener() {
                        @Override
                        public void onOpenConnectionEvent(final OpenConnectionMessage openConnectionMessage) {
                            Platform.runLater(() -> {
                                // The form is closed for every result; each error message reopens
                                // it through mOpenSelectProfileMessageListener once answered.
                                mSelectProfileForm.close();

                                switch (openConnectionMessage.getResult()){
                                    case ERROR:
                                        // The four known error codes share the same title and
                                        // button and differ only in their detail text; any other
                                        // code falls to the generic server error.
                                        switch (openConnectionMessage.getErrorCode()){
                                            case INVALID_PROFILEUUID:
                                                MessageManager.addMessage(new Message(mOpenSelectProfileMessageListener, Message.MODE_MESSAGE | Message.MODE_SUB_MESSAGE | Message.MODE_CENTER_BUTTON | Message.MODE_ERROR_IMG, Strings.getString(mLanguage, "MESSAGE_PROFILE_NOTVALID"), Strings.getString(mLanguage, "SERVER_ERR_OPENCONNECTIONMESSAGE_INVALID_PROFILEUUID"), Strings.getString(mLanguage, "MESSAGE_BTN_OK")));
                                                break;

                                            case PROFILE_ALREADY_CONNECTED:
                                                MessageManager.addMessage(new Message(mOpenSelectProfileMessageListener, Message.MODE_MESSAGE | Message.MODE_SUB_MESSAGE | Message.MODE_CENTER_BUTTON | Message.MODE_ERROR_IMG, Strings.getString(mLanguage, "MESSAGE_PROFILE_NOTVALID"), Strings.getString(mLanguage, "SERVER_ERR_OPENCONNECTIONMESSAGE_PROFILE_ALREADY_CONNECTED"), Strings.getString(mLanguage, "MESSAGE_BTN_OK")));
                                                break;

                                            case MAX_PAL_REACHED:
                                                MessageManager.addMessage(new Message(mOpenSelectProfileMessageListener, Message.MODE_MESSAGE | Message.MODE_SUB_MESSAGE | Message.MODE_CENTER_BUTTON | Message.MODE_ERROR_IMG, Strings.getString(mLanguage, "MESSAGE_PROFILE_NOTVALID"), Strings.getString(mLanguage, "SERVER_ERR_OPENCONNECTIONMESSAGE_MAX_PAL_REACHED"), Strings.getString(mLanguage, "MESSAGE_BTN_OK")));
                                                break;

                                            case UNDEFINED:
                                                MessageManager.addMessage(new Message(mOpenSelectProfileMessageListener, Message.MODE_MESSAGE | Message.MODE_SUB_MESSAGE | Message.MODE_CENTER_BUTTON | Message.MODE_ERROR_IMG, Strings.getString(mLanguage, "MESSAGE_PROFILE_NOTVALID"), Strings.getString(mLanguage, "SERVER_ERR_OPENCONNECTIONMESSAGE_UNDEFINED"), Strings.getString(mLanguage, "MESSAGE_BTN_OK")));
                                                break;

                                            default:
                                                MessageManager.addMessage(new Message(mOpenSelectProfileMessageListener, Message.MODE_MESSAGE | Message.MODE_CENTER_BUTTON | Message.MODE_ERROR_IMG, Strings.getString(mLanguage, "FORM_SERVER_ERR"), Strings.getString(mLanguage, "MESSAGE_BTN_OK")));
                                                break;
                                        }
                                        break;

                                    case SUCCESS:
                                        // Decides whether to reuse the last session. A new one is
                                        // added when there is none, when the last one is closed,
                                        // or when it is open for another profile, which is first
                                        // marked CLOSE. For example, with a session open for A and
                                        // B selected, A is closed and B added; selecting A again
                                        // instead reuses A's session.
                                        if(mSessionsXml.getLastSession() == null) {
                                            mSessionsXml.addNewSession(profile.getUUID());
                                        } else if(mSessionsXml.getLastSession().getState().equals(Session.State.CLOSE)){
                                            mSessionsXml.addNewSession(profile.getUUID());
                                        } else if(!mSessionsXml.getLastSession().getProfileUUID().equals(profile.getUUID())){
                                            // Force close last session
                                            mSessionsXml.getLastSession().setState(Session.State.CLOSE);
                                            mSessionsXml.addNewSession(profile.getUUID());
                                        }

                                        // The new connection is recorded as OPENED, making it the
                                        // active connection that the timeline refreshes and that
                                        // is later closed.
                                        mSessionsXml.getLastSession().addNewConnection(openConnectionMessage.getConnectionUUID(), Connection.State.OPENED);
                                        mSessionsXml.saveToFile(Distribution.PRODUCTNAME.getPublicPath(), true, true, true);

                                        // Only a successful open sets the active profile and
                                        // notifies listeners.
                                        mActiveProfile = profile;
                                        onNewActiveProfile(mActiveProfile);
                                        break;
                                }
                            });
                        }

                        @Override
                        public void onServerServiceEvent(final ServerMessage message) {
                            // Server status events arrive apart from the result; only BUSY is
                            // shown, as a yes/no question.
                            Platform.runLater(() -> {
                                switch (message.getServerStatus()) {
                                    case BUSY:
                                        MessageManager.addMessage(
                                                new Message(new MessageManager.OnMessageListener() {
                                                    @Override
                                                    public void onNewMessageRx(MessageManager.MessageRx messageRx) {
                                                        // The CENTER button keeps waiting; any other button
                                                        // aborts the pending request.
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

                                    default:
                                        break;
                                }
                            });
                        }
                    });

                } catch (Exception e) {
                    // A failure to start the request is reported, and the form is left as it is.
                    ExceptionManager.add(new ExceptionManager(mLanguage, new HTException(HTException.Type.GENERAL, TAG, e)));
                }
            }
        });

        // Runs when the JVM shuts down; its name joins TAG with the method name and line read from
        // a fresh stack trace.
        Runtime.getRuntime().addShutdownHook(new Thread(TAG + ":" + new Exception().getStackTrace()[0].getMethodName() + ":" + new Exception().getStackTrace()[0].getLineNumber()) {
            @Override
            public void run() {
                // Close connection
                if(mSessionsXml.getLastSession() != null && mSessionsXml.getLastSession().getActiveConnectionUUID() != null) {
                    // Acts only when the newest record of the last session is still OPENED.
                    try {
                        // No listener is given; the returned message is read at once on the hook
                        // thread, with nothing posted to JavaFX.
                        CloseConnectionMessage closeConnectionMessage = ServerService.closeConnection(mSessionsXml.getLastSession().getActiveConnectionUUID(), null);

                        switch (closeConnectionMessage.getResult()){
                            case ERROR:
                                // Both codes mean the server holds no open connection, so it is
                                // logged CLOSED; any other error leaves its state UNDEFINED.
                                switch (closeConnectionMessage.getErrorCode()){
                                    case INVALID_UUID:
                                    case CONNECTION_ALREADY_CLOSED:
                                        mSessionsXml.getLastSession().addNewConnection(mSessionsXml.getLastSession().getActiveConnectionUUID(), Connection.State.CLOSED);
                                        break;

                                    default:
                                        mSessionsXml.getLastSession().addNewConnection(mSessionsXml.getLastSession().getActiveConnectionUUID(), Connection.State.UNDEFINED);
                                        break;
                                }
                                break;

                            case SUCCESS:
                                mSessionsXml.getLastSession().addNewConnection(mSessionsXml.getLastSession().getActiveConnectionUUID(), Connection.State.CLOSED);
                                break;
                        }

                        // The session itself is not marked CLOSE here, so at the next start
                        // querySelectProfileShowForm finds it open with no active connection and
                        // offers the same profile.
                        mSessionsXml.saveToFile(Distribution.PRODUCTNAME.getPublicPath(), true, true, true);

                    }catch (Exception e) {
                        ExceptionManager.add(new ExceptionManager(mLanguage, new HTException(HTException.Type.GENERAL, TAG, e)));
                    }
                }
            }
        });

        // The timeline is started on the JavaFX thread and repeats without end; its first refresh
        // comes 15 minutes after play.
        Platform.runLater(() -> {
            mServerProfilesRequestTL.setCycleCount(Animation.INDEFINITE);
            mServerProfilesRequestTL.play();
        });

        addProfileEventInterface(profileEventinterface);

        mActiveProfile = null;
        onNewActiveProfile(mActiveProfile);
    }

    /**
     * Strings fetched from now on use the new locale; the form, if it already exists, is told as
     * well.
     */
    public static void setLanguage(Locale language){
        mLanguage = language;
        if(mSelectProfileForm != null) {
            mSelectProfileForm.setLanguage(mLanguage);
        }
    }


    public static Profile getActiveProfile(){
        return mActiveProfile;
    }


    /**
     * Returns true when the request is accepted, even if the form opens only after a pending
     * close. Returns false before load or while a close is pending. The given handler becomes the
     * form's showing handler.
     */
    public static boolean querySelectProfileShowForm(EventHandler<WindowEvent> event){
        boolean querySend = false;

        if(mSelectProfileForm != null && !mCloseConnectionInProgress) {
            mSelectProfileForm.setOnShowing(event);

            // With no session, or a closed one, the form opens with no preselected profile.
            if (mSessionsXml.getLastSession() == null || mSessionsXml.getLastSession().getState().equals(Session.State.CLOSE)) {
                mSelectProfileForm.open(null);
            } else {
                // An open session without an active connection, as the shutdown hook leaves it,
                // reopens the form with that session's profile preselected.
                if (mSessionsXml.getLastSession().getActiveConnectionUUID() == null) {
                    mSelectProfileForm.open(mSessionsXml.getLastSession().getProfileUUID());
                } else {
                    try {
                        // Set before the request so that a second call cannot start another close
                        // while this one waits.
                        mCloseConnectionInProgress = true;

                        // An active connection is closed first; the form opens only in the result
                        // callback.
                        ServerService.closeConnection(mSessionsXml.getLastSession().getActiveConnectionUUID(), new CloseConnectionTask.CloseConnectionMessageListener() {
                            @Override
                            public void onCloseConnectionEvent(final CloseConnectionMessage closeConnectionMessage) {
                                Platform.runLater(() -> {
                                    switch (closeConnectionMessage.getResult()) {
                                        case ERROR:
                                            switch (closeConnectionMessage.getErrorCode()) {
                                                case INVALID_UUID:
                                                case CONNECTION_ALREADY_CLOSED:
                                                    // The argument is read before the new record is
                                                    // added, so it names the still open connection; the
                                                    // CLOSED or UNDEFINED record then makes the active
                                                    // UUID null.
                                                    mSessionsXml.getLastSession().addNewConnection(mSessionsXml.getLastSession().getActiveConnectionUUID(), Connection.State.CLOSED);
                                                    break;

                                                default:
                                                    mSessionsXml.getLastSession().addNewConnection(mSessionsXml.getLastSession().getActiveConnectionUUID(), Connection.State.UNDEFINED);
                                                    break;
                                            }
                                            break;

                                        case SUCCESS:
                                            mSessionsXml.getLastSession().addNewConnection(mSessionsXml.getLastSession().getActiveConnectionUUID(), Connection.State.CLOSED);
                                            break;
                                    }

                                    // Whatever the result, the session is closed and saved and the
                                    // active profile cleared, so the next selection starts a new
                                    // session.
                                    mSessionsXml.getLastSession().setState(Session.State.CLOSE);
                                    mSessionsXml.saveToFile(Distribution.PRODUCTNAME.getPublicPath(), true, true, true);

                                    mActiveProfile = null;
                                    onNewActiveProfile(mActiveProfile);

                                    mSelectProfileForm.open(null);

                                    // Cleared last, after the form has been opened again.
                                    mCloseConnectionInProgress = false;
                                });
                            }

                            @Override
                            public void onServerServiceEvent(final ServerMessage message) {
                                // Same BUSY prompt as for opening a connection.
                                Platform.runLater(() -> {
                                    switch (message.getServerStatus()) {
                                        case BUSY:
                                            MessageManager.addMessage(
                                                    new Message(new MessageManager.OnMessageListener() {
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
                                                    }, Message.MODE_MESSAGE | Message.MODE_SUB_MESSAGE | Message.MODE_CENTER_BUTTON | Message.MODE_RIGHT_BUTTON | Message.MODE_WARNING_IMG, Strings.getString(mLanguage, "MESSAGE_SERVER_BUSY"), Strings.getString(mLanguage, "SUB_MESSAGE_SERVER_BUSY"), Strings.getString(mLanguage, "MESSAGE_BTN_YES"), Strings.getString(mLanguage, "MESSAGE_BTN_NO")));
                                            break;

                                        default:
                                            break;
                                    }
                                });
                            }
                        });

                    } catch (Exception e) {
                        ExceptionManager.add(new ExceptionManager(mLanguage, new HTException(HTException.Type.GENERAL, TAG, e)));

                        // Cleared here too, so that a failed request does not block later calls.
                        mCloseConnectionInProgress = false;
                    }
                }
            }

            querySend = true;
        }

        return querySend;
    }


    /**
     * A single key frame at 15 minutes, with the cycle count set in load, makes this handler run
     * every 15 minutes; it acts only while the last session has an active connection.
     */
    private static Timeline mServerProfilesRequestTL = new Timeline(new KeyFrame(Duration.minutes(GET_CONNECTION_DELAI_MIN), new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent event) {
            try {
                if (mSessionsXml.getLastSession() != null && mSessionsXml.getLastSession().getActiveConnectionUUID() != null) {
                    ServerService.refreshConnection(mSessionsXml.getLastSession().getActiveConnectionUUID(), new RefreshConnectionTask.RefreshConnectionMessageListener() {
                        @Override
                        public void onRefreshConnectionEvent(final RefreshConnectionMessage refreshConnectionMessage) {
                            Platform.runLater(() -> {
                                // A successful refresh changes nothing; only errors are handled.
                                switch (refreshConnectionMessage.getResult()) {
                                    case ERROR:
                                        // Invalid or expired connections are logged CLOSED and
                                        // other errors UNDEFINED; either way the session is closed
                                        // and the active profile cleared, so the user must select
                                        // a profile again.
                                        switch (refreshConnectionMessage.getErrorCode()) {
                                            case INVALID_UUID:
                                            case CONNECTION_EXPIRED:
                                                mSessionsXml.getLastSession().addNewConnection(mSessionsXml.getLastSession().getActiveConnectionUUID(), Connection.State.CLOSED);
                                                break;

                                            default:
                                                mSessionsXml.getLastSession().addNewConnection(mSessionsXml.getLastSession().getActiveConnectionUUID(), Connection.State.UNDEFINED);
                                                break;
                                        }

                                        mSessionsXml.getLastSession().setState(Session.State.CLOSE);
                                        mSessionsXml.saveToFile(Distribution.PRODUCTNAME.getPublicPath(), true, true, true);

                                        mActiveProfile = null;
                                        onNewActiveProfile(mActiveProfile);
                                        break;
                                }
                            });
                        }

                        // Server status events, BUSY included, are ignored for refreshes.
                        @Override
                        public void onServerServiceEvent(final ServerMessage message) {
                        }
                    });
                }
            }catch (Exception e){
                ExceptionManager.add(new ExceptionManager(mLanguage, new HTException(HTException.Type.GENERAL, TAG, e)));
            }
        }
    }));

    /**
     * Shared by the open error messages: any answer reopens the form with no preselected profile.
     */
    private static MessageManager.OnMessageListener mOpenSelectProfileMessageListener = new MessageManager.OnMessageListener() {
        @Override
        public void onNewMessageRx(MessageManager.MessageRx messageRx) {
            mSelectProfileForm.open(null);
        }
    };
}
