/*
 * JavaFX controller for the message form. configMessage shows or hides each label, button and the
 * check box from a Message's bit mask, fills their text from its labels in order, and picks the
 * icon. Clicks on the buttons or the check box become a ButtonEnum plus the current check box
 * state. That pair is handed, on a later run of the JavaFX application thread, to the single
 * listener set through setOnUserActionListener. The FXML loader injects the annotated fields, so
 * the controller works only after loading.
 */
package com.ht.utilities.controllers.message;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;

public class MessageController implements Initializable {

    /*
    *********************************************************
        FXML
    *********************************************************
    */
          
    @FXML public AnchorPane DPIAwareAP;
    @FXML public AnchorPane MessageAP;
    @FXML public Label MessageLb;
    @FXML public Label SubMessageLb;
    @FXML public ImageView MessageIV;
    @FXML public Button LeftBtn;
    @FXML public Button CenterBtn;
    @FXML public Button RightBtn;
    @FXML public CheckBox Checkbox;
 
    
    /*
    *********************************************************
        Events Management
    *********************************************************
    */
    
    private OnUserActionListener mOnUserActionListener;
    /**
     * Names the control that was clicked; MessageManager maps each value to its own MessageButton.
     */
    public enum ButtonEnum {
        RIGHT,
        CENTER,
        LEFT,
        CHECKBOX
    }
    public interface OnUserActionListener {
        public void onUserActionEvent(ButtonEnum buttonPressed, boolean checkBoxValue);
    }
    
    /**
     * Synchronized on this controller, the same lock the delivery in onUserActionEvent takes, so a
     * listener set from another thread is seen when the next event is delivered.
     */
    public synchronized void setOnUserActionListener(final OnUserActionListener l) {
        mOnUserActionListener = l;
    }
    
    private void onUserActionEvent(ButtonEnum buttonPressed, boolean checkBoxValue) {
        // Delivery is posted to the JavaFX application thread instead of run inline, so the
        // listener runs after the current mouse handler returns; the listener is read at delivery
        // time, so one set in between gets the event.
        Platform.runLater(() -> {
            synchronized (this) {
                // With no listener set the click is dropped.
                if ( mOnUserActionListener != null ) {
                     mOnUserActionListener.onUserActionEvent(buttonPressed,checkBoxValue);
                }
            }
        });
    }    
    
    /*
    *********************************************************
        Public methods    
    *********************************************************
    */   
    
    /*
    **** Class generic methods ****
    */
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }
    
    /** 
     * Config the message for the button display 
     * @param message
    */
    public void configMessage(Message message) {

        // Index of the next unused label; it advances only when a shown part takes a label, so
        // labels go to enabled parts in the order message, sub-message, left, center, right, check
        // box.
        int itemsCtn = 0;
        
        /*
        *** Check messages
        */
        
        if ( ( message.mFormConfig & Message.MODE_MESSAGE ) == Message.MODE_MESSAGE ) {
            MessageLb.setVisible(true);
            // Check if message available
            if ( itemsCtn < message.mItemsString.length ) {
                MessageLb.setText(  message.mItemsString[itemsCtn++]);
            }
        } else {
            // A hidden part takes no label and keeps its old text for a later message.
            MessageLb.setVisible(false);
        }        
        
        if ( ( message.mFormConfig & Message.MODE_SUB_MESSAGE ) == Message.MODE_SUB_MESSAGE ) {
            SubMessageLb.setVisible(true);
            // Check if message available
            if ( itemsCtn < message.mItemsString.length ) {
                SubMessageLb.setText(  message.mItemsString[itemsCtn++]);
            }
        } else {
            SubMessageLb.setVisible(false);
        }   
        
        /*
        *** Check buttons
        */
        
        if ( ( message.mFormConfig & Message.MODE_LEFT_BUTTON ) == Message.MODE_LEFT_BUTTON ) {
            LeftBtn.setVisible(true);
            // Check if text available
            if ( itemsCtn < message.mItemsString.length ) {
                LeftBtn.setText(  message.mItemsString[itemsCtn++]);
            }
        } else {
            LeftBtn.setVisible(false);
        }        
        
        if ( ( message.mFormConfig & Message.MODE_CENTER_BUTTON ) == Message.MODE_CENTER_BUTTON ) {
            CenterBtn.setVisible(true);
            // Check if text available
            if ( itemsCtn < message.mItemsString.length ) {
                CenterBtn.setText(  message.mItemsString[itemsCtn++]);
            }
        } else {
            CenterBtn.setVisible(false);
        }        
        
        if ( ( message.mFormConfig & Message.MODE_RIGHT_BUTTON ) == Message.MODE_RIGHT_BUTTON ) {
            RightBtn.setVisible(true);
            // Check if text available
            if ( itemsCtn < message.mItemsString.length ) {
                RightBtn.setText(  message.mItemsString[itemsCtn++]);
            }
        } else {
            RightBtn.setVisible(false);
        }    
        
        /*
        *** Check cheackBox
        */
        
        if ( ( message.mFormConfig & Message.MODE_CHECKBOX ) == Message.MODE_CHECKBOX ) {
            Checkbox.setVisible(true);
            // Check if text available
            if ( itemsCtn < message.mItemsString.length ) {
                Checkbox.setText(  message.mItemsString[itemsCtn++]);
            }            
        } else {
            Checkbox.setVisible(false);
        }
        
        /*
        *** Check icon
        */
        
        if ( ( message.mFormConfig & Message.MODE_WARNING_IMG ) == Message.MODE_WARNING_IMG ) {
            // Find image location
            URL imgResource = MessageController.class.getResource("/com/ht/utilities/ressources/images/warning-yellow_100.png");
            // The first matching icon flag wins, in the order warning, error, ready; e.g. a mask
            // of 0x600, with warning and error both set, shows the yellow image.
            MessageIV.setImage( new Image( imgResource.toString() ) );
        } else if ( ( message.mFormConfig & Message.MODE_ERROR_IMG ) == Message.MODE_ERROR_IMG ) {
            // Find image location
            URL imgResource = MessageController.class.getResource("/com/ht/utilities/ressources/images/warning-red_100.png");
            MessageIV.setImage( new Image( imgResource.toString() ) );
        } else if ( ( message.mFormConfig & Message.MODE_READY_IMG ) == Message.MODE_READY_IMG ) {  
            // Find image location
            URL imgResource = MessageController.class.getResource("/com/ht/utilities/ressources/images/warning-blue_100.png");
            MessageIV.setImage( new Image( imgResource.toString() ) );
        } else {
            // Find image location
            URL imgResource = MessageController.class.getResource("/com/ht/utilities/ressources/images/warning-yellow_100.png");
            // With no icon flag set, the same yellow image as MODE_WARNING_IMG is used, so the
            // view always shows an icon.
            MessageIV.setImage( new Image( imgResource.toString() ) );
        }
    }
    
   /*
    *********************************************************
        Private methods  
    *********************************************************
    */    
    
    /*
    **** Events ****
    */
    
    /**
     * The method to call when the left button is pressed
     * @param event
     */
    @FXML
    protected void handleLeftMouseClick(MouseEvent event) {
        // The check box state is read at click time and sent with every button event, so the
        // caller gets it along with whichever button was pressed.
        onUserActionEvent(ButtonEnum.LEFT,Checkbox.isSelected() );
    }
    
    /**
     * The method to call when the center button is pressed
     * @param event
     */ 
    @FXML
    protected void handleCenterMouseClick(MouseEvent event) {
        onUserActionEvent(ButtonEnum.CENTER,Checkbox.isSelected() );
    }    
        
    /**
     * The method to call when the right button is pressed
     * @param event
     */    
    @FXML
    protected void handleRightMouseClick(MouseEvent event) {
        onUserActionEvent(ButtonEnum.RIGHT,Checkbox.isSelected() );
    }
    
    /**
     * The method to call when the checkbox is pressed
     * @param event
     */
    @FXML
    protected void handleCheckBoxMouseClick(MouseEvent event) {
        // A click on the check box is reported as an action of its own, separate from the buttons.
        onUserActionEvent(ButtonEnum.CHECKBOX,Checkbox.isSelected() );
    }     
}
