/*
 * Sends an HTException to Sentry through io.sentry, with the DSN of the "sentry-dsn" setting. The
 * send runs on its own thread; the listener hears, on the JavaFX thread, the id of the event that
 * was sent, or no issue when Sentry is off or did not take the event.
 */
package com.ht.utilities.models.sentry;

import com.ht.tools.Distribution;
import com.ht.tools.exception.HTException;

import io.sentry.Sentry;
import io.sentry.SentryLevel;
import io.sentry.protocol.SentryId;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

public class SentryManager {

	public interface SentryMessageListener {
		public void onEvent(SentryMessage message);
	}

	public static synchronized void sendSentryIncident(HTException exception, SentryMessageListener listener) {
		if (!Sentry.isEnabled()) {
			String dsn = Distribution.getSetting("sentry-dsn");
			Sentry.init(options -> options.setDsn(dsn == null ? "" : dsn));
		}
		Thread thread = new Thread(() -> {
			SentryId id = Sentry.captureException(exception, scope -> {
				scope.setTag("ExceptionType", exception.ExceptionType.toString());
				scope.setTag("ClassName", String.valueOf(exception.ExceptionClassName));
				scope.setLevel(exception.ExceptionType == HTException.Type.ERROR || exception.ExceptionType == HTException.Type.NATIVE ? SentryLevel.FATAL : SentryLevel.ERROR);
			});
			Sentry.flush(2000);
			List<SentryIssue> issueLst = new ArrayList<SentryIssue>();
			if (!SentryId.EMPTY_ID.equals(id))
				issueLst.add(new SentryIssue(id.toString()));
			Platform.runLater(() -> listener.onEvent(new SentryMessage(issueLst)));
		});
		thread.setDaemon(true);
		thread.start();
	}
}
