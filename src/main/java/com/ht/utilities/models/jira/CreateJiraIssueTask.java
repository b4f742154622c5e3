/*
 * Creates a Jira issue from a project, an issue type and a list of field values, then can upload
 * files to the new issue; it runs as a JavaFX Task or synchronously through execute(). The
 * constructor builds the whole request JSON, and start() then walks two steps in order (create,
 * then attach). start() retries a step whose request throws or whose response code is not handled.
 * Each pass is logged in mReport. Server field errors are written back onto the caller's JiraField
 * objects. The final JiraMessage goes to the optional listener and is also returned.
 */
package com.ht.utilities.models.jira;

import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.report.Report;
import com.ht.serverservice.report.ReportStatus;
import com.ht.tools.exception.HTException;
import com.ht.utilities.controllers.exception.ExceptionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.concurrent.Task;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateJiraIssueTask extends Task<Void> {

	String TAG = CreateJiraIssueTask.class.getSimpleName();

	private static final int HANDLER_DELAY = 200;
	/**
	 * With the counter going 0, 1, 2 and a failure at 2 ending the loop, a step is tried at most
	 * three times.
	 */
	private static final int MAX_RETRY = 2;
	private static final int UPDATE_STEPS = 2;

	/**
	 * Indexed by step number in publishReport, so its length must cover UPDATE_STEPS.
	 */
	private String[] CONN_REPORT_TAG = { "CreateIssue", "SendAttachements" };
	private String[] RES_REPORT_MSG = { "NULL_SERVER", "SUCCEED", "ERROR" };

	private final int REPORT_RESMSG_ID_NULLSERVER = 0;
	private final int REPORT_RESMSG_ID_SUCCEED = 1;
	private final int REPORT_RESMSG_ID_ERROR = 2;

	private JSONObject mJsonTx;
	private List<JiraField> mJiraFields;
	private File[] mAttachementLst;
	private int mRetryCtn;
	private Report mReport;
	private CreateJiraIssueMessageListener mCreateJiraIssueMessageListener;

	public synchronized void setCreateJiraIssueMessageListener(CreateJiraIssueMessageListener l) {
		mCreateJiraIssueMessageListener = l;
	}

	private void onEvent(JiraMessage createIssueMessage) {
		if (mCreateJiraIssueMessageListener != null)
			mCreateJiraIssueMessageListener.onEvent(createIssueMessage);
	}

	public interface CreateJiraIssueMessageListener {
		public void onEvent(JiraMessage createIssueMessage);
	}

	/**
	 * The request is fixed here, so a retry resends the same JSON; a null attachment list becomes
	 * an empty array so step 1 can test its length.
	 */
	public CreateJiraIssueTask(JiraManager.Project project, JiraManager.IssueType issueType, List<JiraField> jiraFields,
			File[] attachementLst, CreateJiraIssueMessageListener resultInterface) throws Exception {

		mJsonTx = new JSONObject();
		mJiraFields = jiraFields;
		if (attachementLst == null)
			mAttachementLst = new File[0];
		else
			mAttachementLst = attachementLst;
		setCreateJiraIssueMessageListener(resultInterface);

		mReport = new Report();

		// Standard fields
		JSONObject content = new JSONObject();
		// Project and issue type are sent as nested objects keyed "key" and "name", taken from the
		// enums' toString().
		content.put("project", new JSONObject().put("key", project.toString()));
		content.put("issuetype", new JSONObject().put("name", issueType.toString()));

		// Issue fields
		for (JiraField issueField : jiraFields) {
			switch (issueField.getType()) {
			// Sent as an array holding one object, e.g. value "High" becomes [{"name":"High"}].
			case MULTIPLETEXT:

				content.put(issueField.getName().toString(),
						new JSONArray().put(new JSONObject().put("name", String.valueOf(issueField.getValue()))));
				break;

			case INTEGER:

				// The value goes through its string form to a Double, e.g. "3" becomes 3.0; a
				// non-numeric value makes Double.valueOf throw out of the constructor.
				content.put(issueField.getName().toString(), Double.valueOf(String.valueOf(issueField.getValue())));
				break;

			default:

				content.put(issueField.getName().toString(), String.valueOf(issueField.getValue()));
				break;
			}
		}
		// All field entries sit under "fields" in the request body.
		mJsonTx.put("fields", content);
	}

	@Override
	protected Void call() throws Exception {
		start();
		return null;
	}

	@Override
	protected void failed() {

		super.failed();
		ExceptionManager.add(
				new ExceptionManager(Locale.ENGLISH, new HTException(HTException.Type.GLOBAL, TAG, getException())));
	}

	/**
	 * Runs on the calling thread with no listener; the caller reads the result from the return
	 * value.
	 */
	public static JiraMessage execute(JiraManager.Project project, JiraManager.IssueType issueType,
			List<JiraField> userFields, File[] attachementLst) throws Exception {

		return new CreateJiraIssueTask(project, issueType, userFields, attachementLst, null).start();
	}

	private JiraMessage start() throws Exception {

		JiraMessage message;
		int state;

		mRetryCtn = 0;
		int resReportMsgId = REPORT_RESMSG_ID_NULLSERVER;

		// The message starts as ERROR, so cancellation or exhausted retries return ERROR. The 200
		// ms sleep runs after every pass that does not break out.
		for (message = new JiraMessage(TaskMessage.Result.ERROR, mReport), state = 0; (state < UPDATE_STEPS)
				&& !isCancelled(); Thread.sleep(HANDLER_DELAY)) {
			boolean isStateSucceed = true;

			switch (state) {
			case 0:

				try {
					// Build Result List
					resReportMsgId = REPORT_RESMSG_ID_SUCCEED;
					ServerRequest result = ServerRequest.sendData(ServerRequest.Command.JIRA_CREATEISSUE.getRoute(null),
							ServerRequest.Command.JIRA_CREATEISSUE.getToken(),
							ServerRequest.Command.JIRA_CREATEISSUE.getMethod(), mJsonTx);
					List<JiraIssue> issueLst = new ArrayList<JiraIssue>();
					List<String> taskErrorLst = new ArrayList<String>();

					// Get Errors
					JSONObject responseData = new JSONObject(result.getResponseData());
					if (!responseData.isNull("errors")) {

						JSONObject errors = responseData.getJSONObject("errors");
						for (JiraField issueField : mJiraFields) {
							if (!errors.isNull(issueField.getName().toString()))
								issueField.setErrorMsg(errors.getString(issueField.getName().toString()));
						}
					}

					// Get Error Messages
					if (!responseData.isNull("errorMessages")) {
						JSONArray errorMsgArray = responseData.getJSONArray("errorMessages");
						for (int i = 0; i < errorMsgArray.length(); i++) {
							taskErrorLst.add(errorMsgArray.getString(i));
						}
					}

					// Field errors and error messages were gathered above for every handled code,
					// so a SUCCESS reply also carries any messages the server sent.
					switch(result.getResponseCode()) {
					
					case SUCCESS :
						
						// Send Result Message
						issueLst.add(new JiraIssue(responseData.getString("id"), responseData.getString("key"),
								responseData.getString("self"), mJiraFields));
						message = new JiraMessage(TaskMessage.Result.SUCCESS, issueLst, taskErrorLst, mReport);
						
						break;
						
					// The issue carries null id, key and handle but keeps the fields holding the
					// server's error text. The step still counts as done, so it is not retried,
					// and step 1 skips the upload.
					case CLIENTERROR :
						
						// Send Result Message
						issueLst.add(new JiraIssue(null, null, null, mJiraFields));
						message = new JiraMessage(TaskMessage.Result.ERROR, issueLst, taskErrorLst, mReport);
						
						break;

					// Other response codes mean no usable reply and the step is retried.
					default :
						
						isStateSucceed = false;
						resReportMsgId = REPORT_RESMSG_ID_NULLSERVER;
						break;
					}

				} catch (Exception e) {
					isStateSucceed = false;
					resReportMsgId = REPORT_RESMSG_ID_ERROR;
				}

				break;

			case 1:

				try {
					// This break exits the switch on state, not the loop, so the skipped step
					// counts as a success and its report entry keeps the result id from step 0.
					if (!message.getResult().equals(TaskMessage.Result.SUCCESS) || (mAttachementLst.length == 0)) {
						break;
					}

					// Send attachments
					resReportMsgId = REPORT_RESMSG_ID_SUCCEED;
					// The attachment route is the created issue's self handle plus "/attachments",
					// with the create token.
					ServerRequest result = ServerRequest.sendData(message.getIssues().get(0).getSelfHandle()
							+ "/attachments", ServerRequest.Command.JIRA_CREATEISSUE.getToken(), mAttachementLst);

					switch (result.getResponseCode()) {

					case SUCCESS :
						
						break;
						
					case CLIENTERROR :
						
						// Get Errors
						List<String> taskErrorLst = new ArrayList<String>();
						JSONObject responseData = new JSONObject(result.getResponseData());

						if (!responseData.isNull("errorMessages")) {
							JSONArray errorMsgArray = responseData.getJSONArray("errorMessages");
							for (int i = 0; i < errorMsgArray.length(); i++) {
								taskErrorLst.add(errorMsgArray.getString(i));
							}
						}

						// Send Result Message
						message = new JiraMessage(TaskMessage.Result.ERROR, message.getIssues(), taskErrorLst, mReport);
						
						break;

					default:

						isStateSucceed = false;
						resReportMsgId = REPORT_RESMSG_ID_NULLSERVER;
						break;
					}

				} catch (Exception e) {
					isStateSucceed = false;
					resReportMsgId = REPORT_RESMSG_ID_ERROR;
				}
				break;
			}

			// Publish report
			publishReport(state, isStateSucceed, buildReportMsg(resReportMsgId));

			// Success advances the step and resets the counter, so the retry limit applies to each
			// step separately.
			if (!isStateSucceed) {
				if (mRetryCtn >= MAX_RETRY) {
					break;
				}
				mRetryCtn++;
			} else {
				state++;
				mRetryCtn = 0;
			}
		}
		// Steps left undone, by cancellation or exhausted retries, make the result ERROR.
		if (state < UPDATE_STEPS)
			message = new JiraMessage(TaskMessage.Result.ERROR, message.getIssues(), message.getTaskError(), mReport);
		// The listener hears the final message once, from the thread that ran start().
		onEvent(message);
		return message;
	}

	private String buildReportMsg(int resReportId) {
		// The counter is read before being incremented, so a third failed attempt with an
		// exception reports "Retry : 2,Result :ERROR".
		return "Retry : " + mRetryCtn + ",Result :" + RES_REPORT_MSG[resReportId];
	}

	private void publishReport(int state, boolean succeed, String msg) {
		if (mReport != null) {
			if (succeed) {
				mReport.addEntry(TAG, CONN_REPORT_TAG[state], ReportStatus.STATUS_SUCCEED, msg);
			} else {
				mReport.addEntry(TAG, CONN_REPORT_TAG[state], ReportStatus.STATUS_FAILED, msg);
			}
		}
	}

}
