/*
 * Builds the view for one profile: a card with a colored corner marker, an avatar, the display
 * name, the email and a lock icon that is shown only for locked profiles. Below the card sits a
 * remove icon that starts scaled to zero. setEdited grows or shrinks that icon, and setFocus lifts
 * or lowers the avatar; each uses a 0.1 second animation toward a fixed target. A click on the
 * remove icon is handed to the registered listener later, on the JavaFX application thread. The
 * element clips itself to its layout bounds and refreshes the clip whenever those bounds change.
 */
package com.ht.utilities.controllers;

import com.ht.serverservice.apiv2.param.profiles.Profile;
import com.ht.utilities.view.javafxutils.Avatar;

import javafx.animation.ScaleTransition;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.InputEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

public class ProfileListViewElement extends VBox{
	
	/* Constantes */
	private final Image LOCK_IMG = new Image(getClass().getResourceAsStream("/com/ht/utilities/ressources/images/field-password_30.png"), 0, 30, true, false);
	private final Image REMOVE_IMG = new Image(getClass().getResourceAsStream("/com/ht/utilities/ressources/images/x_30.png"), 0, 30, true, false);
	
	/* UI Elements */
	private AnchorPane mContent;
	private Avatar mAvatar;
	private Label mDisplayNameLb;
	private ImageView mRemoveProfileIV;
	
	/* Datas */
	private Profile mProfile;
	
	/* Callbacks */
	public interface OnProfileActionListener{
		public void onRemoveProfileClick();
	}
	/**
	 * Guarded by this object's monitor: the setter and the deferred callback both synchronize on
	 * it.
	 */
	private OnProfileActionListener mOnProfileActionListener;
	
	public synchronized void setOnProfileActionListener(OnProfileActionListener l){
		mOnProfileActionListener = l;
	}
	
	private void onRemoveProfileClick(){
		// Deferred with runLater, so the listener runs after the current event handling ends. It
		// reaches whichever listener is registered at that moment, not the one registered at click
		// time.
		Platform.runLater(() -> {
			synchronized(this){
				if(mOnProfileActionListener != null){
					mOnProfileActionListener.onRemoveProfileClick();
				}
			}
		});
	}
	
	public ProfileListViewElement(Profile profile, Color cornerColor){
		this.mProfile = profile;
		
		// Creates a 30 by 30 square centered on its own origin, which becomes a diamond around
		// that point once rotated 45 degrees.
		Rectangle corner = new Rectangle(-15, -15, 30, 30);
		corner.setRotate(45);
		corner.setFill(cornerColor);

		mContent = new AnchorPane();
		mAvatar = new Avatar(Color.WHITE, Avatar.Size.LARGE);
		mDisplayNameLb = new Label();
		mDisplayNameLb.getStyleClass().addAll("medium-text", "bold-text");
		Label adminLb = new Label();
		adminLb.getStyleClass().add("little-text");
		ImageView lockIV = new ImageView(LOCK_IMG);
		
		// With a null profile the labels stay empty and the lock is hidden. Otherwise only the
		// first picture in the list, if there is one, goes to the avatar.
		if(mProfile != null){
			if(mProfile.getPictureLst() != null && !mProfile.getPictureLst().isEmpty()){
				mAvatar.setPicture(mProfile.getPictureLst().get(0));
			}
			mDisplayNameLb.setText(mProfile.getDisplayName());
			adminLb.setText(mProfile.getEmail());
			lockIV.setVisible(mProfile.getLocked());
		} else {
			lockIV.setVisible(false);
		}
		
		VBox infoVB = new VBox();
		infoVB.setAlignment(Pos.CENTER);
		// Insets the column 15 pixels from every edge of the card.
		AnchorPane.setTopAnchor(infoVB, 15.0);
		AnchorPane.setBottomAnchor(infoVB, 15.0);
		AnchorPane.setLeftAnchor(infoVB, 15.0);
		AnchorPane.setRightAnchor(infoVB, 15.0);
		infoVB.getChildren().addAll(mAvatar, mDisplayNameLb, adminLb, lockIV);
		mContent.getChildren().addAll(corner, infoVB);
		
		mRemoveProfileIV = new ImageView(REMOVE_IMG);
		mRemoveProfileIV.getStyleClass().add("even-row");
		
		/* Add every elements */
		this.setAlignment(Pos.CENTER);
		this.setSpacing(5);
		this.getChildren().addAll(mContent, mRemoveProfileIV);
		
		/* Add every Listeners */
		mRemoveProfileIV.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<InputEvent>(){
			@Override
			public void handle(InputEvent event) {
				onRemoveProfileClick();
			}
		});
		
		layoutBoundsProperty().addListener(new ChangeListener<Bounds>() {
			@Override
			public void changed(ObservableValue<? extends Bounds> observableValue, Bounds oldBounds, Bounds bounds) {
				// Creates a fresh clip rectangle at the local origin with the new width and
				// height. Anything drawn outside the element's layout box is cut off.
				setClip(new Rectangle(bounds.getWidth(), bounds.getHeight()));
			}
		});
		
		// Starts scaled to zero so that setEdited(true) animates it from 0 to full size. Scaling
		// does not change layout, so the icon's space stays reserved even while it is hidden.
		mRemoveProfileIV.setScaleX(0);
		mRemoveProfileIV.setScaleY(0);
	}
	
	public void setName(String name){
		mDisplayNameLb.setText(name);
	}
	
	/**
	 * Returns the card pane, which the container styles with its element, even/odd, focus and
	 * selection classes.
	 */
	public Node getContent(){
		return mContent;
	}
	
	public Profile getProfile(){
		return mProfile;
	}
	
	public void setEdited(boolean value){
		if(value){
			ScaleTransition(true, mRemoveProfileIV);
		} else {
			ScaleTransition(false, mRemoveProfileIV);
		}
	}
	
	public void setFocus(boolean state){
		if(state){
			TranslateTransition(true, mAvatar);
		} else {
			TranslateTransition(false, mAvatar);
		}
	}
	
	/**
	 * Only the end value is set, so the animation starts from the node's current translateY.
	 * Focusing moves the avatar from 0 to -10, which is 10 pixels up, over 0.1 seconds.
	 */
	private void TranslateTransition(boolean state, Node node){
		final TranslateTransition translateTransition = new TranslateTransition();
		translateTransition.setDuration(Duration.seconds(0.1));
        translateTransition.setNode(node);
      	if(state){
	        translateTransition.setToY(-10);
      	} else {
      		translateTransition.setToY(0);
      	}
        translateTransition.play();
	}
	
	/**
	 * This also animates from the node's current scale, for example from 0 to 1 on both axes when
	 * editing turns on.
	 */
	private void ScaleTransition(boolean state, Node node){
		final ScaleTransition scaleTransition = new ScaleTransition();
		scaleTransition.setDuration(Duration.seconds(0.1));
		scaleTransition.setNode(node);
      	if(state){
      		scaleTransition.setToX(1);
      		scaleTransition.setToY(1);
      	} else {
      		scaleTransition.setToX(0);
      		scaleTransition.setToY(0);
      	}
      	scaleTransition.play();
	}
	
}
