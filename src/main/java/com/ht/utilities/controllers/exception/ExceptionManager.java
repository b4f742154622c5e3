/*
 * Queues reported exceptions and handles them one at a time on the JavaFX thread. add and remove
 * change the static buffer, then process its head. manageException filters the head by its cause's
 * top stack frame, appends it to an exception log file in the user path, and sends it to Sentry
 * when a per-type sampling counter allows. ERROR and NATIVE exceptions stay at the head and end in
 * a crash form or a quit message; every other outcome removes the entry, which lets the next one
 * be processed.
 */
package com.ht.utilities.controllers.exception;

import com.ht.serverservice.report.Report;
import com.ht.serverservice.report.ReportStatus;
import com.ht.tools.debugtool.DebugTool;
import com.ht.tools.exception.HTException;
import com.ht.utilities.Application;
import com.ht.utilities.controllers.message.Message;
import com.ht.utilities.controllers.message.MessageManager;
import com.ht.utilities.models.sentry.SentryIssue;
import com.ht.utilities.models.sentry.SentryManager;
import com.ht.utilities.models.sentry.SentryMessage;
import com.ht.utilities.models.strings.Strings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javafx.application.Platform;

public class ExceptionManager {

	//Constants
	private static final String EXCEPTIONLOGS_FILENAME = "ExceptionLogs.logs";

	//LOGGING STRATEGY		
	private static enum LoggingStategy
	{
		;

		private static int mFullSampligRateCnt = 0;
		private static int mMediumSampligRateCnt = 0;
		private static int mLowSampligRateCnt = 0;
		
		/**
		 * Returns true on every call in debug mode. Otherwise each counter is tested and then
		 * incremented, so GENERAL passes on calls 1, 3, 5 (counter 0, 2, 4) and GLOBAL passes on
		 * calls 1, 11, 21. ERROR and NATIVE share one counter, but modulo 1 always gives zero.
		 */
		public static boolean computeSampligRate(HTException.Type type)
		{
			if(DebugTool.DEBUG)
				return true;
			
			switch(type)
			{
			case ERROR:return ((mFullSampligRateCnt++ % 1) == 0);				//(100%)
			case GENERAL:return ((mMediumSampligRateCnt++ % 2) == 0);			//(50%) 
			case GLOBAL:return ((mLowSampligRateCnt++ % 10) == 0);				//(10%)
			case NATIVE:return ((mFullSampligRateCnt++ % 1) == 0);				//(100%)
			default:return true;												//(100%)
			}
		}
	}

	//Exception manager
	private static List<ExceptionManager> mExceptionBuffer = new Vector<ExceptionManager>();
	/**
	 * Holds the buffer head being handled. The check compares by identity, since equals is not
	 * overridden here. This stops a repeated call from handling the same head twice while it waits
	 * for a Sentry reply or a user choice.
	 */
	private static ExceptionManager mActiveException;
	private Locale mLanguage;
	private HTException mHTException;
	public ExceptionManager(Locale language)
	{
		mLanguage =language;
	}
	public ExceptionManager(Locale language, HTException e)
	{
		mLanguage =language;
		mHTException = e;
	}

	public static void add(ExceptionManager e)
	{
		if(e == null)
			return;

		// Both the buffer change and its processing run on the JavaFX thread, so callers on other
		// threads never touch the list or mActiveException directly.
		Platform.runLater(()-> 
		{
			mExceptionBuffer.add(e);
			manageExceptionBuffer();
		});
	}

	public static void remove(ExceptionManager e)
	{
		if(e == null)
			return;

		Platform.runLater(()->{
			mExceptionBuffer.remove(e);
			manageExceptionBuffer();
		});
	}

	private static void manageExceptionBuffer()
	{
		if(mExceptionBuffer.size() > 0)
		{
			manageException(mExceptionBuffer.get(0));
		}
	}

	private static void manageException(ExceptionManager instance)
	{
		if((mActiveException == null) || (mActiveException.equals(instance) == false))
		{
			mActiveException = instance;

			if(isLoggable(mActiveException.mHTException))
			{
				//LOG TO THE APPLICATIONLOG FILE
				Report logFile = new Report();
				// If the log cannot be read, the exception is ignored and the entry is written
				// into a fresh empty Report, which is then saved under the same name.
				try{logFile = Report.readFromFile(Application.APPLICATIONNAME.getUserPath(), EXCEPTIONLOGS_FILENAME);}catch(Exception e){}
				logFile.addEntry("Date:"+new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Date())+" Application:"+Application.APPLICATIONNAME.toString()+" ClassName:"+instance.mHTException.ExceptionClassName+" ExceptionCode:"+Integer.toString(instance.mHTException.getExceptionCode(instance.mHTException.ExceptionType)),instance.mHTException.getMessage(), ReportStatus.STATUS_ERROR, instance.mHTException.stackTraceToString());
				logFile.saveToFile(Application.APPLICATIONNAME.getUserPath(), EXCEPTIONLOGS_FILENAME,true, true, true);
				
				//Send to Sentry only if LoggingStategy authorized it with a sampling rate
				if(LoggingStategy.computeSampligRate(mActiveException.mHTException.ExceptionType))
				{
					// A failure while sending is treated like an unreported crash: the user gets
					// the quit message instead of a crash form.
					try 
					{
						SentryManager.sendSentryIncident(instance.mHTException, new SentryManager.SentryMessageListener() {

								@Override
								public void onEvent(SentryMessage message) {
									// ERROR and NATIVE entries are not removed here, so later
									// entries stay queued behind them. The crash form and the quit
									// message both close the application when the user acts on
									// them.
									switch(instance.mHTException.ExceptionType)
									{
									case ERROR:
									case NATIVE:
										//Get the issue and show informations to the user
										if(message.getIssues().size() > 0)
										{
											//Open the error message form
											CrashReportForm crashReportForm = new CrashReportForm();
											
											for(SentryIssue issue:message.getIssues())
											{
												// Every issue is passed to the same form, so each
												// call replaces the shown issue and the last one is
												// what the user sees.
												crashReportForm.open(issue,instance.mLanguage);
											}
										}
										else
										{
											//NO ISSUE CANNOT BE CHECKED... EXCEPTION HAS TO BE TREATED AS ERROR EVEN IF IT COULD BE
											MessageManager.addMessage(new Message( instance.mCloseApplicationMessageListener,
													Message.MODE_MESSAGE | Message.MODE_SUB_MESSAGE | Message.MODE_CENTER_BUTTON | Message.MODE_ERROR_IMG,
													Strings.getString(instance.mLanguage, "MESSAGE_CLOSE_ERROR"),
													Strings.getString(instance.mLanguage, "SUB_MESSAGE_CODE")+ instance.mHTException.getExceptionCode(instance.mHTException.ExceptionType)+" "+instance.mHTException.ExceptionClassName,
													Strings.getString(instance.mLanguage, "MESSAGE_BTN_QUIT")));
										}
										break;
									default:
										//NOT ERROR EXCEPTIONS CAN BE CHECKED BY AN ASYNCHRONOUS PROCESS
										ExceptionManager.remove(mActiveException);
										DebugTool.print(new Object(),"SENTRY SENDED EXCEPTION RAISED TYPE: "+ instance.mHTException.getExceptionCode(instance.mHTException.ExceptionType));
										instance.mHTException.printStackTrace();
										break;
									}
								}
						});

						
					} 
					catch (Exception e) 
					{
						//SHOW A CLOSING ERROR MESSAGE
						MessageManager.addMessage(new Message(instance.mCloseApplicationMessageListener,
								Message.MODE_MESSAGE | Message.MODE_SUB_MESSAGE | Message.MODE_CENTER_BUTTON | Message.MODE_ERROR_IMG,
								Strings.getString(instance.mLanguage, "MESSAGE_CLOSE_ERROR"),
								Strings.getString(instance.mLanguage, "SUB_MESSAGE_CODE")+ instance.mHTException.getExceptionCode(instance.mHTException.ExceptionType)+" "+instance.mHTException.ExceptionClassName,
								Strings.getString(instance.mLanguage, "MESSAGE_BTN_QUIT")));
					}
				}
				else
				{
					ExceptionManager.remove(mActiveException);
					DebugTool.print(new Object(),"SENTRY NOT SENDED EXCEPTION RAISED TYPE: "+ instance.mHTException.getExceptionCode(instance.mHTException.ExceptionType));
					instance.mHTException.printStackTrace();
				}
			}
			else
			{
				ExceptionManager.remove(mActiveException);
				DebugTool.print(new Object(),"NOT LOGGED EXCEPTION RAISED TYPE: "+ instance.mHTException.getExceptionCode(instance.mHTException.ExceptionType));
				instance.mHTException.printStackTrace();
			}
		}
	}

	private static boolean isLoggable(HTException exception)
	{
		// Only a cause with at least one stack frame is filtered; an exception without a cause is
		// always logged. The top frame must match file, method and line exactly, so any change to
		// those lines in the filtered sources makes the filter stop matching.
		if(exception.getCause() != null && exception.getCause().getStackTrace().length > 0)
		{
			StackTraceElement element = exception.getCause().getStackTrace()[0];
			//CHECK IF THIS LAYER MUST INTERCEPT ALL THE EXCEPTIONS OR NOT
			//DO ALL FILTERING STEPS FROM THE MOST PRECISE TO THE LEAST PRECISE
			if(element != null)
			{
				//Check to the TimePulse timestamp failure
				if(("AbstractPrimaryTimer.java".equals(element.getFileName()) == true) && (element.getMethodName().equals("timePulseImpl") == true) && (element.getLineNumber() == 343))
					return false;
				if(("AbstractPrimaryTimer.java".equals(element.getFileName()) == true) && (element.getMethodName().equals("addPulseReceiver") == true) && (element.getLineNumber() == 173))
					return false;
				//Check to the outOfBounds failure
				if(("Preconditions.java".equals(element.getFileName()) == true) && (element.getMethodName().equals("outOfBounds") == true) && (element.getLineNumber() == 64))
					return false;
			}
		}
		
		return true;
	}

	/**
	 * Shared by every close-error message from this entry. Whatever response comes back, the
	 * application exits with status 0.
	 */
	private MessageManager.OnMessageListener mCloseApplicationMessageListener = new MessageManager.OnMessageListener() {

		@Override
		public void onNewMessageRx(MessageManager.MessageRx messageRx) {
			Application.close(0);
		}
	};

}
