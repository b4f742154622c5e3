/*
 * Builds a JavaFX pane that frames caller-supplied content with an optional header (image and
 * title), a footer of toggle buttons and a hidden settings panel, and lets the user move, resize,
 * flip and switch it between docked, undocked and full screen layouts. Mouse handlers on the root,
 * header and footer, plus this class's own handle method for border resizing, share three gesture
 * flags (dragged, rotated, resized), so only one gesture acts at a time. Every size or position
 * change goes through setBounds, which only applies the preferred size and posts the rectangle,
 * position included, to the bounds listener. The three footer toggle buttons hold the settings,
 * docked and full screen state, and their selection listeners do the layout work, so the public
 * setters just select them. Listener callbacks are posted with Platform.runLater and run under
 * this object's monitor.
 */
package com.ht.utilities.view.javafxutils;

import com.ht.utilities.view.javafxutils.spanword.SpanWord;
import com.ht.utilities.view.javafxutils.spanword.SpanWordEnum;

import java.util.HashMap;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Point3D;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.InputEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.media.AudioClip;
import javafx.scene.text.Font;
import javafx.scene.transform.Rotate;
import javafx.stage.Screen;
import javafx.util.Duration;

/**
 * <p>A Widget is a small window with a header, a content area, a settings menu and a footer 
 * holding its controls.</p>
 * <p>A Widget can be moved by drag and drop mouse actions, rotated around its X axis by dragging 
 * its footer, resized from its borders and corners, docked or undocked, and shown in full screen.</p>
 * <p>Some theming can be achieved through the CSS style classes {@code widget}, {@code widget-header}, 
 * {@code widget-content}, {@code widget-settings} and {@code widget-footer}.</p>
 */
public class Widget extends AnchorPane implements EventHandler<MouseEvent> {
	
	
	/**
	 * <p>Sound played when the widget gets docked by dragging.</p>
	 */
	private final AudioClip 	mPlopSoundAC 							= new AudioClip(getClass().getResource("/com/ht/utilities/ressources/sounds/Plop.mp3").toString());
	
	
	// CONSTANTS
	private static final double PROGRESSIDICATOR_WIDTH					= 20D;
	
	/**
	 * <p>Images for the widget tools icons.</p> 
	 */
	private final Image			SETTINGS_ICON							= new Image("com/ht/utilities/ressources/images/SettingsIcon.png", PROGRESSIDICATOR_WIDTH, PROGRESSIDICATOR_WIDTH, false, false);
	/**
	 * Each icon is read from the classpath and scaled to exactly 20 x 20 px
	 * (PROGRESSIDICATOR_WIDTH) with preserveRatio and smooth both false, so a source of another
	 * aspect ratio is stretched; the settings icon above is loaded the same way.
	 */
	private final Image			DOCKED_ICON								= new Image("com/ht/utilities/ressources/images/DockedIcon.png"  , PROGRESSIDICATOR_WIDTH, PROGRESSIDICATOR_WIDTH, false, false);
	private final Image			FULL_SCREEN_ICON						= new Image("com/ht/utilities/ressources/images/FullScreenIcon.png", PROGRESSIDICATOR_WIDTH, PROGRESSIDICATOR_WIDTH, false, false);
	
	/**
	 * <p>For CSS usage.</p> 
	 */
	private final String 		WINDOW_BACKGRROUND_CSS					= "widget";
	private final String 		WINDOW_HEADERBACKGROUND_CSS				= "widget-header";
	private final String 		WINDOW_CONTENTBACKGRROUND_CSS			= "widget-content";
	private final String 		WINDOW_SETTINGSBACKGRROUND_CSS			= "widget-settings";
	private final String 		WINDOW_FOOTERBACKGROUND_CSS				= "widget-footer";
	
	/**
	 * <p>For rotation usage.</p> 
	 */
	private final int			ANGLE_0									= 0;
	/**
	 * ANGLE_90 and ANGLE_270 are the thresholds where the footer drag flips the content's scaleY,
	 * multiples of ANGLE_90 are the rest angles the release handler snaps to, and ANGLE_360 bounds
	 * the remainder taken on each drag step.
	 */
	private final int			ANGLE_90								= 90;
	private final int			ANGLE_180								= 180;
	private final int			ANGLE_270								= 270;
	private final int			ANGLE_360								= 360;
	
	/**
	 * <p>Size of the settings menu.</p> 
	 */
	private final double		WINDOW_SETTING_WIDTH					= 200D;
	/**
	 * Only a preferred size; when the settings toggle opens the menu, it is positioned from the
	 * menu's actual laid-out width and height.
	 */
	private final double		WINDOW_SETTINGS_HEIGH					= 90D;
	
	/**
	 * Trigger zone in px to enable resize feature by detecting relative mouse position to the window component.
	 */
	private final int			RESIZE_AREA_PX							= 10;
	
	
	/**
	 * False until enableWindowRotation(true); the footer press, drag and release handlers all do
	 * nothing while it is false.
	 */
	private boolean 			mWindowRotationEnabled;
	/**
	 * These flags keep moving, rotating and resizing apart: each of those handlers checks the
	 * other flags before acting. The release that ends a drag or rotation clears its flag, while
	 * mIsResized is cleared only by fireAction when the pointer reaches a move zone.
	 */
	private boolean 			mIsDragged;
	private boolean 			mIsRotated;
	private boolean 			mIsResized;
	
	/**
	 * Press point shared by two gestures: the root drag stores the press offset in scene
	 * coordinates (or half the width in full screen), and the footer rotation stores the press
	 * scene position, of which only Y is used.
	 */
	private double				mBufferPosX;
	private double				mBufferPosY;
	/**
	 * Content rotation at the footer press; the drag adds the vertical pointer travel to it, one
	 * degree per pixel.
	 */
	private double				mBufferRotateX;
	
	
	
	
	/**
	 * <p>Inflate the root of the Widget.</p> 
	 */
	private VBox				mRoot;
	
	/**
	 * <p>Inflate the header of this Widget.</p> 
	 */
	private AnchorPane 			mHeader;
	
	/**
	 * <p>Inflate the content of this Widget.</p> 
	 */
	private AnchorPane 			mWindowContent;
	
	/**
	 * <p>Inflate the footer of this Widget.</p> 
	 */
	private HBox 				mFooter;
	
	
	/**
	 * <p>Settings menu of this Widget, shown over the content by the settings toggle button.</p> 
	 */
	private AnchorPane 			mWindowSettings;
	
	/**
	 * <p>Inflate the title of the header of this Widget.</p> 
	 */
	private SpanWord 			mWindowTitle;
	
	
	/**
	 * <p>Inflate the image that represents this {@code Widget}. Can be set by the 
	 * {@link Widget#setWindowsImage(Image)} method.</p>
	 */
	private ImageView 			mWindowImage;
	
	/**
	 * <p>Progress indicator sized 20 x 20 px, shown while some work is in progress.</p> 
	 */
	private ProgressIndicator 	mProgress;
	
	
	/**
	 * <p>Default commands of a {@code Widget}. Internal or external applications can add other 
	 * personalized commands.</p> 
	 */
	private WindowControls 		mFooterControls;
	/**
	 * The selected state of these buttons is the widget's settings-open, docked and full screen
	 * state; their listeners in the constructor do the work, so calling setSelected from code has
	 * the same effect as a click.
	 */
	private ToggleButton 		mWindowSettingsTB;
	private ToggleButton 		mWindowDockedTB;
	private ToggleButton 		mWindowFullScreenTB;
	
	
	/**
	 * Maps the cursor chosen by handle for a border zone to the drag handler that fireAction
	 * installs on this pane; DEFAULT has no entry, so it installs no drag handler.
	 */
	private HashMap<Cursor, EventHandler<MouseEvent>> mResizeHMap;
	
	
	/**
	 * Snapshot taken by handle on mouse press: the pointer's scene and screen coordinates and this
	 * pane's width and height at that moment; the resize handlers measure the drag against it.
	 */
	private double				mPresSceneX;
	private double				mPresSceneY;
	private double				mPresScreeX;
	private double				mPresScreeY;
	private double				mPresStageW;
	private double				mPresStageH;
	
	
	/**
	 * Both listeners are written by the synchronized setters and read inside the runnables posted
	 * by the notifier methods, all under this object's monitor.
	 */
	private OnWidgetActionListener 			mOnWidgetActionListener;
	private OnWidgetBoundsChangeListener	mOnWidgetBoundsChangeListener;
	
	/**
	 * <p>Docked position of the widget. Default is 0.</p> 
	 */
	private double				mDockedPosX;
	/**
	 * Written by a root drag and by setDockedPosition; resizing from the left or top edge moves
	 * only the undocked position.
	 */
	private double				mDockedPosY;
	
	/**
	 * <p>UnDocked position of the widget. Default is 0.</p> 
	 */
	private double				mUnDockedPosX;
	private double				mUnDockedPosY;
	
	/**
	 * The widget's own size, kept apart from its current bounds: full screen bounds never
	 * overwrite it, so leaving full screen restores this size. It starts at the constructor
	 * minimums.
	 */
	private double				mWidth;
	private double				mHeight;
	
	/**
	 * <p>A listener that emit events on the different user actions of the users on this {@code Widget}.</p> 
	 */
	public interface OnWidgetActionListener {
		/**
		 * Each callback reaches the listener later, on the JavaFX application thread, because
		 * every notifier wraps it in Platform.runLater.
		 */
		public void 			onWidgetRotate(Point3D axis, RotationSense sense);
		public void 			onWidgetFinishRotate();
		public void 			onWidgetDockedBoundsChanged(Rectangle2D boundsRect);
		public void 			onWidgetDockedStateChange(boolean enabled);
		public void 			onWidgetFullScreenStateChange(boolean enabled);
	}
	
	/**
	 * <p>A listener that emits the new bounds of this {@code Widget}.</p> 
	 */
	public interface OnWidgetBoundsChangeListener {
		/**
		 * Receives every rectangle passed to setBounds, carrying both position and size; the
		 * widget itself only applies the size, as its preferred width and height.
		 */
		public void 			onWidgetBoundsChange(Rectangle2D boundsRect);
	}
	
	/**
	 * Sets the listener notified of the user actions on this Widget.
	 * @param l the listener.
	 */
	public synchronized void setOnWidgetActionListener(OnWidgetActionListener l) {
		// Synchronized on this, the same monitor the posted notification runnables hold, so
		// swapping the listener never overlaps a callback.
		mOnWidgetActionListener = l;
	}
	
	/**
	 * <p>Notifies the listener that the Widget rotation is on going.</p>
	 * @param axis the rotation axis.
	 * @param sense the rotation sense.
	 */
	private void onWidgetRotate(Point3D axis, RotationSense sense) {
		// The listener is read when the runnable runs, not when it is posted, so a listener set or
		// cleared in between is the one used; a null listener drops the event.
		Platform.runLater(() -> {
			synchronized(this) {
				if (mOnWidgetActionListener != null) mOnWidgetActionListener.onWidgetRotate(axis, sense);
			}
		});
	}
	
	/**
	 * <p>Notifies the listener that the Widget rotation was complete.</p>
	 */
	private void onWidgetFinishRotate() {
		Platform.runLater(() -> {
			synchronized(this) {
				if (mOnWidgetActionListener != null) mOnWidgetActionListener.onWidgetFinishRotate();
			}
		});
	}
	
	/**
	 * <p>Notifies the listener of the docked bounds of the Widget.</p>
	 */
	private void onWidgetDockedBoundsChanged(Rectangle2D bounds) {
		// Posted when a root drag ends and by handle on mouse releases outside a rotation or drag,
		// always with the stored docked position and the current stored size.
		Platform.runLater(() -> {
			synchronized(this) {
				if (mOnWidgetActionListener != null) mOnWidgetActionListener.onWidgetDockedBoundsChanged(bounds);
			}
		});
	}
	
	/**
	 * <p>Notifies the listener that the docked state of the Widget changed.</p>
	 */
	private void onWidgetDockedStateChange(boolean state) {
		// Posted from the docked toggle listener after the header and bounds have been updated.
		Platform.runLater(() -> {
			synchronized(this) {
				if (mOnWidgetActionListener != null) mOnWidgetActionListener.onWidgetDockedStateChange(state);
			}
		});
	}
	
	/**
	 * <p>Notifies the listener that the full screen state of the Widget changed.</p>
	 */
	private void onWidgetFullScreenStateChange(boolean state) {
		// Posted from the full screen toggle listener after the new bounds have been set.
		Platform.runLater(() -> {
			synchronized(this) {
				if (mOnWidgetActionListener != null) mOnWidgetActionListener.onWidgetFullScreenStateChange(state);
			}
		});
	}
	
	/**
	 * Sets the listener notified of the bounds changes of this Widget.
	 * @param l the listener.
	 */
	public synchronized void setOnWidgetBoundsChangeListener(OnWidgetBoundsChangeListener l) {
		mOnWidgetBoundsChangeListener = l;
	}
	
	/**
	 * <p>Notifies the listener of the new bounds of the Widget.</p>
	 */
	private void onWidgetBoundsChange(Rectangle2D bounds) {
		// Every bounds change, whether from drags, resizes, toggles or setters, ends here through
		// setBounds.
		Platform.runLater(() -> {
			synchronized(this) {
				if (mOnWidgetBoundsChangeListener != null) mOnWidgetBoundsChangeListener.onWidgetBoundsChange(bounds);
			}
		});
	}
	
	/**
	 * <p>The type of rotation sense made on on the Widget.</p> 
	 */
	public enum RotationSense {
		/**
		 * FOWARD is sent when the angle grows past a 90 or 270 degree boundary (pointer moved
		 * down), BACKWARD when it shrinks past one.
		 */
		FOWARD,
		BACKWARD
	}
	
	
	/**
	 * Default constructor of this {@code Widget}.
	 * @param minWidth the minimum width of this {@code Widget}.
	 * @param minHeight the minimum height of this {@code Widget}.
	 */
	public Widget(double minWidth, double minHeight) {
		// Added to this pane so that the widget style classes set below resolve for all its
		// descendants.
		getStylesheets().add("com/ht/utilities/view/css/Utilities.css");
		mIsDragged = mIsRotated = mIsResized = false;
		// The widget starts with every stored position at 0 and no header in its root, since only
		// the toggle listeners call showWindowHeader.
		mUnDockedPosX = mUnDockedPosY = mDockedPosX = mDockedPosY = 0;
		// The minimum size doubles as the initial stored size, so bounds use it until setSize or a
		// resize changes it.
		mWidth = minWidth;
		mHeight = minHeight;
		
		mRoot = new VBox();
		// Anchored on all four sides, the root fills whatever preferred size setBounds gives this
		// pane.
		AnchorPane.setTopAnchor(mRoot, 0D);
		AnchorPane.setBottomAnchor(mRoot, 0D);
		AnchorPane.setRightAnchor(mRoot, 0D);
		AnchorPane.setLeftAnchor(mRoot, 0D);
		mRoot.setRotationAxis(new Point3D(0D, 10D, 0D));
		mRoot.setMinWidth(minWidth);
		mRoot.setMinHeight(minHeight);
		mRoot.getStyleClass().add(WINDOW_BACKGRROUND_CSS);
		
		// Sized to the same 20 px as the icons and hidden until setWorkInProgress(true); anchored
		// 10 px from the bottom-right corner of the pane.
		mProgress = new ProgressIndicator();
		mProgress.setPrefHeight(PROGRESSIDICATOR_WIDTH);
		mProgress.setPrefWidth(PROGRESSIDICATOR_WIDTH);
		mProgress.setVisible(false);
		AnchorPane.setBottomAnchor(mProgress, 10D);
		AnchorPane.setRightAnchor(mProgress, 10D);
		
		// The indicator is added after the root, so it is drawn on top of it.
		getChildren().addAll(mRoot, mProgress);
		
		// The header is built here but not attached to the root; showWindowHeader inserts it when
		// the widget is docked or full screen.
		mHeader = new AnchorPane();
		mHeader.getStyleClass().add(WINDOW_HEADERBACKGROUND_CSS);
		HBox headerHB = new HBox();
		mWindowImage = new ImageView();
		AnchorPane headerAP = new AnchorPane();
		HBox.setHgrow(mWindowImage, Priority.NEVER);
		HBox.setHgrow(headerAP, Priority.ALWAYS);
		headerHB.getChildren().addAll(mWindowImage, headerAP);
		// The title and the image row both fill the whole header. The row is added last, so it
		// sits on top, and its right part is an empty pane, which keeps the title centred across
		// the full header width rather than in the space beside the image.
		mWindowTitle = new SpanWord("");
		mWindowTitle.setAlignment(Pos.CENTER);
		AnchorPane.setTopAnchor(mWindowTitle, 0D);
		AnchorPane.setBottomAnchor(mWindowTitle, 0D);
		AnchorPane.setLeftAnchor(mWindowTitle, 0D);
		AnchorPane.setRightAnchor(mWindowTitle, 0D);
		AnchorPane.setTopAnchor(headerHB, 0D);
		AnchorPane.setBottomAnchor(headerHB, 0D);
		AnchorPane.setLeftAnchor(headerHB, 0D);
		AnchorPane.setRightAnchor(headerHB, 0D);
		mHeader.getChildren().addAll(mWindowTitle, headerHB);
		
		VBox.setVgrow(mHeader, Priority.NEVER);
		
		mWindowContent = new AnchorPane();
		// A rotation axis along X makes the content's rotate property turn it about the X axis,
		// which the footer drag and snap animate.
		mWindowContent.setRotationAxis(new Point3D(10D, 0D, 0D));
		// The HBox gives the content its full width (Hgrow ALWAYS), while the root VBox gives the
		// HBox all spare height.
		HBox contentWidthContainer = new HBox();
		mWindowContent.getStyleClass().add(WINDOW_CONTENTBACKGRROUND_CSS);
		HBox.setHgrow(mWindowContent, Priority.ALWAYS);
		
		contentWidthContainer.getChildren().add(mWindowContent);
		VBox.setVgrow(contentWidthContainer, Priority.ALWAYS);
		mRoot.getChildren().add(contentWidthContainer);
		
		// The settings panel lives inside the content pane, hidden; setPopupContent keeps it as
		// the last child so it draws above the content.
		mWindowSettings = new AnchorPane();
		mWindowSettings.getStyleClass().add(WINDOW_SETTINGSBACKGRROUND_CSS);
		mWindowSettings.setPrefSize(WINDOW_SETTING_WIDTH, WINDOW_SETTINGS_HEIGH);
		mWindowSettings.setVisible(false);
		
		mWindowContent.getChildren().addAll(mWindowSettings);
		
		mFooter = new HBox();
		mFooter.setAlignment(Pos.CENTER);
		mFooter.getStyleClass().add(WINDOW_FOOTERBACKGROUND_CSS);
		
		mFooterControls = new WindowControls();
		
		// create default commands of this {@code Widget}.
		mWindowSettingsTB 	= new ToggleButton("", new ImageView(SETTINGS_ICON));
		mWindowDockedTB 	= new ToggleButton("", new ImageView(DOCKED_ICON));
		mWindowFullScreenTB = new ToggleButton("", new ImageView(FULL_SCREEN_ICON));
		// The three default toggles are handed to mFooterControls with Pos.TOP_RIGHT; addControl
		// passes further controls through the same call.
		mFooterControls.addControls(Pos.TOP_RIGHT, mWindowSettingsTB, mWindowDockedTB, mWindowFullScreenTB);
		HBox.setHgrow(mFooterControls, Priority.ALWAYS);
		mFooter.getChildren().addAll(mFooterControls);
		VBox.setVgrow(mFooter, Priority.NEVER);
		
		mRoot.getChildren().add(mFooter);
		
		// Root press records where the pointer grabbed the widget, so the drag keeps that point
		// under it. It does nothing while a rotation or a resize zone is active, and hovering the
		// content counts as one, since handle then calls fireAction(Cursor.DEFAULT), which sets
		// mIsResized.
		mRoot.setOnMousePressed(new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {
				
				if (!mIsRotated && !mIsResized) {
				
					// In full screen the drag shrinks the widget back to mWidth, so the grab point
					// is placed at its horizontal middle: with mWidth 400 the offset is 200, not
					// the press point on the wide screen.
					if (!mWindowFullScreenTB.isSelected()) mBufferPosX = event.getSceneX();
					else mBufferPosX = mWidth / 2;
					mBufferPosY = event.getSceneY();
				}
			}
		});
		
		mRoot.setOnMouseDragged(new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {
				
				if (!mIsRotated && !mIsResized) {
					mIsDragged = true;
					// Top-left equals the pointer's screen position minus the press offset: a
					// press at scene (50, 10) with the pointer at screen (800, 300) gives (750,
					// 290). The drag always writes the docked position, whatever the current mode.
					mDockedPosX = event.getScreenX() - mBufferPosX;
					mDockedPosY = event.getScreenY() - mBufferPosY;
					setBounds(new Rectangle2D(mDockedPosX, mDockedPosY, mWidth, mHeight));
				}
			}
		});
		
		// Ending a drag docks the widget. From full screen it only leaves full screen, whose
		// listener then restores the docked or undocked bounds. Otherwise the plop sound plays if
		// the widget was undocked, and selecting the docked toggle shows the header and applies
		// the docked bounds.
		mRoot.setOnMouseReleased(new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {
				
				if (!mIsRotated && !mIsResized && mIsDragged) {
					mIsDragged = false;
					onWidgetDockedBoundsChanged(new Rectangle2D(mDockedPosX, mDockedPosY, mWidth, mHeight));
					if (mWindowFullScreenTB.isSelected()) mWindowFullScreenTB.setSelected(false);
					else {
						if (!mWindowDockedTB.isSelected()) mPlopSoundAC.play();
						mWindowDockedTB.setSelected(true);
					}
				}
			}
		});
		
		mHeader.setOnMouseClicked(new EventHandler<MouseEvent>() {
		
			@Override
			public void handle(MouseEvent click) {
		
				// Any click count other than 1, such as a double click, toggles full screen;
				// single clicks do nothing.
				if (click.getClickCount() != 1) {
					mWindowFullScreenTB.setSelected(!mWindowFullScreenTB.isSelected());
				}
			}
		});
		
		// Footer press starts a rotation gesture, but only when rotation is enabled and no move or
		// resize is in progress.
		mFooter.setOnMousePressed(new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {
				
				if (mWindowRotationEnabled && !mIsDragged && !mIsResized) {
					
					mFooter.setCursor(Cursor.CLOSED_HAND);
					mBufferPosX = event.getSceneX();
					mBufferPosY = event.getSceneY();
					mBufferRotateX = mWindowContent.getRotate();
				}
			}
		});
		
		// The footer's drag handler runs before the root's, because the event bubbles up from the
		// footer. Setting mIsRotated here makes the root drag skip, so dragging the footer turns
		// the content instead of moving the widget; with rotation disabled, the root drag moves
		// the widget as usual.
		mFooter.setOnMouseDragged(new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {
				
				if (mWindowRotationEnabled && !mIsDragged && !mIsResized) {
					mIsRotated = true;
					// One degree per pixel of vertical travel, kept in (-360, 360) by Java's
					// remainder, which keeps the sign: a start of 350 and 30 px down gives 380 %
					// 360 = 20. The first test below is an empty statement, so a jump across the
					// 0/360 seam between the 0..90 and 270..360 ranges changes nothing.
					double newRotationAngleX = (mBufferRotateX + event.getSceneY() - mBufferPosY) % ANGLE_360;
					// wrap around between 0..90 deg and 270..360 deg: no side change
					if ((Math.abs(mWindowContent.getRotate()) <= ANGLE_90 && Math.abs(newRotationAngleX) > ANGLE_270) ||
							(Math.abs(mWindowContent.getRotate()) > ANGLE_270 && Math.abs(newRotationAngleX) <= ANGLE_90)) ;
					// crossing 90 deg forward
					else if (mWindowContent.getRotate() <= ANGLE_90 && newRotationAngleX > ANGLE_90) {
						// The branches keep scaleY at -1 while the angle lies between 90 and 270
						// or between -90 and -270, where the back of the content faces the viewer,
						// and at 1 elsewhere, and report each crossing. Example: rotate 80 and a
						// new angle of 95 take this branch, giving scaleY -1 and FOWARD.
						mWindowContent.setScaleY(-1D);
						onWidgetRotate(Rotate.X_AXIS, RotationSense.FOWARD);
					}
					// crossing 90 deg backward
					else if (mWindowContent.getRotate() >= ANGLE_90 && newRotationAngleX < ANGLE_90) {
						mWindowContent.setScaleY(1D);
						onWidgetRotate(Rotate.X_AXIS, RotationSense.BACKWARD);
					}
					// crossing 270 deg forward
					else if (mWindowContent.getRotate() <= ANGLE_270 && newRotationAngleX > ANGLE_270) {
						mWindowContent.setScaleY(1D);
						onWidgetRotate(Rotate.X_AXIS, RotationSense.FOWARD);
					}
					// crossing 270 deg backward
					else if (mWindowContent.getRotate() >= ANGLE_270 && newRotationAngleX < ANGLE_270) {
						mWindowContent.setScaleY(-1D);
						onWidgetRotate(Rotate.X_AXIS, RotationSense.BACKWARD);
					}
					// crossing -90 deg backward
					else if (mWindowContent.getRotate() >= -ANGLE_90 && newRotationAngleX < -ANGLE_90) {
						mWindowContent.setScaleY(-1D);
						onWidgetRotate(Rotate.X_AXIS, RotationSense.BACKWARD);
					}
					// crossing -90 deg forward
					else if (mWindowContent.getRotate() <= -ANGLE_90 && newRotationAngleX > -ANGLE_90) {
						mWindowContent.setScaleY(1D);
						onWidgetRotate(Rotate.X_AXIS, RotationSense.FOWARD);
					}
					// crossing -270 deg backward
					else if (mWindowContent.getRotate() >= -ANGLE_270 && newRotationAngleX < -ANGLE_270) {
						mWindowContent.setScaleY(1D);
						onWidgetRotate(Rotate.X_AXIS, RotationSense.BACKWARD);
					}
					// crossing -270 deg forward
					else if (mWindowContent.getRotate() <= -ANGLE_270 && newRotationAngleX > -ANGLE_270) {
						mWindowContent.setScaleY(-1D);
						onWidgetRotate(Rotate.X_AXIS, RotationSense.FOWARD);
					}
					
					// Applied after the branches, because they read the previous rotation through
					// getRotate.
					mWindowContent.setRotate(newRotationAngleX);
				}
			}
		});
		
		// Footer release snaps the content to a multiple of 90 degrees with a 150 ms animation,
		// but only after an actual rotation drag.
		mFooter.setOnMouseReleased(new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {
				
				if (mWindowRotationEnabled && !mIsDragged && !mIsResized) {
					mFooter.setCursor(Cursor.OPEN_HAND);
					if (mIsRotated) {
						mIsRotated = false;
						double newRotationAngleX = ANGLE_0;
						// 90 --> 180 deg
						if (mWindowContent.getRotate() > ANGLE_90 && mWindowContent.getRotate() < ANGLE_180 ||
							// 270 --> 360 deg
							mWindowContent.getRotate() > ANGLE_270 && mWindowContent.getRotate() < ANGLE_360) {
						// Rounds up to the next multiple of 90: 100 becomes 100 + (90 - 10) = 180,
						// and 300 becomes 360. The int cast drops any fraction.
						newRotationAngleX = (int) (mWindowContent.getRotate() + (ANGLE_90 - 
								(Math.abs(mWindowContent.getRotate()) % ANGLE_90)));
						}
						
						// 0 --> 90 deg
						else if ((mWindowContent.getRotate() > ANGLE_0 && mWindowContent.getRotate() < ANGLE_90) || 
								// 180 --> 270 deg
								(mWindowContent.getRotate() > ANGLE_180 && mWindowContent.getRotate() < ANGLE_270)) {
							// Rounds down: 40 becomes 40 - 40 = 0, and 200 becomes 200 - 20 = 180.
							newRotationAngleX = (int) (mWindowContent.getRotate() - 
									(Math.abs(mWindowContent.getRotate()) % ANGLE_90));
						}
						
						// -90 --> -180 deg
						else if ((mWindowContent.getRotate() < -ANGLE_90 && mWindowContent.getRotate() > -ANGLE_180) || 
								// -270 --> -360 deg
								(mWindowContent.getRotate() < -ANGLE_270 && mWindowContent.getRotate() > -ANGLE_360)) {
							// Rounds away from zero: -100 becomes -100 - (90 - 10) = -180, and
							// -300 becomes -360.
							newRotationAngleX = (int) (mWindowContent.getRotate() - (ANGLE_90 - 
									(Math.abs(mWindowContent.getRotate()) % ANGLE_90)));
						}
						
						// 0 --> -90 deg
						else if ((mWindowContent.getRotate() < ANGLE_0 && mWindowContent.getRotate() > -ANGLE_90) || 
								// -180 --> -270 deg
								(mWindowContent.getRotate() < -ANGLE_180 && mWindowContent.getRotate() > -ANGLE_270)) {
							// Rounds toward zero: -40 becomes 0, and -200 becomes -200 + 20 =
							// -180.
							newRotationAngleX = (int) (mWindowContent.getRotate() + 
									(Math.abs(mWindowContent.getRotate()) % ANGLE_90));
						}
						
						// -90 or 90 deg
						else if (Math.abs(mWindowContent.getRotate()) == ANGLE_90) {
							// Exactly 90 or -90 returns to 0; an angle that no branch matches,
							// such as 0, keeps the initial target of 0.
							newRotationAngleX = ANGLE_0;
						}
						
						// 180 or 270 deg
						else if (mWindowContent.getRotate() == ANGLE_180 || mWindowContent.getRotate() == ANGLE_270) {
							// Exactly 180 and exactly 270 both come to rest at 180.
							newRotationAngleX = ANGLE_180;
						}
						
						// -180 or -270 deg
						else if (mWindowContent.getRotate() == -ANGLE_180 || mWindowContent.getRotate() == -ANGLE_270) {
							newRotationAngleX = -ANGLE_180;
						}
						
						 // The timeline animates rotateProperty to the target; the scaleY set
						 // during the drag is left as it is.
						 Timeline timeline = new Timeline();
		                 timeline.setAutoReverse(false);
		                 timeline.getKeyFrames().addAll(new KeyFrame(Duration.millis(150), 
		                         new KeyValue(mWindowContent.rotateProperty(), newRotationAngleX, Interpolator.LINEAR)
		                 ));
		                 timeline.playFromStart();

		                 // Posted right after the animation starts, without waiting for it to
		                 // finish.
		                 onWidgetFinishRotate();
					}
				}
			}
		});
		
		// Moving the pointer out of the open settings panel closes it by clearing its toggle.
		mWindowSettings.addEventHandler(MouseEvent.MOUSE_EXITED, new EventHandler<InputEvent>() {

			@Override
			public void handle(InputEvent event) {
				
				mWindowSettingsTB.setSelected(false);
			}
		});
		
		mWindowSettingsTB.selectedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				
				if (newValue) {
					// Opens the panel in the bottom-right corner of the content: a 400 x 300
					// content pane and a 200 x 90 panel put it at (200, 210). Closing puts it back
					// at (0, 0) and hides it.
					mWindowSettings.setLayoutX(mWindowContent.getWidth() - mWindowSettings.getWidth());
					mWindowSettings.setLayoutY(mWindowContent.getHeight() - mWindowSettings.getHeight());
					mWindowSettings.setVisible(true);
				}
				else {
					mWindowSettings.setLayoutX(0);
					mWindowSettings.setLayoutY(0);
					mWindowSettings.setVisible(false);
				}
			}
		});
		
		// Docked means the header is shown and the docked position applied; undocked hides the
		// header and applies the undocked position. Both use the stored mWidth and mHeight.
		mWindowDockedTB.selectedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				
				showWindowHeader(newValue);
				if (!newValue) {
					setBounds(new Rectangle2D(mUnDockedPosX, mUnDockedPosY, mWidth, mHeight));
				}
				else {
					setBounds(new Rectangle2D(mDockedPosX, mDockedPosY, mWidth, mHeight));
				}
				
				onWidgetDockedStateChange(newValue);
			}
		});
		
		mWindowFullScreenTB.selectedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				
				if (newValue) {
					showWindowHeader(true);
					// Full screen disables the dock toggle and drops this pane's own press, move
					// and release handlers, which turns off border resizing. fireAction(MOVE)
					// clears mIsResized and any resize drag handler, so the root drag can move the
					// widget from anywhere.
					mWindowDockedTB.setDisable(true);
					setOnMousePressed(null);
					setOnMouseMoved(null);
					setOnMouseReleased(null);
					
					fireAction(Cursor.MOVE);
					// Needs the widget to be in a scene with a window. The window's position and
					// this pane's size pick the screens it overlaps, and the first one's visual
					// bounds become the widget's bounds, while mWidth and mHeight stay untouched.
					ObservableList<Screen> screens = Screen.getScreensForRectangle(getScene().getWindow().getX(),
							getScene().getWindow().getY(), Widget.this.getWidth(), Widget.this.getHeight());
					setBounds(new Rectangle2D(screens.get(0).getVisualBounds().getMinX(), 
							screens.get(0).getVisualBounds().getMinY(), 
							screens.get(0).getVisualBounds().getWidth(), screens.get(0).getVisualBounds().getHeight()));
				}
				
				else {
					// Leaving full screen reinstalls this pane as its own mouse handler and
					// restores the header and bounds that match the docked toggle, using the size
					// kept in mWidth and mHeight.
					mWindowDockedTB.setDisable(false);
					setOnMousePressed(Widget.this);
					setOnMouseMoved(Widget.this);
					setOnMouseReleased(Widget.this);
					if (mWindowDockedTB.isSelected()) {
						showWindowHeader(true);
						setBounds(new Rectangle2D(mDockedPosX, mDockedPosY, mWidth, mHeight));
					}
					else {
						showWindowHeader(false);
						setBounds(new Rectangle2D(mUnDockedPosX, mUnDockedPosY, mWidth, mHeight));
					}
				}
				
				onWidgetFullScreenStateChange(newValue);
			}
		});
		
		// Map containing relation between trigger area and resize direction.
		mResizeHMap = new HashMap<Cursor, EventHandler<MouseEvent>>();
		// Each resize handler compares the pointer with the press snapshot. For the top-left
		// corner, moving left or up grows the size, and the edge follows the pointer through the
		// undocked position. Example: width 300 at press and screen X going from 500 to 480 give
		// width 320, with left = 480 - press scene X.
		mResizeHMap.put(Cursor.NW_RESIZE, event -> {				// TOP LEFT
			double newWidth = mPresStageW - (event.getScreenX() - mPresScreeX);
			double newHeight = mPresStageH - (event.getScreenY() - mPresScreeY);
			
			// A new size is kept only if it is strictly larger than the root's minimum, per axis;
			// otherwise that axis keeps its old size and position.
			if (newHeight > mRoot.getMinHeight()) {
				mUnDockedPosY = event.getScreenY() - mPresSceneY;
				mHeight = newHeight;
			}
			if (newWidth > mRoot.getMinWidth()) {
				mUnDockedPosX = event.getScreenX() - mPresSceneX;
				mWidth = newWidth;
			}
			// While docked, the docked position is used, so the size changes but the left and top
			// edges stay in place; the undocked position still records the moved edge.
			if (mWindowDockedTB.isSelected()) setBounds(new Rectangle2D(mDockedPosX, mDockedPosY, mWidth, mHeight));
			else setBounds(new Rectangle2D(mUnDockedPosX, mUnDockedPosY, mWidth, mHeight));
			
		});
		// Keyed NE_RESIZE, this handler moves the left edge and the bottom edge: width grows as
		// the pointer goes left and height as it goes down, and only X of the undocked position
		// changes.
		mResizeHMap.put(Cursor.NE_RESIZE, event -> {				// BOTTOM LEFT
			double newWidth = mPresStageW - (event.getScreenX() - mPresScreeX);
			double newHeight = mPresStageH + (event.getScreenY() - mPresScreeY);
			
			if (newHeight > mRoot.getMinHeight()) {
				mHeight = newHeight;
			}
			if (newWidth > mRoot.getMinWidth()) {
				mUnDockedPosX = event.getScreenX() - mPresSceneX;
				mWidth = newWidth;
			}
			if (mWindowDockedTB.isSelected()) setBounds(new Rectangle2D(mDockedPosX, mDockedPosY, mWidth, mHeight));
			else setBounds(new Rectangle2D(mUnDockedPosX, mUnDockedPosY, mWidth, mHeight));
		});
		// Keyed SW_RESIZE, this handler moves the right edge and the top edge: width grows to the
		// right, and height grows upward with the top following the pointer.
		mResizeHMap.put(Cursor.SW_RESIZE, event -> {				// TOP RIGHT
			double newWidth = mPresStageW + (event.getScreenX() - mPresScreeX);
			double newHeight = mPresStageH - (event.getScreenY() - mPresScreeY);
			
			if (newHeight > mRoot.getMinHeight()) {
				mUnDockedPosY = event.getScreenY() - mPresSceneY;
				mHeight = newHeight;
			}
			if (newWidth > mRoot.getMinWidth()) {
				mWidth = newWidth;
			}
			if (mWindowDockedTB.isSelected()) setBounds(new Rectangle2D(mDockedPosX, mDockedPosY, mWidth, mHeight));
			else setBounds(new Rectangle2D(mUnDockedPosX, mUnDockedPosY, mWidth, mHeight));
		});
		// Bottom-right corner: width and height grow with rightward and downward travel, and the
		// position never changes.
		mResizeHMap.put(Cursor.SE_RESIZE, event -> {				// BOTTOM RIGHT
			double newWidth = mPresStageW + (event.getScreenX() - mPresScreeX);
			double newHeight = mPresStageH + (event.getScreenY() - mPresScreeY);

			if (newHeight > mRoot.getMinHeight()) {
				mHeight = newHeight;
			}
			if (newWidth > mRoot.getMinWidth()) {
				mWidth = newWidth;
			}
			if (mWindowDockedTB.isSelected()) setBounds(new Rectangle2D(mDockedPosX, mDockedPosY, mWidth, mHeight));
			else setBounds(new Rectangle2D(mUnDockedPosX, mUnDockedPosY, mWidth, mHeight));
		});
		// Keyed E_RESIZE, this handler moves the left edge; unlike the corner handlers, it applies
		// bounds only when the new width is accepted.
		mResizeHMap.put(Cursor.E_RESIZE, event -> {					// LEFT
			double newWidth = mPresStageW - (event.getScreenX() - mPresScreeX);
			if (newWidth > mRoot.getMinWidth()) {
				mUnDockedPosX = event.getScreenX() - mPresSceneX;
				mWidth = newWidth;
				if (mWindowDockedTB.isSelected()) setBounds(new Rectangle2D(mDockedPosX, mDockedPosY, mWidth, mHeight));
				else setBounds(new Rectangle2D(mUnDockedPosX, mUnDockedPosY, mWidth, mHeight));
			}
		});
		// Keyed W_RESIZE, this handler moves the right edge, leaving the position unchanged.
		mResizeHMap.put(Cursor.W_RESIZE, event -> {					// RIGHT 
			double newWidth = mPresStageW + (event.getScreenX() - mPresScreeX);
			if (newWidth > mRoot.getMinWidth()) {
				mWidth = newWidth;
				if (mWindowDockedTB.isSelected()) setBounds(new Rectangle2D(mDockedPosX, mDockedPosY, mWidth, mHeight));
				else setBounds(new Rectangle2D(mUnDockedPosX, mUnDockedPosY, mWidth, mHeight));
			}
		});
		// Bottom edge only. The top edge has no handler of its own, since handle maps the top
		// strip away from the corners to DEFAULT or MOVE.
		mResizeHMap.put(Cursor.S_RESIZE, event -> {						// BOTTOM
			double newHeight = mPresStageH + (event.getScreenY() - mPresScreeY);
			if (newHeight > mRoot.getMinHeight()) {
				mHeight = newHeight;
				if (mWindowDockedTB.isSelected()) setBounds(new Rectangle2D(mDockedPosX, mDockedPosY, mWidth, mHeight));
				else setBounds(new Rectangle2D(mUnDockedPosX, mUnDockedPosY, mWidth, mHeight));
			}
		});
		
		// This pane handles its own press, move and release events through handle, which picks the
		// resize zone; the full screen listener removes and restores these three.
		setOnMousePressed(this);
		setOnMouseMoved(this);
		setOnMouseReleased(this);
	}
	
	/**
	 * <p>Enable or disable the rotation capability of this {@code Widget}.</p>
	 * @param state the state of rotation.
	 */
	public void enableWindowRotation(boolean state) {
		// Also switches the footer cursor to an open hand as a hint while rotation is on.
		mWindowRotationEnabled = state;
		if (mWindowRotationEnabled) mFooter.setCursor(Cursor.OPEN_HAND);
		else mFooter.setCursor(Cursor.DEFAULT);
	}
	
	/**
	 * <p>The state of the rotation capability of the {@code Widget}.</p>
	 * @return the state of rotation.
	 */
	public boolean isWindowRotationEnabled() {
		return mWindowRotationEnabled;
	}
	
	/**
	 * Sets width and height of this widget. The bounds are applied at once unless the widget is 
	 * in full screen mode.
	 * @param width the width of this widget.
	 * @param height the height of this widget.
	 */
	public void setSize(double width, double height) {
		// The size is stored even in full screen, where it only takes effect once full screen
		// ends.
		mWidth = width;
		mHeight = height;
		if (!mWindowFullScreenTB.isSelected()) {
			if (mWindowDockedTB.isSelected()) setBounds(new Rectangle2D(mDockedPosX, mDockedPosY, mWidth, mHeight));
			else setBounds(new Rectangle2D(mUnDockedPosX, mUnDockedPosY, mWidth, mHeight));
		}
	}
	
	/**
	 * Sets the undocked position. The bounds are applied at once only when the widget is undocked 
	 * and not in full screen mode.
	 * @param posX the new X coordinate position.
	 * @param posY the new Y coordinate position.
	 */
	public void setUnDockedPosition(double posX, double posY) {
		// Stored in any mode; an undocked widget outside full screen moves at once.
		mUnDockedPosX = posX;
		mUnDockedPosY = posY;
		if (!mWindowDockedTB.isSelected() && !mWindowFullScreenTB.isSelected()) setBounds(new Rectangle2D(mUnDockedPosX, mUnDockedPosY, mWidth, mHeight));
	}
	
	/**
	 * Sets the docked position. The bounds are applied at once only when the widget is docked 
	 * and not in full screen mode.
	 * @param posX the new X coordinate position.
	 * @param posY the new Y coordinate position.
	 */
	public void setDockedPosition(double posX, double posY) {
		mDockedPosX = posX;
		mDockedPosY = posY;
		if (mWindowDockedTB.isSelected() && !mWindowFullScreenTB.isSelected()) setBounds(new Rectangle2D(mDockedPosX, mDockedPosY, mWidth, mHeight));
	}
	
	/**
	 * <p>Sets the image that represents this {@code Widget}. A {@code null} image is ignored.</p> 
	 * @param image the Image of this {@code Widget}. 
	 */
	public void setWindowsImage(Image image) {
		if (image != null) mWindowImage.setImage(image);
	}
	
	/**
	 * <p>Sets the title that represents this {@code Widget} windows title bar. A {@code null} title is ignored.</p> 
	 * @param title the title name of this {@code Widget}. 
	 */
	public void setWindowsTitle(String title) {
		if (title != null) mWindowTitle.setText(title);
	}
	
	/**
	 * <p>Sets the {@code Font} that represents this {@code Widget} windows title bar.</p> 
	 * @param font the new {@code Font} of this {@code Widget}. 
	 */
	public void setWindowsFont(Font font) {
		mWindowTitle.setFont(font);
	}
	
	/**
	 * <p>Sets the {@code SpanWordEnum.SpanWordTextColor} that represents this {@code Widget} windows title bar.</p> 
	 * @param textColor the new {@code SpanWordEnum.SpanWordTextColor} of this {@code Widget}. 
	 */
	public void setWindowsTextColor(SpanWordEnum.SpanWordTextColor textColor) {
		mWindowTitle.setTextColor(textColor);
	}

	/**
	 * <p>Sets the content of this {@code Widget} to the specified {@code Node} object, replacing 
	 * the previous one.</p>
	 * @param node the new element content of this window.
	 */
	public void setPopupContent(Node node) {
		// Ignores null and a node already present. Otherwise the old content is removed, the node
		// is anchored to fill the content pane, and the settings panel is re-added after it, so
		// the panel stays on top and child 0 is the content.
		if (node != null && !mWindowContent.getChildren().contains(node)) {
			mWindowContent.getChildren().clear();
			AnchorPane.setTopAnchor(node, 0D);
			AnchorPane.setBottomAnchor(node, 0D);
			AnchorPane.setLeftAnchor(node, 0D);
			AnchorPane.setRightAnchor(node, 0D);
			mWindowContent.getChildren().addAll(node, mWindowSettings);
			mWindowContent.layout();
		}
	}
	
	/**
	 * <p>Returns the content of this {@code Widget}.</p>
	 * @return the current content of this Widget popup, {@code null} if none.
	 */
	public Node getPopupContent() {
		// Child 0 is the content only when there are two or more children; a single child is the
		// settings panel, so null is returned.
		if (mWindowContent.getChildren().size() > 1) return mWindowContent.getChildren().get(0);
		else return null;
	}
	
	/**
	 * <p>Sets the settings menu of this {@code Widget} to the specified {@code ListView} of 
	 * {@code WindowSettingElement}, replacing the previous one.</p>
	 * @param settings the new settings menu.
	 */
	public void setSettingsMenu(ListView<WindowSettingElement> settings) {
		// The settings panel holds only the one list passed here, anchored to fill it; a null
		// list, or the one already shown, changes nothing.
		if (settings != null && !mWindowSettings.getChildren().contains(settings)) {
			mWindowSettings.getChildren().clear();
			AnchorPane.setTopAnchor(settings, 0D);
			AnchorPane.setBottomAnchor(settings, 0D);
			AnchorPane.setLeftAnchor(settings, 0D);
			AnchorPane.setRightAnchor(settings, 0D);
			mWindowSettings.getChildren().add(settings);
			mWindowSettings.layout();
		}
	}
	
	/**
	 * <p>Returns the settings menu of this {@code Widget}.</p>
	 * @return the current settings of this Widget, {@code null} if none.
	 */
	public Node getSettingsMenu() {
		if (mWindowSettings.getChildren().size() > 0) return mWindowSettings.getChildren().get(0);
		else return null;
	}
	
	/**
	 * <p>Adds controls to the footer of the {@code Widget}, next to the default settings, dock 
	 * and full screen buttons.</p>
	 * @param position the {@code Pos} of these controls.
	 * @param node the controls to add.
	 */
	public void addControl(Pos position, Node... node) {
		mFooterControls.addControls(position, node);
	}
	
	/**
	 * <p>Sets if current widget state is docked or undocked. Ignored in full screen mode.</p>
	 * @param state the state of docked or not of this {@code Widget}.
	 */
	public void setDocked(boolean state) {
		// Checked because setSelected also works on the disabled dock toggle; in full screen the
		// docked state stays as it is.
		if (!mWindowFullScreenTB.isSelected()) mWindowDockedTB.setSelected(state);
	}
	
	/**
	 * <p>Returns if current widget state is docked or undocked.</p>
	 * @return the state of docked or not of this {@code Widget}.
	 */
	public boolean isDocked() {
		return mWindowDockedTB.isSelected();
	}
	
	/**
	 * <p>Sets the full screen state.</p>
	 * @param state the enabling state of the full screen mode of this {@code Widget}.
	 */
	public void enableFullScreen(boolean state) {
		// The toggle's listener runs only when the value changes, so enabling twice does nothing
		// the second time.
		mWindowFullScreenTB.setSelected(state);
	}
	
	/**
	 * <p>Returns the full screen state.</p>
	 * @return the state of the full screen mode of this {@code Widget}.
	 */
	public boolean isFullScreenEnabled() {
		return mWindowFullScreenTB.isSelected();
	}
	
	/**
	 * <p>Shows or hides the work in progress indicator.</p>
	 * @param state the visible state of the progress indicator.
	 */
	public void setWorkInProgress(boolean state) {
		mProgress.setVisible(state);
	}
	
	/**
	 * Sets the cursor and the matching drag handler when the window has to be resized or moved.
	 * @param c the type of the cursor.
	 */
	private void fireAction(Cursor c) {
		// Any cursor but MOVE marks a resize and installs the matching drag handler from
		// mResizeHMap. DEFAULT has no entry, so over the content the pane gets mIsResized set but
		// no drag handler, which blocks root drags and footer rotation there; MOVE clears both.
		setCursor(c);
		if (c != Cursor.MOVE) {
			mIsResized = true;
			setOnMouseDragged(mResizeHMap.get(c));
		}
		else {
			mIsResized = false;
			setOnMouseDragged(null);
		}
	}
	
	/**
	 * Displays or removes the header layer of this {@code Widget}.
	 * @param state the visible state of the header.
	 */
	private void showWindowHeader(boolean state) {
		if (state) {
			// Inserts the header at index 0, so it sits above the content, and never adds it
			// twice.
			if (!mRoot.getChildren().contains(mHeader)) mRoot.getChildren().add(0, mHeader);
		}
		else mRoot.getChildren().remove(mHeader);
	}
	
	/**
	 * <p>Sets the new bounds of this {@code Widget}.</p>
	 * @param rect the {@code Rectangle2D} of the new bounds.
	 */
	private void setBounds(Rectangle2D rect) {
		// Only the preferred size is applied here; the position in the rectangle is only passed on
		// to the bounds listener.
		setPrefWidth(rect.getWidth());
		setPrefHeight(rect.getHeight());
		onWidgetBoundsChange(rect);
	}
	
	/**
	 * <p>The managed events to manage size of the window. Intersection between {@link MouseEvent}
	 * pressed, dragged and released on the border region detected will call the associated trigger 
	 * action.</p>
	 * @param e the mouse event representing resize widget event.
	 */
	@Override public void handle(MouseEvent e) {
		
		// Takes the press snapshot for the resize handlers; skipped during a rotation or a drag.
		if (e.getEventType() == MouseEvent.MOUSE_PRESSED) {
			if (!mIsRotated && !mIsDragged) {
				mPresSceneX = e.getSceneX();
				mPresSceneY = e.getSceneY();
				mPresScreeX = e.getScreenX();
				mPresScreeY = e.getScreenY();
				mPresStageW = getWidth();
				mPresStageH = getHeight();
			}
		}
		else if (e.getEventType() == MouseEvent.MOUSE_MOVED) {
			if (!mIsRotated && !mIsDragged) {
				// current position in this container scene
				double sx = e.getSceneX();
				double sy = e.getSceneY();
				
				// The zones test scene coordinates against this pane's own size, so they line up
				// with its borders when the pane sits at the scene origin. l_trigger is the left
				// 10 px strip and r_trigger the right one (with width 300, sx in (290, 300));
				// b_trigger is the bottom strip and t_trigger the top strip.
				boolean l_trigger = (sx > 0 && sx < RESIZE_AREA_PX);
				boolean r_trigger = (sx < getWidth()  && sx > getWidth() - RESIZE_AREA_PX);
				boolean b_trigger = (sy < getHeight() && sy > getHeight() - RESIZE_AREA_PX);
				// Corners are tested before single edges, so a point in two strips gets a corner
				// cursor. Outside every handled zone, the content shows DEFAULT, and everything
				// else, including the top strip away from the corners, shows MOVE.
				boolean t_trigger = (sy > 0 && sy < RESIZE_AREA_PX);
				
				// TOP LEFT RESIZE
				if (l_trigger && t_trigger) fireAction(Cursor.NW_RESIZE);
				// BOTTOM LEFT RESIZE
				else if (l_trigger && b_trigger) fireAction(Cursor.NE_RESIZE);
				// TOP RIGHT RESIZE
				else if (r_trigger && t_trigger) fireAction(Cursor.SW_RESIZE);
				// BOTTOM RIGHT RESIZE
				else if (r_trigger && b_trigger) fireAction(Cursor.SE_RESIZE);
				// LEFT RESIZE
				else if (l_trigger) fireAction(Cursor.E_RESIZE);
				// RIGHT RESIZE
				else if (r_trigger) fireAction(Cursor.W_RESIZE);
				// BOTTOM RESIZE
				else if (b_trigger) fireAction(Cursor.S_RESIZE);
				// OVER THE CONTENT
				else if (mWindowContent.isHover()) fireAction(Cursor.DEFAULT);
				// EVERYWHERE ELSE 
				else fireAction(Cursor.MOVE);
			}
		}
		// notifies the docked bounds once the mouse is released.
		else if (e.getEventType() == MouseEvent.MOUSE_RELEASED) {
			// Runs on every release outside a rotation or drag, so resizes and plain clicks also
			// report the docked bounds.
			if (!mIsRotated && !mIsDragged) {
				onWidgetDockedBoundsChanged(new Rectangle2D(mDockedPosX, mDockedPosY, mWidth, mHeight));
			}
		}
	}
}
