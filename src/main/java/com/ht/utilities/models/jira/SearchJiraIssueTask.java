/*
 * Searches Jira issues with a JQL query, as a JavaFX Task or synchronously through execute(). Each
 * issue found carries every JiraField name, with the value the server holds (null when absent);
 * a list field such as components gives the name of its first entry. A request that throws or an
 * unhandled response code is retried up to MAX_RETRY times, and each attempt is logged in mReport.
 * The final JiraMessage goes to the optional listener and is also returned.
 */
package com.ht.utilities.models.jira;

import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.report.Report;
import com.ht.serverservice.report.ReportStatus;
import com.ht.tools.exception.HTException;
import com.ht.utilities.controllers.exception.ExceptionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.concurrent.Task;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchJiraIssueTask extends Task<Void> {

	/**
	 * Names the source in report entries and in the exception sent from failed().
	 */
	String TAG = SearchJiraIssueTask.class.getSimpleName();

	private static final int HANDLER_DELAY = 200;
	/**
	 * Allows three attempts at most, with retryCtn 0, 1 and 2.
	 */
	private static final int MAX_RETRY = 2;

	private JSONObject mJsonTx;
	private Report mReport;
	private SearchJiraIssueMessageListener mSearchJiraIssueMessageListener;

	public interface SearchJiraIssueMessageListener {
		public void onEvent(JiraMessage searchIssueMessage);
	}

	/**
	 * The body sends the JQL and every JiraField.Name, so the server returns exactly the fields
	 * that each JiraIssue is filled with.
	 */
	public SearchJiraIssueTask(String jql, SearchJiraIssueMessageListener resultInterface) {
		mJsonTx = new JSONObject();
		mJsonTx.put("jql", jql);
		JSONArray fields = new JSONArray();
		for (JiraField.Name name : JiraField.Name.values())
			fields.put(name.toString());
		mJsonTx.put("fields", fields);
		mSearchJiraIssueMessageListener = resultInterface;
		// One report collects every attempt and travels in the final message.
		mReport = new Report();
	}

	@Override
	protected Void call() throws Exception {
		start();
		return null;
	}

	@Override
	protected void failed() {
		super.failed();
		ExceptionManager.add(new ExceptionManager(Locale.ENGLISH, new HTException(HTException.Type.GLOBAL, TAG, getException())));
	}

	/**
	 * Runs start on the calling thread with no listener; the task is never run as a Task, so
	 * isCancelled stays false and every attempt is allowed.
	 */
	public static JiraMessage execute(String jql) throws Exception {
		return new SearchJiraIssueTask(jql, null).start();
	}

	private JiraMessage start() throws Exception {
		// Starts as ERROR so that a message still goes out when every attempt fails.
		JiraMessage message = new JiraMessage(TaskMessage.Result.ERROR, mReport);

		// The sleep is in the update step, so it follows each attempt that continues or throws,
		// but not a break; three server errors give three entries, about 600 ms of sleep, and an
		// ERROR message.
		for (int retryCtn = 0; retryCtn <= MAX_RETRY && !isCancelled(); retryCtn++, Thread.sleep(HANDLER_DELAY)) {
			try {
				ServerRequest result = ServerRequest.sendData(ServerRequest.Command.JIRA_SEARCHISSUE.getRoute(null),
						ServerRequest.Command.JIRA_SEARCHISSUE.getToken(), ServerRequest.Command.JIRA_SEARCHISSUE.getMethod(), mJsonTx);
				// A body that is not a JSON object, such as an empty one, throws here and counts
				// as a failed attempt.
				JSONObject responseData = new JSONObject(result.getResponseData());
				List<JiraIssue> issueLst = new ArrayList<JiraIssue>();
				List<String> taskErrorLst = new ArrayList<String>();
				// Error messages are read for any code but are kept only in SUCCESS and
				// CLIENTERROR messages.
				if (!responseData.isNull("errorMessages")) {
					JSONArray errorMsgArray = responseData.getJSONArray("errorMessages");
					for (int i = 0; i < errorMsgArray.length(); i++)
						taskErrorLst.add(errorMsgArray.getString(i));
				}

				switch (result.getResponseCode()) {
				case SUCCESS:
					JSONArray issues = responseData.getJSONArray("issues");
					for (int i = 0; i < issues.length(); i++) {
						JSONObject issue = issues.getJSONObject(i);
						// An issue without "fields" gets an empty object, so all its values become
						// null.
						JSONObject values = issue.optJSONObject("fields", new JSONObject());
						List<JiraField> fields = new ArrayList<JiraField>();
						for (JiraField.Name name : JiraField.Name.values()) {
							Object value = values.opt(name.toString());
							// A list keeps its first entry's "name":
							// [{"name":"UI"},{"name":"Core"}] gives "UI", an empty list gives
							// null, and a first element that is not an object throws and fails the
							// attempt.
							if (value instanceof JSONArray array)
								value = array.isEmpty() ? null : array.getJSONObject(0).opt("name");
							// A JSON null is turned into a Java null, so it looks the same as an
							// absent field.
							fields.add(new JiraField(name, "", value == JSONObject.NULL ? null : value));
						}
						issueLst.add(new JiraIssue(issue.getString("id"), issue.getString("key"), issue.getString("self"), fields));
					}
					message = new JiraMessage(TaskMessage.Result.SUCCESS, issueLst, taskErrorLst, mReport);
					break;
				// A client error ends the loop without another attempt.
				case CLIENTERROR:
					message = new JiraMessage(TaskMessage.Result.ERROR, issueLst, taskErrorLst, mReport);
					break;
				// Informational, redirection and server-error codes are logged and tried again.
				default:
					mReport.addEntry(TAG, "SearchIssue", ReportStatus.STATUS_FAILED, "Retry : " + retryCtn + ",Result :NULL_SERVER");
					continue;
				}
				// Reached only after SUCCESS or CLIENTERROR, and both are logged as SUCCEED.
				mReport.addEntry(TAG, "SearchIssue", ReportStatus.STATUS_SUCCEED, "Retry : " + retryCtn + ",Result :SUCCEED");
				break;
			} catch (Exception e) {
				mReport.addEntry(TAG, "SearchIssue", ReportStatus.STATUS_FAILED, "Retry : " + retryCtn + ",Result :ERROR");
			}
		}

		// The listener runs on the thread that runs start, not on the JavaFX thread.
		if (mSearchJiraIssueMessageListener != null)
			mSearchJiraIssueMessageListener.onEvent(message);
		return message;
	}
}
