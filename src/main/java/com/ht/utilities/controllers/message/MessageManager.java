/*
 * Shows queued Message objects one at a time in a single shared modal window, with all state held
 * in static fields. load builds the window once: the constructor loads the FXML and wires the
 * controller, then creates the Stage on the JavaFX application thread. addMessage and
 * removeMessage change the buffer on that thread and call manageMessage, which shows the head of
 * the buffer or closes the window when the buffer is empty. A click or a window close ends the
 * head message through close, which posts a MessageRx to that message's listener and then removes
 * the message, so the next one shows.
 */
package com.ht.utilities.controllers.message;

import com.ht.utilities.models.strings.Strings;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class MessageManager {

    /*
    *********************************************************
        Declaration
    *********************************************************
    */
    
    // Private object
    
    private static Stage mOwner             = null;             // Private
    /**
     * mScene and mController are set while the constructor runs, but mOwner is set only later on
     * the JavaFX application thread, which is why the methods below check mOwner for null.
     */
    private static Scene mScene             = null;             // Private
    private static MessageController mController = null;        // Private   
    /**
     * close reports to this message's listener and then removes it from the buffer.
     */
    private static Message mActiveMessage   = null;           // Current open message
    /**
     * Kept so that a language set before the stage exists is applied when the stage is created.
     */
    private static Locale mLanguage         = Locale.ENGLISH;
    private static List<Message> mMessageBuffer = new Vector<>();
  
    
    /**
     * Buttons enum
     */
    public enum MessageButton {
        RIGHT,
        CENTER,
        LEFT,
        CHECKBOX,
        CLOSE
    }
    
    /*
    *********************************************************
        Event management
    *********************************************************
    */ 
    public interface OnMessageListener {
        public void onNewMessageRx(MessageRx messageRx);
    }
    /**
     * The callback is posted to the JavaFX application thread; with a null listener nobody is
     * told, but close still removes the message.
     */
    private static void onNewMessageRx(final OnMessageListener l,final MessageRx messageRx) {
        Platform.runLater(() -> {
            if ( l != null ) {
                l.onNewMessageRx(messageRx);
            }
        });         
    }
    
    /*
    *********************************************************
        Public class
    *********************************************************
    */      
    public class MessageRx {
        public MessageButton MessageButton;
        public boolean CheckBoxValue;
        
        public MessageRx(MessageButton messageButton,boolean checkBoxValue) {
            MessageButton = messageButton;
            CheckBoxValue = checkBoxValue;
        }
    }
    
    
    /*
    *********************************************************
        Public methods
    *********************************************************
    */

    /**
     * The constructor of the class.
     */
    public MessageManager() throws IOException {
        URL fxmlLocation = null;
        // Get FXML
        fxmlLocation = getClass().getResource("/com/ht/utilities/view/fxml/Message.fxml");    
        
        // Get FXML loader
        FXMLLoader loader = new FXMLLoader();
        // Set FXML location
        loader.setLocation(fxmlLocation);
        // Add javaBuilder factory
        loader.setBuilderFactory(new JavaFXBuilderFactory());
        // Load scene
        mScene = new Scene((Parent) loader.load());
        // Get the Controller
        mController = loader.getController(); 
        // Set user action listener
        mController.setOnUserActionListener(new MessageController.OnUserActionListener() {
            @Override
            public void onUserActionEvent(MessageController.ButtonEnum buttonPressed,boolean checkBoxValue) {
                // Every controller action, a check box click included, ends the current message,
                // so clicking the check box closes the form just as a button does.
                switch(buttonPressed) {
                    case LEFT:
                        close(new MessageRx(MessageButton.LEFT,checkBoxValue));
                        break;
                    case CENTER:
                        close(new MessageRx(MessageButton.CENTER,checkBoxValue));
                        break;
                    case RIGHT:
                        close(new MessageRx(MessageButton.RIGHT,checkBoxValue));
                        break;  
                    case CHECKBOX:
                        close(new MessageRx(MessageButton.CHECKBOX,checkBoxValue));
                        break;                          
                }
            }
        });
        // Display on the GUI thread
        Platform.runLater( new Runnable() {
        // Posted before the runnable of any later addMessage call, so the stage exists by the time
        // such a message is opened; mOwner is still null when load returns.
        @Override public void run() {   
            // Generate stage
            mOwner = new Stage();
            // Generate configuration
            mOwner.initModality(Modality.APPLICATION_MODAL);
            mOwner.setResizable(false);
            mOwner.getIcons().add( new Image( getClass().getResourceAsStream( "/com/ht/utilities/ressources/images/lexibar-icon-v3_30.png") ) );
            mOwner.setAlwaysOnTop(true);
            mOwner.setScene(mScene);
            // Add close event
            mOwner.setOnCloseRequest(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent we) {
                    // A close request reports CLOSE with the check box treated as unchecked.
                    close(new MessageRx(MessageButton.CLOSE,false));
                }
            }); 
            
            // Default size
            mOwner.setWidth(600);
            mOwner.setHeight(300);
            
            // Check if the new size is not higher than the screen
            if ( mOwner.getHeight() > Screen.getPrimary().getBounds().getHeight() ) {
                // Clamps the default 600 by 300 size to the primary screen; e.g. on a screen 250
                // pixels high, the height becomes 250.
                mOwner.setHeight( Screen.getPrimary().getBounds().getHeight() );
            }
            
            if ( mOwner.getWidth() > Screen.getPrimary().getBounds().getWidth() ) {
                mOwner.setWidth( Screen.getPrimary().getBounds().getWidth() );
            }
            
            // Set default language
            setLanguage(mLanguage);
        }});

    }
    
    /**
     * Load the manager instance
     */
    public static void load() throws IOException {
        // Check 
        if ( mController == null ) {
            // The instance itself is dropped; only the static fields it fills matter, and because
            // mController is now set, later calls do nothing.
            new MessageManager();
        }
    }    
    
    /**
     * Set the display language
     * @param language Language code
     */
    public static void setLanguage(Locale language) {
        // Set language
        mLanguage = language;
        // Update all configuration
        if ( mOwner != null ) {
            // Set title
            mOwner.setTitle( Strings.getString(mLanguage,"MESSAGEFORM_TITLE") );
        }
    }
    
    /**
     * Add message. If the message is the same as already in the buffer it is not added
     * @param message
     */
    public static void addMessage(Message message) {
        // Check if the message is valid
        if ( message == null ) {
            // A null message is ignored before anything is posted.
            return;
        }
        // Run lateur the event
        Platform.runLater(() -> {
            // Check if the messages is already in the buffer
            for(int i = 0;i < mMessageBuffer.size();i++) {
                // Repeats are found with Message.isEqual, which ignores the listener, so a repeat
                // carrying another listener is dropped and that listener is never notified.
                if ( Message.isEqual(mMessageBuffer.get(i), message) ) {
                    return;
                }
            }        
            
            // Add message to the buffer
            mMessageBuffer.add(message);

            // Opens the head of the buffer again even when it is already shown, which reapplies
            // its configuration; the new message waits behind it.
            manageMessage();             
        });
       
    }
    
    /**
     * Remove messages from the buffer
     * @param message
     */
    public static void removeMessage(Message message) {
        // Run lateur the event
        Platform.runLater(() -> {
            // Remove messages from the buffer
            if ( mMessageBuffer.remove(message)) {
                // List.remove matches with equals, which Message does not override, so only the
                // same instance is removed; the window is updated only when something was actually
                // removed.
                manageMessage(); 
            }
        });
    }
      
    /**
     * This method will manage the message contain by the buffer
     * If mMessageBuffer.size() > 0 the will show the first message
     * else the will close the window
     */
    private static void manageMessage() {
        // Check if the buffer is not empty
        if ( mMessageBuffer.size() > 0 ) {
            // Open the first message
            open( mMessageBuffer.get(0) );             
        } else {
            if ( mOwner != null ) {
                 // Closw current message
                mOwner.close(); 
            }
        }
    }
    
    /*
    *********************************************************
        Private methods
    *********************************************************
    */
    
    /**
     * Open the manager form
     * @param message
     */
    private static void open(Message message) {
        // Set active message
        mActiveMessage = message;
        // Configure the message form
        mController.configMessage(mActiveMessage);
        // Show the form
        if ( mOwner != null ) {
            // Showing and then raising the stage brings a window that is already open back in
            // front.
            mOwner.show();
            // Request the focus
            mOwner.toFront();
        }    
    }
    
    /**
     * Notify the active message listener, remove the message and close the form
     * @param messageRx
     */
    private static void close(MessageRx messageRx) {
        // The listener callback and the removal are both posted to the JavaFX application thread
        // in that order, so the listener runs before the next message opens; the window closes now
        // and reopens through that removal if messages remain.
        if ( mActiveMessage != null ) {
            // Send returne event
            onNewMessageRx(mActiveMessage.mOnMessageListener,messageRx);
            // Remove message from the buffer
            removeMessage(mActiveMessage);
        }
        // Close the window
        if ( mOwner != null ) {
            mOwner.close();
        } 
    }
    
    /**
     * Check if the form is shown
     * @return true if showing is active 
     */
    public static boolean isShowing() {
        if ( mOwner != null ) {
            return mOwner.isShowing();
        } else {
            return false;
        } 
    }
    
    /** Defines a function to be called when this Window is showing. */
    public void setOnShowing(EventHandler<WindowEvent> event) {
        // An instance method that acts on the shared static stage; it does nothing when called
        // before the stage has been created.
        if ( mOwner != null ) {
            mOwner.setOnShowing(event);
        }         
    }    
    
    /** Defines a function to be called when this Window is hiding. */
    public void setOnHiding(EventHandler<WindowEvent> event) {
        if ( mOwner != null ) {
            mOwner.setOnHiding(event);
        }         
    }
}
