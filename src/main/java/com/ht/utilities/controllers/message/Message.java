/*
 * Bundles one dialog request: a bit mask of the parts to show, the labels for them, and the
 * listener to tell which control ended it. MessageManager queues these objects, MessageController
 * reads the mask and the labels to fill the form, and isEqual lets the queue drop repeats.
 */
package com.ht.utilities.controllers.message;

/**
 *
 * @details
 * Item 0: Message label
 * Item 1: SubMessage Label
 * Item 2: Left Button Label
 * Item 3: Center Button Label
 * Item 4: Right Button Label
 * Item 5: CHeckBox Label
 */

public class Message {
    
    /*
    *********************************************************
        Declaration
    *********************************************************  
    */

    public static final int MODE_MESSAGE        = 0x1;
    public static final int MODE_SUB_MESSAGE    = 0x2;

    /**
     * Each flag is a separate bit, so a form is described by OR-ing them, e.g. MODE_MESSAGE |
     * MODE_RIGHT_BUTTON | MODE_ERROR_IMG gives 0x481.
     */
    public static final int MODE_LEFT_BUTTON    = 0x20;
    public static final int MODE_CENTER_BUTTON  = 0x40;
    public static final int MODE_RIGHT_BUTTON   = 0x80;
    public static final int MODE_CHECKBOX       = 0x100;
    
    /**
     * Icon flags are tested in the order warning, error, ready, so when several are set the first
     * one wins; with none set the warning icon is still shown.
     */
    public static final int MODE_WARNING_IMG    = 0x200;
    public static final int MODE_ERROR_IMG      = 0x400;
    public static final int MODE_READY_IMG      = 0x800;
    
    protected MessageManager.OnMessageListener mOnMessageListener;
    protected int mFormConfig;
    /**
     * Labels are taken in order only by the parts whose flags are set, not by fixed slot: with
     * MODE_MESSAGE | MODE_RIGHT_BUTTON and labels ("Saved", "OK"), "OK" goes on the right button.
     */
    protected String[] mItemsString;
    
    
    /*
    *********************************************************
        Public methods
    *********************************************************  
    */
    
    /**
     * The constructor of the class
     * @param messageInterface Pointer of the interface to call when a new message arrives
     * @param formConfig Form configuration
     * @param itemsString An array of all labels to display on the screen
     * Item 0: Message label
     * Item 1: SubMessage Label
     * Item 2: Left Button Label
     * Item 3: Center Button Label
     * Item 4: Right Button Label
     * Item 5: CHeckBox Label
     */
    public Message(MessageManager.OnMessageListener messageInterface, int formConfig,String... itemsString) {
        mFormConfig         = formConfig;
        mOnMessageListener  = messageInterface;
        mItemsString        = itemsString;
    }
    
    /**
     * Check if two messages are equal
     * @param msg1
     * @param msg2
     */
    static public boolean isEqual(Message msg1,Message msg2) {
        
        // Check if msg1 is null
        if (msg1 == null) {
            // A null on either side counts as unequal, even when both are null.
            return false;
        }
        // Check if msg2 is null
        if (msg2 == null) {
            return false;
        }
        // Compare fromConfig
        if (msg1.mFormConfig != msg2.mFormConfig) {
            return false;
        }
        // Compare items size
        if (msg1.mItemsString.length != msg2.mItemsString.length) {
            return false;
        }
        // Compare all items
        for(int i = 0; i < msg1.mItemsString.length; i++) {
            // Labels are compared by content and position; the listener is never compared, so two
            // messages with the same mask and labels count as equal whatever their listeners.
            if (!msg1.mItemsString[i].equals(msg2.mItemsString[i]) ) {
                return false;
            }
        }
        // The two messages are the same
        return true;
    }     
}
