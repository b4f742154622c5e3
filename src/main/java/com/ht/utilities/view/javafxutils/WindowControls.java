/*
 * A control bar that fills itself with one HBox split into left, centre and right groups, with two
 * spacer panes between them that take all spare width. addControls and removeControls route nodes
 * to a group chosen by a Pos value. show slides the whole HBox down by the bar's height and back
 * over 50 ms, and hides it at the end of the slide out. A clip rectangle, rebuilt whenever the
 * width or height changes, keeps the slid-out content from drawing outside the bar.
 */
package com.ht.utilities.view.javafxutils;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

/**
 * WindowControls è la barra dei controlli presente all'interno
 * della finestra, suddivisa in una zona sinistra, una centrale
 * e una destra in cui inserire i controlli.
 */
public class WindowControls extends AnchorPane
{
    /**
     * Gap in pixels between the nodes inside each of the three groups.
     */
    private final double CONTROLSSPACING = 2.0; 
    
    /**
     * Anchored to all four edges of this pane; it takes the background style classes and is the
     * node that show moves.
     */
    private HBox mContainerHB;
    // The slide running now, stopped when the bar is shown or hidden again
    private Timeline mTimeline;
    
    private HBox mControlsTopLeftHB = new HBox();
    private HBox mControlsCenterHB;
    private HBox mControlsTopRightHB;
    
    
    /**
     * Costruttore della classe WindowControls
     */
    public WindowControls()
    {
        super();
        
        mControlsTopLeftHB.setSpacing(CONTROLSSPACING);
        
        mControlsCenterHB = new HBox();
        mControlsCenterHB.setSpacing(CONTROLSSPACING);
        mControlsTopRightHB = new HBox();
        mControlsTopRightHB.setSpacing(CONTROLSSPACING);
        
        AnchorPane initialAP = new AnchorPane();
        AnchorPane finalAP = new AnchorPane();
        
        //creo il contenitore generale dei controlli della finestra
        mContainerHB = new HBox();
        // With all four anchors at zero, the container always covers the whole bar.
        setLeftAnchor(mContainerHB, 0.0);
        setRightAnchor(mContainerHB, 0.0);
        setBottomAnchor(mContainerHB, 0.0);
        setTopAnchor(mContainerHB, 0.0);
        
        //Setto la modalità di crescita del componente in base alla crescita della finestra
        HBox.setHgrow(mControlsTopLeftHB, Priority.NEVER); //Il left container non deve mai crescere
        // Both spacers grow with the same priority and split spare width equally, so the centre
        // group is truly centred only when the left and right groups are equally wide. For
        // example, bar 500, left 100, centre 80, right 60: spare 260 gives 130 per spacer, so the
        // centre starts at 230, not 210.
        HBox.setHgrow(initialAP, Priority.ALWAYS); //Occupa lo spazio libero
        HBox.setHgrow(mControlsCenterHB, Priority.NEVER); //Non deve mai crescere
        HBox.setHgrow(finalAP, Priority.ALWAYS); //Occupa lo spazio libero
        HBox.setHgrow(mControlsTopRightHB, Priority.NEVER); //Non deve mai crescere
        
        // The order of children fixes the left-to-right layout: left group, spacer, centre group,
        // spacer, right group.
        mContainerHB.getChildren().addAll(mControlsTopLeftHB, initialAP, mControlsCenterHB, finalAP, mControlsTopRightHB);


        // Rebuilds the clip at the origin with the new width and the current height, so anything
        // moved past the bar's edges is not drawn.
        widthProperty().addListener(new ChangeListener<Number>() 
        {
            public void changed(ObservableValue<? extends Number> observableValue, Number oldWidth, Number newWidth) 
            {
                Rectangle clip = new Rectangle(newWidth.doubleValue(), getHeight());
                setClip(clip);
            }
        });

        heightProperty().addListener(new ChangeListener<Number>() 
        {
            public void changed(ObservableValue<? extends Number> observableValue, Number oldHeight, Number newHeight) 
            {
                // Same as the width listener, with the current width and the new height.
                Rectangle clip = new Rectangle(getWidth(), newHeight.doubleValue());
                setClip(clip);
            }
        });


        getChildren().add(mContainerHB);
    }
   
    
    
    /**
     * Metodo che permette di aggiungere una classe di stile
     * al background della barra dei controlli
     * @param styleClass classe di stile da aggiungere
     */
    public void addBackgroundStyleClass(String styleClass)
    {
        // Styles go on the container, not on this pane, so the background slides together with the
        // controls.
        mContainerHB.getStyleClass().add(styleClass);
    }
    
    /**
     * Metodo che permette di rimuovere una classe di stile
     * dal background della barra dei controlli
     * @param styleClass classe di stile da rimuovere
     */
    public void removeBackgroundStyleClass(String styleClass)
    {
        // ObservableList.remove takes out only the first matching entry, so a class added twice
        // needs two calls.
        mContainerHB.getStyleClass().remove(styleClass);
    }
    
    
    
    /**
     * Metodo che permette di inserire una lista di Node nella barra dei controlli
     * @param position posizione su una delle zone della barra dei controlli
     * 
     */
    public void addControls(Pos position, Node... node)
    {
        // Only TOP_LEFT, CENTER and TOP_RIGHT are handled; any other Pos adds nothing, and a null
        // position throws NullPointerException from the switch.
        switch(position)
        {
            case TOP_LEFT:
                mControlsTopLeftHB.getChildren().addAll(node);
                break;
            case CENTER:
                mControlsCenterHB.getChildren().addAll(node);
                break;
            case TOP_RIGHT:
                mControlsTopRightHB.getChildren().addAll(node);
        }
    }
    
    /**
     * Metodo che permette di rimuovere una lista di Node dalla barra dei controlli
     * @param position posizione dei controlli della finestra
     */
    public void removeControls(Pos position, Node... node)
    {
        // Same routing as addControls; nodes that are not in the chosen group are simply not
        // removed.
        switch(position)
        {
            case TOP_LEFT:
                mControlsTopLeftHB.getChildren().removeAll(node);
                break;
            case CENTER:
                mControlsCenterHB.getChildren().removeAll(node);
                break;
            case TOP_RIGHT:
                mControlsTopRightHB.getChildren().removeAll(node);
        }
    }
    
    /**
     * Metodo che permette di modificare la visibilità della barra 
     * dei controlli della finestra
     * @param state nuovo stato 
     */
    public void show(boolean state)
    {
        if (mTimeline != null)
            mTimeline.stop();
        if (state)
        {
            // Made visible before the timeline starts, so the slide back into place can be seen.
            mContainerHB.setVisible(true);
            
            //Transizione che riporta il container nella posizione visibile
            Timeline timeline = mTimeline = new Timeline();
            timeline.setAutoReverse(false);

            // A single frame at 50 ms makes the timeline interpolate translateY from its current
            // value to 0.
            KeyFrame endFrame = new KeyFrame(Duration.millis(50),
                            new KeyValue(mContainerHB.translateYProperty(), 0, Interpolator.LINEAR));
            
                timeline.getKeyFrames().addAll(endFrame);

            timeline.playFromStart();
        }
        else
        {
            Timeline timeline = mTimeline = new Timeline();
            timeline.setAutoReverse(false);

            // Moves the container down by the bar's height, out of the clip. A boolean value keeps
            // its start value until the end of the frame, so visible turns false only once the
            // slide is done.
            KeyFrame endFrame = new KeyFrame(Duration.millis(50),
                            new KeyValue(mContainerHB.translateYProperty(), getHeight(), Interpolator.LINEAR),
                                new KeyValue(mContainerHB.visibleProperty(), false, Interpolator.LINEAR));
                timeline.getKeyFrames().addAll(endFrame);

            timeline.playFromStart();
        }
    }
}
