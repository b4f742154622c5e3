/*
 * Wraps a Widget and hands it to a platform-specific window holder, picked from the "os.name"
 * system property: the Windows class when the name contains "Windows", the macOS class otherwise.
 * Showing and hiding go through that holder and are posted to the JavaFX application thread. Every
 * other setter and getter forwards straight to the shared Widget, so the Widget is configured here
 * and displayed by the holder. Size, image and title are meant to be set before showWidget is
 * first called.
 */
package com.ht.utilities.view.javafxutils;

import com.ht.utilities.view.javafxutils.spanword.SpanWordEnum;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.scene.text.Font;

public class FocussableWidget {
	private Widget mWidget;
	/**
	 * Typed as Object so each platform class is named only inside a branch. Every use casts it
	 * after repeating the same "os.name" test, which gives the same answer as in the constructor,
	 * so the cast matches the instance created there.
	 */
	private Object mFocussableWidget;//Cannot have reference to FocussableWidget directly because it does not exist on all OS (multipulateform support)
	
	/**
	 * The Widget is built first because the platform holder receives it in its constructor;
	 * minWidth and minHeight go to the Widget unchanged.
	 */
	public FocussableWidget(double minWidth, double minHeight) {
		mWidget = new Widget(minWidth, minHeight);
		
		if(System.getProperty("os.name").contains("Windows"))
			mFocussableWidget = new com.ht.windows.utilities.view.javafxutils.FocussableWidget(mWidget);
		else
			mFocussableWidget = new com.ht.macos.utilities.view.javafxutils.FocussableWidget(mWidget);
	}
	
	@SuppressWarnings("deprecation")
	public void showWidget() {
		// Posted with runLater so this may be called from any thread; the window work then happens
		// later on the JavaFX application thread, not before this method returns.
		Platform.runLater(() -> {
			if(System.getProperty("os.name").contains("Windows")) 
				((com.ht.windows.utilities.view.javafxutils.FocussableWidget) mFocussableWidget).showWidget();
			else
				((com.ht.macos.utilities.view.javafxutils.FocussableWidget) mFocussableWidget).showWidget();
		});
	}
	
	public void hide() {
		// Deferred the same way as showWidget; a hide requested after a show from the same thread
		// runs after it, since runLater keeps submission order.
		Platform.runLater(() -> {
			if(System.getProperty("os.name").contains("Windows")) 
				((com.ht.windows.utilities.view.javafxutils.FocussableWidget) mFocussableWidget).hide();
			else
				((com.ht.macos.utilities.view.javafxutils.FocussableWidget) mFocussableWidget).hide();
		});
	}
	
	/*
	 * Customize widget values
	 */
	//Listener
	public void setOnWidgetActionListener(Widget.OnWidgetActionListener l) {
		// From here on the members forward to the Widget on the calling thread, unlike showWidget
		// and hide, which are deferred.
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
	
	//set Docked/UnDocked (can be only done on not FullScreen mode)
	public void setDocked(boolean state) {
		mWidget.setDocked(state);
	}
	public boolean isDocked() {
		return mWidget.isDocked();
	}
	
	//set FullScreen (ScreenMode)
	public void enableFullScreen(boolean state) {
		mWidget.enableFullScreen(state);
	}
	public boolean isFullScreenEnabled() {
		return mWidget.isFullScreenEnabled();
	}
	
	//set Work progression (add a rotition progress loader at the bottom of widget)
	public void setWorkInProgress(boolean state) {
		mWidget.setWorkInProgress(state);
	}
}
