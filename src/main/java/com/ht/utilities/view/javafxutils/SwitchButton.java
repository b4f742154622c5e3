/*
 * A two-state switch drawn as a Label whose graphic is a styled AnchorPane holding a narrow thumb
 * Button. Clicking the thumb or the background flips a single boolean property. A listener on that
 * property swaps the ON/OFF style class on the background and re-anchors the thumb to the right or
 * left edge. setSelected and switchOnProperty drive the same property, so the visuals change only
 * through that listener. The switch starts OFF with the thumb against the left edge.
 */
package com.ht.utilities.view.javafxutils;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;

/**
 * Il control SwitchButton rappresenta un semplice switch composto da 
 * due stati (ON, OFF).
 * Il componente permette di selezionare ciascun stato sia mediante l'utilizzo
 * del mouse sia attraverso un semplice bottone
*/
public class SwitchButton extends Label 
{
    //Identificativo della stringa di stile del background dello SwitchButton
    private final String SWITCH_BUTTON_BACKGROUND = "switch-button-background";
    
    //Identificativo della stringa di stile quando il componente stato nella sua posizione attiva
    private final String SWITCH_BUTTON_ON_STYLE = "switch-button-on";
    
    //Identificativo della stringa di stile quando il componente stato nella sua posizione disattiva
    private final String SWITCH_BUTTON_OFF_STYLE = "switch-button-off";
    
    /**
     * Shown as the Label's graphic and parent of the thumb; it carries the state style classes,
     * and its size drives the thumb's bound preferred size.
     */
    private AnchorPane mBackground;
    
    //Bottone contenuto anche nell'oggetto SwitchButton
    private Button mSwitchBtn;
    
    /**
     * Holds the switch state; every visual update comes from the listener attached to it.
     */
    private SimpleBooleanProperty mSwitchState;
    
    //larghezza del bottone
    private static final double SWITCH_BUTTON_THUMB_PREF_WIDTH = 20;
    
    /**
     * Costruttore di default
     * Permette di inizializzare i valori di base dell'oggetto
     */
    public SwitchButton()
    {
        super();
        
        mBackground = new AnchorPane();
        mBackground.getStyleClass().add(SWITCH_BUTTON_BACKGROUND);
        
        // Using the pane as the graphic lets the Label lay it out and display it.
        setGraphic(mBackground);
        
        mSwitchBtn = new Button();
        // Min and max are fixed at 20, and layout keeps a preferred size between min and max, so
        // the thumb stays 20 wide even though its preferred width is bound later.
        mSwitchBtn.setPrefWidth(SWITCH_BUTTON_THUMB_PREF_WIDTH);
        mSwitchBtn.setMinWidth(SWITCH_BUTTON_THUMB_PREF_WIDTH);
        mSwitchBtn.setMaxWidth(SWITCH_BUTTON_THUMB_PREF_WIDTH);
        
        mSwitchBtn.getStyleClass().add("switch-button");
        
        mBackground.getChildren().add(mSwitchBtn);
        
        // The listener is not attached yet and the value starts false, so no change event runs
        // here.
        mSwitchState = new SimpleBooleanProperty(false);
        
        // Added by hand because setState runs only on a change, and the initial false is not one.
        mBackground.getStyleClass().add(SWITCH_BUTTON_OFF_STYLE);
        
        //Effettua i bindings di posizionamento del bottone
        AnchorPane.setLeftAnchor(mSwitchBtn, 0.0);
        // For example, a 60-wide background gives a preferred width of 20; a wider background
        // gives more, but the max width of 20 still limits it.
        mSwitchBtn.prefWidthProperty().bind(mBackground.widthProperty().divide(3));
        // The thumb takes the full height of the background.
        mSwitchBtn.prefHeightProperty().bind(mBackground.heightProperty());
        
        mSwitchBtn.setOnAction(new EventHandler<ActionEvent>() 
        {
            @Override
            public void handle(ActionEvent event)
            {
                // Only flips the value; the property listener then restyles and moves the thumb.
                mSwitchState.set(!mSwitchState.get());
            }
        });
        
        mBackground.setOnMouseClicked(new EventHandler<MouseEvent>() 
        {
            @Override
            public void handle(MouseEvent click)
            {
                mSwitchState.set(!mSwitchState.get());
            }
        });
        
        // Fires only when the value really changes, so setting the current value again leaves
        // styles and anchors untouched.
        mSwitchState.addListener(new ChangeListener<Boolean>() 
        {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
            {
                setState(newValue);
            }
        });
                
        
    }
    
    /**
     * Restituisce il valore della proprietà che rappresenta
     * lo stato del componente SwitchButton
     * @return mSwitchState 
     */
    public SimpleBooleanProperty switchOnProperty()
    {
        // Returns the live property, so callers can bind to it or listen; writing to it updates
        // the visuals like a click.
        return mSwitchState;
    }
    
    /**
     * Permette di modificare lo stato del componente
     * @param state nuovo stato
     */
    public void setSelected(boolean state)
    {
        // Goes through the property, so the listener restyles the switch only if the value differs
        // from the current one.
        mSwitchState.set(state);
    }
    
    /**
     * Permette di conoscere lo stato del componente
     * @return mSwitchState.get() 
     */
    public boolean isSelected()
    {
        return mSwitchState.get();
    }
    
    /**
     * Metodo privato che aggiorna lo stile e la posizione del bottone
     * in base allo stato del componente
     * @param state stato del componente 
     */
    private void setState(boolean state)
    {
        // removeAll drops every copy of the opposite class before the new one is added, so the
        // background carries only one state class.
        if (state)
        {
            mBackground.getStyleClass().removeAll(SWITCH_BUTTON_OFF_STYLE);
            mBackground.getStyleClass().add(SWITCH_BUTTON_ON_STYLE);
            
            AnchorPane.setRightAnchor(mSwitchBtn, 0.0);
            // The left anchor must be cleared; with both anchors set the thumb would be placed
            // between both edges instead of against the right one.
            AnchorPane.setLeftAnchor(mSwitchBtn, null);
        }
        else
        {
            mBackground.getStyleClass().removeAll(SWITCH_BUTTON_ON_STYLE);
            mBackground.getStyleClass().add(SWITCH_BUTTON_OFF_STYLE);
            
            AnchorPane.setLeftAnchor(mSwitchBtn, 0.0);
            // Mirrors the ON branch: keeping a right anchor would leave the thumb anchored to both
            // edges.
            AnchorPane.setRightAnchor(mSwitchBtn, null);
        }
    }
}
