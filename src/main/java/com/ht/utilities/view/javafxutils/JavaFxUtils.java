/*
 * Window animations and multi-screen helpers for JavaFX. Translate, fadeIn and fadeOut each start
 * a java.util.Timer whose ticks run on the timer thread and push each visual change onto the
 * JavaFX application thread with runLater; each stops its timer after a fixed number of steps. One
 * static list per animation kind holds the windows being animated, so a repeated request for the
 * same window is ignored until the running one ends. The screen helpers search Screen.getScreens()
 * by bounds.
 */
package com.ht.utilities.view.javafxutils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;
import javafx.stage.Window;

public class JavaFxUtils {
	public static enum Speed {VERYSLOW, SLOW, MEDIUM, FAST, VERYFAST;

		/**
		 * Returns the Timer period in milliseconds between animation ticks; with five steps per
		 * animation, FAST (5 ms) spreads the work over about 25 ms and VERYSLOW (25 ms) over about
		 * 125 ms.
		 */
		protected int getDelay() {
			switch(this) {
			case FAST:
				return 5;
			case MEDIUM:
				return 10;
			case SLOW:
				return 15;
			case VERYFAST:
				return 1;
			case VERYSLOW:
				return 25;
			default:
				return 0;
			}
		}
	}
	
	public interface OnJavaFxAnimationListener {
		public void onTerminate();
	}
	
	/**
	 * A window is added when its animation starts and removed from the timer thread after the last
	 * tick; the lists are separate, so a translate and a fade may run on the same window at once.
	 */
	private static List<Window> mTranslateWindowInProgressLst = new ArrayList<Window>();
	private static List<Window> mFadeInInProgressLst = new ArrayList<Window>();
	private static List<Window> mFadeOutInProgressLst = new ArrayList<Window>();
	
	/**
	 * Null listeners are allowed; the callback is always posted to the FX thread, even when this
	 * is already called from it.
	 */
	private static void onTerminate(OnJavaFxAnimationListener l) {
		Platform.runLater(() -> {
			if(l != null)
				l.onTerminate();
		});
	}
	
	//Animates any type of pop-up
	public static void Translate(Speed speed, Window dialog, Rectangle2D finalBound, OnJavaFxAnimationListener listener) {
		if(!mTranslateWindowInProgressLst.contains(dialog)) {
			mTranslateWindowInProgressLst.add(dialog);
			Timer timer = new Timer();
			final int DELTA = 5;
			// Each tick adds one fifth of the difference measured at start: moving x from 100 to
			// 300 gives deltaX 40, so x runs 140, 180, 220, 260, 300.
			final double deltaX = (finalBound.getMinX() - dialog.getX()) / DELTA;
			final double deltaY = (finalBound.getMinY() - dialog.getY()) / DELTA;
			final double deltaW = (finalBound.getWidth() - dialog.getWidth()) / DELTA;
			final double deltaH = (finalBound.getHeight() - dialog.getHeight()) / DELTA;

			timer.schedule(new TimerTask() {
				private int iterator = 0;
				public void run() {
					// Each runnable keeps the step of its own tick, however late it runs.
					final int step = ++iterator;
					Platform.runLater(() -> {
						dialog.setX(dialog.getX() + deltaX);
						dialog.setY(dialog.getY() + deltaY);
						dialog.setWidth(dialog.getWidth() + deltaW);
						dialog.setHeight(dialog.getHeight() + deltaH);
						// Once the step count reaches DELTA the exact target bounds are written,
						// dropping any rounding left by the repeated additions before the listener
						// is notified.
						if (step >= DELTA) {
							dialog.setX(finalBound.getMinX());
							dialog.setY(finalBound.getMinY());
							dialog.setWidth(finalBound.getWidth());
							dialog.setHeight(finalBound.getHeight());
							onTerminate(listener);
						}
					});
					// Cancelling from inside the task stops further ticks, and removing the window
					// here lets a new Translate for it be accepted.
					if(iterator >= DELTA) {
						timer.cancel();
						mTranslateWindowInProgressLst.remove(dialog);
					}
				}
			}, 0, speed.getDelay());
		}
	}
	
	public static void fadeIn(Speed speed, Window dialog, OnJavaFxAnimationListener listener) {
		if(!mFadeInInProgressLst.contains(dialog)) {
			mFadeInInProgressLst.add(dialog);
			Timer timer = new Timer();
			// Starting at zero makes the fade begin fully transparent whatever the current opacity
			// is.
			dialog.setOpacity(0);
			timer.schedule(new TimerTask() {
				private float opacity = 0;
				public void run() {
					// Each runnable keeps the opacity of its own tick, however late it runs.
					final float value = opacity += 0.2f;
					Platform.runLater(() -> {
						// Math.min keeps the value at 1 if the float sum of 0.2 steps overshoots
						// slightly.
						dialog.setOpacity(Math.min(value, 1f));
						if(value >= 1) {
							onTerminate(listener);
						}
					});
					if(opacity >= 1) {
						timer.cancel();
						mFadeInInProgressLst.remove(dialog);
					}
				}
			}, 0, speed.getDelay());
		}
	}
	
	public static void fadeOut(Speed speed, Window dialog, OnJavaFxAnimationListener listener) {
		if(!mFadeOutInProgressLst.contains(dialog)) {
			mFadeOutInProgressLst.add(dialog);
			Timer timer = new Timer();
			dialog.setOpacity(1);
			timer.schedule(new TimerTask() {
				private float opacity = 1;
				public void run() {
					// Each runnable keeps the opacity of its own tick, however late it runs.
					final float value = opacity -= 0.2f;
					Platform.runLater(() -> {
						// Math.max keeps the opacity from going below 0 when the float subtraction
						// passes zero.
						dialog.setOpacity(Math.max(value, 0f));
						if(value <= 0) {
							onTerminate(listener);
						}
					});
					if(opacity <= 0) {
						timer.cancel();
						mFadeOutInProgressLst.remove(dialog);
					}
				}
			}, 0, speed.getDelay());
		}
	}
	
	public static Screen getRightScreen() {
		ObservableList<Screen> graphicsDevices = FXCollections.observableArrayList(Screen.getScreens());
		// Orders screens by top edge, then by left edge on equal tops; the int cast truncates the
		// difference, so edges less than one unit apart compare as equal.
		FXCollections.sort(graphicsDevices, new Comparator<Screen>() {
			@Override
			public int compare(Screen screen1, Screen screen2) {
				//if same Y => check X else use Y
				double c = screen1.getBounds().getMinY() - screen2.getBounds().getMinY();
				if(c == 0)
					c = screen1.getBounds().getMinX() - screen2.getBounds().getMinX();
				return (int) c;
			}
		});
		// The last element is the screen with the largest top edge, and among those the rightmost:
		// screens at (0,0) and (1920,0) give the one at 1920.
		return graphicsDevices.get(graphicsDevices.size() - 1);
	}
	
	public static boolean isLocationInScreenBounds(Point2D location) {
		if(location != null) {
			for(Screen screen : Screen.getScreens()) {
				if(screen.getBounds().contains(location.getX(), location.getY()))
					return true;
			}
		}
		return false;
	}
	
	public static Screen getScreenDeviceFromLocation(Point2D location) {
		if(location != null) {
			for(Screen screen : Screen.getScreens()) {
				if(screen.getBounds().contains(location.getX(), location.getY()))
					return screen;
			}
		}
		return null;
	}
	
	/**
	 * Tries each screen's output scale and returns the first scaled point lying inside that same
	 * screen: physical (3000, 400) on a screen with scale 2 gives (1500, 200). Returns null when
	 * no screen matches.
	 */
	public static Point2D physicalToLogicalLocation(Point2D physicalLocation) {
		for(Screen screen : Screen.getScreens()) {
			Point2D logicalLocation = new Point2D(physicalLocation.getX() / screen.getOutputScaleX(), physicalLocation.getY() / screen.getOutputScaleY());
			if(screen.getBounds().contains(logicalLocation))
				return logicalLocation;
		}
		return null;
	}
}
