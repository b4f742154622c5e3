/*
 * Shows a Widget in a Popup anchored to an invisible, always-on-top Stage. The constructor sets up
 * the popup and posts creation of the 10x10 transparent owner stage to the FX thread. showWidget,
 * also posted, then shows the popup over that owner; because runLater runs tasks in submission
 * order, the owner exists by then when both calls come from one thread. Whenever the Widget
 * reports new bounds the popup is resized and repositioned, and the owner moves with it when the
 * target lies on another screen.
 */
package com.ht.utilities.view.javafxutils;

import com.ht.utilities.view.javafxutils.spanword.SpanWordEnum;

import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Popup;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class NotFocussableWidget extends Popup {
	private Widget mWidget;
	/**
	 * Created asynchronously in the constructor, so it stays null until that posted task has run.
	 */
	private Stage mOwner;
	
	public NotFocussableWidget(double minWidth, double minHeight) {
		mWidget = new Widget(minWidth, minHeight);
		mWidget.setOnWidgetBoundsChangeListener(new Widget.OnWidgetBoundsChangeListener() {
			@Override
			public void onWidgetBoundsChange(Rectangle2D bounds) {
				setWidth(bounds.getWidth());
				setHeight(bounds.getHeight());
				
				Screen newScreen = JavaFxUtils.getScreenDeviceFromLocation(new Point2D(bounds.getMinX(), bounds.getMinY()));
				Screen oldScreen = JavaFxUtils.getScreenDeviceFromLocation(new Point2D(mOwner.getX(), mOwner.getY()));
				if(oldScreen != null) {
					if(newScreen == null) {//target position not on screen?
						// With the target off every screen, each axis is applied on its own and
						// only when it lies strictly inside the owner's screen; otherwise the
						// popup keeps its previous coordinate on that axis.
						if(bounds.getMinX() > oldScreen.getBounds().getMinX() && bounds.getMinX() < oldScreen.getBounds().getMaxX())
							setX(bounds.getMinX());
						if(bounds.getMinY() > oldScreen.getBounds().getMinY() && bounds.getMinY() < oldScreen.getBounds().getMaxY())
							setY(bounds.getMinY());
					} else if(newScreen != oldScreen) {//Multiple screen case
						double xPos, yPos;
						// When the target screen starts left of the owner's screen, the owner's
						// width is subtracted (height likewise for y). With the owner 10 wide and
						// a target at x = -500 on a screen starting at -1920, xPos becomes -510.
						if(newScreen.getBounds().getMinX() >= oldScreen.getBounds().getMinX())
							xPos = bounds.getMinX();
						else
							xPos = bounds.getMinX() - mOwner.getWidth();
						
						if(newScreen.getBounds().getMinY() >= oldScreen.getBounds().getMinY())
							yPos = bounds.getMinY();
						else
							yPos = bounds.getMinY() - mOwner.getHeight();
						//ensure new location can be converted to a screen
						if(JavaFxUtils.getScreenDeviceFromLocation(new Point2D(xPos, yPos)) != null) {
							mOwner.setX(xPos);
							mOwner.setY(yPos);
							setX(xPos);
							setY(yPos);
						}
					} else {//all things are normal (screen fairly detected)
						setX(bounds.getMinX());
						setY(bounds.getMinY());
					}
				} else {
					// If the owner stage is on no screen, owner and popup are both reset to the
					// origin.
					mOwner.setX(0);
					mOwner.setY(0);
					setX(0);
					setY(0);
				}
			}
		});
		// With these off, JavaFX neither pulls the popup back on screen nor closes it on focus
		// loss or Escape, so placement and hiding stay with this class.
		setAutoFix(false);
		setAutoHide(false);
		setHideOnEscape(false);
		// The Widget becomes the popup scene's root, so it is exactly what the popup shows.
		getScene().setRoot(mWidget);
		Platform.runLater(() -> {
			mOwner = new Stage();
			mOwner.setWidth(10d);
			mOwner.setHeight(10d);
			mOwner.setOpacity(0d);
			// UTILITY on Windows and TRANSPARENT elsewhere; at opacity 0 the stage is unseen in
			// both cases and only serves as the popup's owner.
			if(System.getProperty("os.name").contains("Windows")) {
				mOwner.initStyle(StageStyle.UTILITY);
			} else {
				mOwner.initStyle(StageStyle.TRANSPARENT);
			}
			mOwner.setAlwaysOnTop(true);
			mOwner.setScene(new Scene(new Pane(), Color.TRANSPARENT));
			mOwner.show();
		});
	}
	
	public void showWidget() {
		Platform.runLater(() -> {
			// Relies on the owner-creation task above having run first, since show needs the owner
			// window.
			show(mOwner);
		});
	}

	//Listener
	public void setOnWidgetActionListener(Widget.OnWidgetActionListener l) {
		mWidget.setOnWidgetActionListener(l);
	}

	//enable rotation (-90°, 0°, 90°, 180°) : default off
	public void enableWindowRotation(boolean state) {
		mWidget.enableWindowRotation(state);
	}
	public boolean isWindowRotationEnabled() {
		return mWidget.isWindowRotationEnabled();
	}
	
	//Size
	//change size must be defined before starting displaying widget
	public void setSize(double width, double height) {
		mWidget.setSize(width, height);
	}

	//PosX & PosY : location when widget is unDocked (absolute in context of screens)
	public void setUnDockedPosition(double posX, double posY) {
		mWidget.setUnDockedPosition(posX, posY);
	}
	public void setDockedPosition(double posX, double posY) {
		mWidget.setDockedPosition(posX, posY);
	}
	
	//change image: image works as background: works best with square images
	//change image must be defined before starting displaying widget
	public void setWindowsImage(Image image) {
		mWidget.setWindowsImage(image);
	}
	
	//change text: text displays as foreground
	//change text must be defined before starting displaying widget
	public void setWindowsTitle(String title) {
		mWidget.setWindowsTitle(title);
	}
	
	//change dock text dynamically
	public void setWindowsFont(Font font) {
		mWidget.setWindowsFont(font);
	}

	//change dock text dynamically
	public void setWindowsTextColor(SpanWordEnum.SpanWordTextColor textColor) {
		mWidget.setWindowsTextColor(textColor);
	}
	
	//change content of PopUpView
	public void setPopupContent(Node content) {
		mWidget.setPopupContent(content);
	}
	public Node getPopupContent() {
		return mWidget.getPopupContent();
	}

	//change settings menu content
	public void setSettingsMenu(ListView<WindowSettingElement> settings) {
		mWidget.setSettingsMenu(settings);
	}
	public Node getSettingsMenu() {
		return mWidget.getSettingsMenu();
	}

	//add Control to expose on hover (only possible to have 4 controls (1 at each corner) - controls must be squared (ex:30x30) to ensure visibility
	//controls maybe partially displayed when widget rotation is activated
	public void addControl(Pos position, Node ... node) {
		mWidget.addControl(position, node);
	}
	
	//Docked/UnDocked (can be only done on not FullScreen mode)
	public void setDocked(boolean state) {
		mWidget.setDocked(state);
	}
	public boolean isDocked() {
		return mWidget.isDocked();
	}
	
	//FullScreen (ScreenMode)
	public void enableFullScreen(boolean state) {
		mWidget.enableFullScreen(state);
	}
	public boolean isFullScreenEnabled() {
		return mWidget.isFullScreenEnabled();
	}
	
	//Work progression 
	public void setWorkInProgress(boolean state) {
		mWidget.setWorkInProgress(state);
	}
}
