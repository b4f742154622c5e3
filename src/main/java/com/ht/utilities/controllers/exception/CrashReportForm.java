/*
 * Builds and shows the crash-report window. The constructor loads the FXML layout and its
 * controller on the calling thread, then queues creation of the Stage on the JavaFX thread. open,
 * close and the two handler setters also queue their work there, and because Platform.runLater
 * runs tasks in submission order, they find the Stage already built. Each setter returns this so
 * calls can be chained.
 */
package com.ht.utilities.controllers.exception;

import com.ht.utilities.Application;
import com.ht.utilities.models.sentry.SentryIssue;
import com.ht.utilities.models.strings.Strings;

import java.net.URL;
import java.util.Locale;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class CrashReportForm{

	//General
	private Stage mOwner;

	//GUI
	private Scene mScene;

	//Controller
	private CrashReportController mCrashReportController;

	public CrashReportForm()
	{
		URL fxmlLocation=null;

		fxmlLocation = this.getClass().getResource("/com/ht/utilities/view/fxml/CrashReport.fxml");
		FXMLLoader crashReportLoader = new FXMLLoader();
		crashReportLoader.setLocation(fxmlLocation);
		crashReportLoader.setBuilderFactory(new JavaFXBuilderFactory());
		// Both Error and Exception are caught: if the layout or controller cannot be loaded, the
		// stack trace is printed and the application is closed with status 0.
		try 
		{
			mScene = new Scene((Parent) crashReportLoader.load());
			mCrashReportController = crashReportLoader.getController();
		}catch (Error e)
		{
			e.printStackTrace();
			Application.close(0);
		}catch (Exception e)
		{
			e.printStackTrace();
			Application.close(0);
		}

		Platform.runLater(()->{
			//Absolute placement
			mOwner = new Stage();
			mOwner.setResizable(false);
			mOwner.getIcons().add(new Image(this.getClass().getResourceAsStream("/com/ht/utilities/ressources/images/lexibar-icon-v3_30.png")));  
			mOwner.setScene(mScene);
			mOwner.getScene().getStylesheets().add("com/ht/utilities/view/css/Utilities.css");
			mOwner.setAlwaysOnTop(true);
			// Closing the window from its title bar ends the whole application, not just this
			// form.
			mOwner.setOnCloseRequest(new EventHandler<WindowEvent>() {

				@Override
				public void handle(WindowEvent e) {
					Application.close(0);
				}
			});

			//Set size of the Application
			mOwner.setWidth(500);
			mOwner.setHeight(550);

			// The fixed 500 by 550 size is clamped to the primary screen, so on a screen 480
			// pixels high the height becomes 480.
			if (mOwner.getHeight() > Screen.getPrimary().getBounds().getHeight())
				mOwner.setHeight(Screen.getPrimary().getBounds().getHeight());
			if (mOwner.getWidth() > Screen.getPrimary().getBounds().getWidth())
				mOwner.setWidth(Screen.getPrimary().getBounds().getWidth());
		});
	}

	public void freeRessources()
	{
	}

	@Override
	protected void finalize() 
	{
	}

	public CrashReportForm open(SentryIssue issue, Locale language)
	{
		Platform.runLater(()->{
			mCrashReportController.setIssue(issue,language);

			//Show the window
			mOwner.setTitle(Strings.getString(language, "CRASHREPORT_TITLE"));
			mOwner.show();
			mOwner.toFront();
		});

		return this;
	}

	public void close()
	{
		Platform.runLater(()->mOwner.close());
	}

	public boolean isShowing()
	{
		// Reads the Stage directly instead of queuing, so it returns false until the constructor's
		// queued task has created the Stage.
		if(mOwner != null)
			return mOwner.isShowing();
		else
			return false;
	}

	public CrashReportForm setOnShowing(EventHandler<WindowEvent> event)
	{
		Platform.runLater(()->mOwner.setOnShowing(event));
		return this;
	}

	public CrashReportForm setOnHiding(EventHandler<WindowEvent> event)
	{
		Platform.runLater(()->mOwner.setOnHiding(event));
		return this;
	}
}
