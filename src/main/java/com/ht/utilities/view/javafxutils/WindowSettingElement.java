/*
 * A settings row: an image, a title and a subtitle, then a flexible area with the setting control
 * pushed to the right, plus a small progress indicator laid over the bottom-right corner. When
 * dynamic is true, the control is collapsed and hidden at construction, and mouse enter and exit
 * animate its width open and shut over 150 ms. Otherwise the constructor opens it once.
 * setWorkInProgress shows the indicator and disables the control together. The width the control
 * opens to is its preferred width, read once in the constructor.
 */
package com.ht.utilities.view.javafxutils;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.InputEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.util.Duration;

/**
 * WindowSettingELement rappresenta un elemento di impostazioni
 * della finestra.
 * Ciascun elemento di impostazioni è composto da un controllo che può essere ad
 * esempio un toggle o uno slide che permette di cambiare le impostazioni di 
 * una applicazione.
 */
public class WindowSettingElement extends AnchorPane
{
    /**
     * Used for both preferred width and preferred height of the indicator.
     */
    private static final double PROGRESSIDICATOR_WIDTH = 20.0;
    
    //Controllo di settaggio che può essere un qualunque Control
    protected Control mSettingControl;
    
    //Progresso al di sotto del elemento in caso di work in progress
    private ProgressIndicator mProgress;
    // The width change running now, stopped when the control is shown or hidden again
    private Timeline mTimeline;
    
    //Container HBox
    private HBox mContent;
    
    //Immagine che rappresenta l'elemento
    private ImageView mSettingImage;
    
    //Titolo dell'elemento
    private Label mSettingTitle;
    
    //Sottotitolo dell'elemento
    private Label mSettingSubTitle;
    
    //Width del controllo quando è visibile
    private double mSettingControlPrefWidth;
    
    //Flag che abilita la comparsa del controllo al passaggio del mouse
    private boolean mDynamicEnabled;
    
    /**
     * Costruttore della classe WindowSettingElement
     * @param image utilizzato per rappresentare l'elemento
     * @param control controllo di modifica delle impostazioni
     * @param dynamic elemento grafico dinamico 
     * 
     */
    public WindowSettingElement(Image image, Control control, boolean dynamic)
    {
        mSettingImage = new ImageView(image);
        mSettingTitle = new Label();
        
        //Sottotitolo con stile di testo piccolo
        mSettingSubTitle = new Label();
        mSettingSubTitle.getStyleClass().addAll("little-text");
        
        mSettingControl = control;
        // Read once, before any animation changes it; show animates pref, min and max to this
        // value, so a later change to the control's preferred width is not picked up.
        mSettingControlPrefWidth = mSettingControl.getPrefWidth();
        
        // Read by the mouse handlers each time they run, so only dynamic rows react to hovering.
        mDynamicEnabled = dynamic;
        
        mContent = new HBox();
        mContent.setAlignment(Pos.CENTER_LEFT);
        setTopAnchor(mContent, 0.0);
        setBottomAnchor(mContent, 0.0);
        setLeftAnchor(mContent, 0.0);
        setRightAnchor(mContent, 0.0);
        
        AnchorPane settingContainerAP = new AnchorPane();
        HBox settingContainerHB = new HBox();
        
        // Applied inside settingContainerAP, its parent: the HBox is pinned to the right edge and
        // takes the full height.
        setRightAnchor(settingContainerHB, 0.0);
        setTopAnchor(settingContainerHB, 0.0);
        setBottomAnchor(settingContainerHB, 0.0);
        
        settingContainerAP.getChildren().add(settingContainerHB);
        
        settingContainerHB.setAlignment(Pos.CENTER);
        
        settingContainerHB.getChildren().add(mSettingControl);
        
        mContent.setSpacing(10);
        
        //Setto i vari Hgrow
        HBox.setHgrow(mSettingImage, Priority.NEVER);
        HBox.setHgrow(mSettingTitle, Priority.NEVER);
        HBox.setHgrow(mSettingSubTitle, Priority.NEVER);
        // Only this container grows, so it takes the spare width and the control ends up at the
        // right edge of the row.
        HBox.setHgrow(settingContainerAP, Priority.ALWAYS);
        
        mContent.getChildren().addAll(mSettingImage, mSettingTitle, mSettingSubTitle, settingContainerAP);
        
        //Progress indicator per il work in progress
        mProgress = new ProgressIndicator();
        mProgress.setPrefHeight(PROGRESSIDICATOR_WIDTH);
        mProgress.setPrefWidth(PROGRESSIDICATOR_WIDTH);
        
        // Hidden until setWorkInProgress(true).
        mProgress.setVisible(false);
        
        // Added after mContent, so the indicator is drawn above the row in the bottom-right
        // corner.
        setRightAnchor(mProgress, 0.0);
        setBottomAnchor(mProgress, 0.0);
        
        getChildren().addAll(mContent, mProgress);
        
        //EventHandler per la gestione dello stato dinamico dell'elemento
        addEventHandler(MouseEvent.MOUSE_ENTERED, new EventHandler<InputEvent>() 
        {
            @Override
            public void handle(InputEvent event)
            {
                // Consuming the event only for dynamic rows keeps enter and exit from reaching
                // parent handlers in that case.
                if (mDynamicEnabled)
                {
                    show(true);
                    
                    event.consume();
                }
            }
        });
        
        addEventHandler(MouseEvent.MOUSE_EXITED, new EventHandler<InputEvent>() 
        {
            @Override
            public void handle(InputEvent event)
            {
                if (mDynamicEnabled)
                {
                    show(false);
                    
                    event.consume();
                }
            }
        });
        
        //Decido il tipo di visibilità
        show(!mDynamicEnabled);
    }
    
    /**
     * Permette di modificare l'immagine dell'elemento
     * @param image nuova immagine
     */
    public void setImage(Image image)
    {
        mSettingImage.setImage(image);
    }
    
    /**
     * Permette di prelevare l'immagine associata all'elemento
     * @return image utilizzata dall'elemento
     */
    public Image getImage()
    {
        return mSettingImage.getImage();
    }
    
    /**
     * Permette di impostare il titolo associato all'elemento
     * @param text testo da utilizzare come titolo
     */
    public void setTitle(String text)
    {
        mSettingTitle.setText(text);
    }
    
    /**
     * Permette di impostare il sotto titolo associato all'elemento
     * @param text testo da utilizzare come sotto titolo
     */
    public void setSubTitle(String text)
    {
        mSettingSubTitle.setText(text);
    }
    
    /**
     * Permette di settare lo stato dell'indicatore di progresso dell'elemento
     * settato lo stato dell'indicatore disabilito anche il controllo di modifica
     * @param state stato dell'indicatore
     */
    public void setWorkInProgress(boolean state)
    {
        // Shown and disabled together, so the user cannot change the setting while work is marked
        // as running.
        mProgress.setVisible(state);
        mSettingControl.setDisable(state);
    }
    
    /**
     * Permette di mostrare o nascondere il controllo dell'elemento
     * animandone la larghezza
     * @param state true per mostrare il controllo, false per nasconderlo
     */
    private void show(boolean state)
    {
        if (mTimeline != null)
            mTimeline.stop();
        // Pref, min and max are animated together because layout keeps the size between min and
        // max. Animating only pref would leave the old min or max holding the width.
        KeyValue minWidthPref = new KeyValue(mSettingControl.prefWidthProperty(), 0);
        KeyValue minWidthMin = new KeyValue(mSettingControl.minWidthProperty(), 0);
        KeyValue minWidthMax = new KeyValue(mSettingControl.maxWidthProperty(), 0);
        
        KeyValue fullWidthPref = new KeyValue(mSettingControl.prefWidthProperty(), mSettingControlPrefWidth);
        KeyValue fullWidthMin = new KeyValue(mSettingControl.minWidthProperty(), mSettingControlPrefWidth);
        KeyValue fullWidthMax = new KeyValue(mSettingControl.maxWidthProperty(), mSettingControlPrefWidth);
        
        KeyFrame startTransition = null;
         KeyFrame endTransition = null;
        
        if (state)
        {
            // On opening, the frame at zero sets all three widths to 0 and makes the control
            // visible. The widths then grow to the stored width by 150 ms; for example, with a
            // stored width of 80, they pass about 40 at 75 ms.
            startTransition = new KeyFrame(
                    Duration.ZERO,
                    (ActionEvent event) -> 
                    {
                        mSettingControl.setVisible(true);
                    },
                    minWidthPref, minWidthMin, minWidthMax);
             endTransition = new KeyFrame(Duration.millis(150), 
                    fullWidthPref, fullWidthMin, fullWidthMax);
        }
        else
        {
            startTransition = new KeyFrame(
                    Duration.ZERO,
                    fullWidthPref, fullWidthMin, fullWidthMax);
             // On closing, the widths shrink from the stored width to 0, and the control is hidden
             // only when the frame ends, so the collapse can be seen.
             endTransition = new KeyFrame(Duration.millis(150), 
                     (ActionEvent event) -> 
                    {
                        mSettingControl.setVisible(false);
                    },
                    minWidthPref, minWidthMin, minWidthMax);
        }
        
        // A new timeline is built on each call and starts from the start frame's values, not from
        // the current width.
        Timeline timeline = mTimeline = new Timeline(startTransition, endTransition);
        timeline.setCycleCount(1);
        
        timeline.play();
    }
}
