/*
 * Starts the desktop application and routes its shutdown. The constructor does all the startup
 * work, in order: it logs runtime, screen, path and proxy details, and copies any proxy into the
 * JVM's HTTP and HTTPS properties. It then stores the application name, keeps JavaFX alive with no
 * open window, prepares the public folder and fonts, loads the message and notification managers,
 * and configures the server service. Last, when a listener is given and auto-update is on, it
 * starts update downloads now and every 48 hours. The static close either hands the exit code to
 * the registered listener on the JavaFX thread or ends the JVM.
 */
package com.ht.utilities;

import com.ht.serverservice.ServerService;
import com.ht.serverservice.ServerSetting;
import com.ht.serverservice.apiv2.param.Apiv2Exception;
import com.ht.tools.Distribution;
import com.ht.tools.debugtool.DebugTool;
import com.ht.tools.exception.HTException;
import com.ht.utilities.controllers.exception.ExceptionManager;
import com.ht.utilities.controllers.message.Message;
import com.ht.utilities.controllers.message.MessageManager;
import com.ht.utilities.controllers.notification.NotificationManager;
import com.ht.utilities.controllers.update.DownloadUpdatesTask;
import com.ht.utilities.models.jira.JiraManager;
import com.ht.utilities.models.strings.Strings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.text.Font;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.Duration;

public class Application extends javafx.application.Application
{
	private static final String TAG = Application.class.getSimpleName();
	/**
	 * Period of the update timeline below: the first scheduled round fires 48 hours after
	 * construction, and then every 48 hours.
	 */
	private static final int VERIFY_UPDATES_DELAI_HRS = 48;
	/**
	 * Passed into ServerSetting as its timeout, 20000 ms being 20 seconds.
	 */
	private static final int SERVER_TIMEOUT_THRESHOLD_MS = 20000;

	/**
	 * Static, and replaced by the constructor's applicationName, so this default only holds before
	 * an Application is built.
	 */
	public static Distribution.ApplicationName APPLICATIONNAME = Distribution.ApplicationName.LEXIBAR;

	public static interface OnApplicationActionListener
	{
		public void onCloseApplicationRequest(int returnValue);
	}

	/**
	 * Static and shared by every instance, so the static close can reach the last listener
	 * registered by any constructor.
	 */
	private static OnApplicationActionListener mOnApplicationActionListener;
	public synchronized void setOnApplicationActionListener(OnApplicationActionListener onApplicationActionListener)
	{
		mOnApplicationActionListener = onApplicationActionListener;
	}

	// ##############################
	// # CALLBACK FUNCTIONS #
	// ##############################
	private static void onCloseApplicationRequest(int returnValue)
	{
		// Deferred to the JavaFX application thread, so close returns before the listener runs.
		// The listener is read under the class lock at the moment it runs, not when close was
		// called.
		Platform.runLater(
				() ->
				{
					synchronized(Application.class)
					{
						if (mOnApplicationActionListener != null)
							mOnApplicationActionListener.onCloseApplicationRequest(returnValue);
					}
				}
				);
	}

	/**
	 * Left empty because all setup runs in the constructor.
	 */
	@Override
	public void start(Stage primaryStage) throws Exception
	{

	}

	public Application(Distribution.ApplicationName applicationName,
			DownloadUpdatesTask.DownloadUpdatesMessageListener resultListener,
			OnApplicationActionListener applicationActionListener)
	{
		setOnApplicationActionListener(applicationActionListener);

		// #
		// # Display some debug informations
		DebugTool.print(new Object(), "JAVA VERSION: " + System.getProperty("java.version"));
		DebugTool.print(new Object(), "JAVA ARCHITECHTURE: " + System.getProperty("os.arch"));
		DebugTool.print(new Object(), "DEFAULT LOCAL: " + Locale.getDefault());
		DebugTool.print(new Object(), "SYSTEM HEAP SPACE: " + Runtime.getRuntime().maxMemory());
		for (Screen screen : Screen.getScreens())
		{
			DebugTool.print(new Object(), "WINDOWS DPI: " + screen.getDpi());
			DebugTool.print(new Object(), "WINDOWS SCALE X: " + screen.getOutputScaleX());
			DebugTool.print(new Object(), "WINDOWS SCALE Y: " + screen.getOutputScaleY());
		}
		DebugTool.print(new Object(), "LOCAL APP PATH: " + applicationName.getLocalPath());
		DebugTool.print(new Object(), "USER APP PATH: " + applicationName.getUserPath());
		DebugTool.print(new Object(), "PUBLIC APP PATH: " + applicationName.getPublicPath());
		DebugTool.print(new Object(), "DEBUG PATH: " + applicationName.getDebugPath());
		DebugTool.print(new Object(), "FILE ENCODING: " + System.getProperty("file.encoding"));
		DebugTool.print(new Object(), "IS AUTOUPDATE: " + Distribution.isAutoUpdate());
		DebugTool.print(new Object(), "SERVERMODE: " + Distribution.getServerMode());
		// Besides being logged, the proxy host and port go into the standard http and https system
		// properties, so JVM URL connections made after this point go through the same proxy.
		if (Distribution.getProxy() != null)
		{
			DebugTool.print(new Object(), "PROXYSERVER HOST: " + Distribution.getProxy().getHostName());
			DebugTool.print(new Object(), "PROXYSERVER PORT: " + Distribution.getProxy().getPort());
			DebugTool.print(new Object(), "PROXYSERVER SCHEME: " + Distribution.getProxy().getSchemeName());
			// Proxy configuration for rest calls
			System.setProperty("http.proxyHost", Distribution.getProxy().getHostName()); // proxy server
			System.setProperty("http.proxyPort", String.valueOf(Distribution.getProxy().getPort()));
			System.setProperty("https.proxyHost", Distribution.getProxy().getHostName()); // proxy server
			System.setProperty("https.proxyPort", String.valueOf(Distribution.getProxy().getPort()));
		}
		// #
		// # Configure the initial parameters
		APPLICATIONNAME = applicationName;
		// With implicit exit off, closing the last window does not stop the JavaFX runtime; the
		// program ends through close instead.
		Platform.setImplicitExit(false);
		setUserAgentStylesheet(STYLESHEET_MODENA);
		final File directory = new File(applicationName.getPublicPath());
		// mkdirs also creates any missing parent folders of the public path.
		if (!directory.exists())
		{
			directory.mkdirs();
		}
		final InputStream istreamFontNunitoTTF = Application.class
				.getResourceAsStream("/com/ht/tools/fonts/Nunito-Regular.ttf");
		final InputStream istreamFontPoppinsTTF = Application.class
				.getResourceAsStream("/com/ht/tools/fonts/Poppins-Regular.ttf");
		// Loading registers each font family with JavaFX so styles can refer to it; the size 8
		// only applies to the Font object returned here.
		Font.loadFont(istreamFontNunitoTTF, 8);
		Font.loadFont(istreamFontPoppinsTTF, 8);
		// #
		// # Load the message manager
		try
		{
			// If MessageManager.load throws, NotificationManager.load is skipped, the IOException
			// is recorded in ExceptionManager, and startup continues.
			MessageManager.load();
			NotificationManager.load();
		}
		catch (final IOException ioException)
		{
			ExceptionManager.add(new ExceptionManager(Locale.ENGLISH, new HTException(
					HTException.Type.ERROR, TAG, ioException)));
		}
		// #
		// # Create server setting
		JiraManager.setServerSetting(Distribution.getProxy());
		try
		{
			// On an Apiv2Exception, no setting is handed to ServerService here. The user is sent
			// an error message, the exception's type code is appended to the sub-message, the error is
			// recorded, and the constructor goes on.
			final ServerSetting serverSetting = new ServerSetting(
					Distribution.PRODUCTNAME.getUuId(),
					applicationName.getUuId(),
					applicationName.getVersion(),
					Distribution.getServerMode(),
					Distribution.getProxy(),
					SERVER_TIMEOUT_THRESHOLD_MS);
			ServerService.setServerSetting(serverSetting);
		}
		catch (final Apiv2Exception apiv2Exception)
		{
			MessageManager.addMessage(new Message(null, Message.MODE_MESSAGE | Message.MODE_SUB_MESSAGE | Message.MODE_RIGHT_BUTTON | Message.MODE_ERROR_IMG,
					Strings.getString(Locale.ENGLISH, "MESSAGE_COMPUTER_INFO_ERROR"),
					Strings.getString(Locale.ENGLISH, "SUB_MESSAGE_CODE") + apiv2Exception.ExceptionType.getCode(),
					Strings.getString(Locale.ENGLISH, "MESSAGE_BTN_OK")));
			ExceptionManager.add(new ExceptionManager(Locale.ENGLISH,
					new HTException(HTException.Type.GENERAL,
							TAG, apiv2Exception)));
		}
		// Both conditions are required; with no listener or with auto-update off, no update
		// download is ever started.
		if (resultListener != null && Distribution.isAutoUpdate())
		{
			// #
			// # Configure a download turn every VERIFY_UPDATES_DELAI_HRS hours from the start of the application
			final Timeline timeLine = new Timeline(
					new KeyFrame(Duration.hours(VERIFY_UPDATES_DELAI_HRS), new EventHandler<ActionEvent>()
					{
						@Override
						public void handle(ActionEvent event)
						{
							for (final Distribution.ApplicationName applicationName : Distribution.ApplicationName.values())
							{
								// One thread per ApplicationName value, all reporting to the same
								// resultListener. The thread name is TAG, then the method and line
								// of the frame where the throwaway Exception is created, joined by
								// colons.
								new Thread(new DownloadUpdatesTask(Locale.ENGLISH, applicationName, resultListener),
										TAG + ":" + new Exception().getStackTrace()[0].getMethodName()
												+ ":"
												+ new Exception().getStackTrace()[0].getLineNumber())
														.start();
							}
						}
					}));
			timeLine.setCycleCount(Animation.INDEFINITE);
			timeLine.play();
			// #
			// # Start the first download option:
			for (final Distribution.ApplicationName name : Distribution.ApplicationName.values())
			{
				new Thread(new DownloadUpdatesTask(Locale.ENGLISH, name, resultListener),
						TAG + ":" + new Exception().getStackTrace()[0].getMethodName()
								+ ":"
								+ new Exception().getStackTrace()[0].getLineNumber())
										.start();
			}
		}
	}

	/**
	 * Safe exit function, the invoker need to manage the application interruption
	 * 
	 * @param returnValue the exit status
	 */
	public static void close(int returnValue)
	{
		// #
		// # Trigger the event callback
		if (mOnApplicationActionListener != null)
		{
			// With a listener set, the process is not stopped here: returnValue reaches the
			// listener later on the JavaFX thread, and the listener must end the application
			// itself. With no listener, System.exit runs at once.
			onCloseApplicationRequest(returnValue);
		}
		else
			System.exit(returnValue);
	}
}
