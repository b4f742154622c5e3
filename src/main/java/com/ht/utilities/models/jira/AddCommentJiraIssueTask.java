/*
 * Adds a comment to an existing Jira issue and can then upload files to it, running as a JavaFX
 * Task or synchronously through execute(). start() walks two steps in order (post the comment,
 * then post the attachments), retrying a step whose request fails or returns an unhandled response
 * code. Every pass records an entry in mReport. The resulting JiraMessage goes to the optional
 * listener and is also returned. A client-error reply is not retried: its field errors are written
 * onto the issue's fields, and its error messages go into the message.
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

public class AddCommentJiraIssueTask extends Task<Void> {

	String TAG = AddCommentJiraIssueTask.class.getSimpleName();

	private static final int HANDLER_DELAY = 200;
	/**
	 * A step runs at most MAX_RETRY + 1 = 3 times: the counter goes 0, 1, 2, and a failure seen at
	 * 2 ends the loop.
	 */
	private static final int MAX_RETRY = 2;
	private static final int UPDATE_STEPS = 2;

	/**
	 * Indexed by the step number, so it needs one entry per UPDATE_STEPS; RES_REPORT_MSG is
	 * indexed by the three REPORT_RESMSG_ID values below.
	 */
	private String[] CONN_REPORT_TAG = { "AddCommentIssue", "SendAttachements" };
	private String[] RES_REPORT_MSG = { "NULL_SERVER", "SUCCEED", "ERROR" };

	private final int REPORT_RESMSG_ID_NULLSERVER = 0;
	private final int REPORT_RESMSG_ID_SUCCEED = 1;
	private final int REPORT_RESMSG_ID_ERROR = 2;

	private JSONObject mJsonTx;
	private JiraIssue mJiraIssue;
	private File[] mAttachementLst;
	private int mRetryCtn;
	private Report mReport;
	private AddCommentJiraIssueMessageListener mAddCommentJiraIssueMessageListener;

	public synchronized void setAddCommentJiraIssueMessageListener(AddCommentJiraIssueMessageListener l) {
		mAddCommentJiraIssueMessageListener = l;
	}

	private void onEvent(JiraMessage addCommentJiraIssueMessage) {
		if (mAddCommentJiraIssueMessageListener != null)
			mAddCommentJiraIssueMessageListener.onEvent(addCommentJiraIssueMessage);
	}

	public interface AddCommentJiraIssueMessageListener {
		public void onEvent(JiraMessage addCommentJiraIssueMessage);
	}

	/**
	 * A null attachment list becomes an empty array so step 1 can test its length; the comment
	 * text is sent as the "body" member of the request JSON.
	 */
	public AddCommentJiraIssueTask(JiraIssue issue, String comment, File[] attachementLst,
			AddCommentJiraIssueMessageListener resultInterface) throws Exception {

		mJsonTx = new JSONObject();
		mJiraIssue = issue;
		if (attachementLst == null)
			mAttachementLst = new File[0];
		else
			mAttachementLst = attachementLst;
		setAddCommentJiraIssueMessageListener(resultInterface);

		mReport = new Report();
		mJsonTx.put("body", comment);
	}

	@Override
	protected Void call() throws Exception {
		start();
		return null;
	}

	/**
	 * Reached only by exceptions that escape start(), such as an interrupted sleep, because each
	 * step catches its own request errors.
	 */
	@Override
	protected void failed() {

		super.failed();
		ExceptionManager.add(
				new ExceptionManager(Locale.ENGLISH, new HTException(HTException.Type.GLOBAL, TAG, getException())));
	}

	/**
	 * Runs both steps on the calling thread with no listener; the caller gets the result only as
	 * the return value.
	 */
	public static JiraMessage execute(JiraIssue issue, String comment, File[] attachementLst) throws Exception {

		return new AddCommentJiraIssueTask(issue, comment, attachementLst, null).start();
	}

	private JiraMessage start() throws Exception {

		JiraMessage message;
		int state;

		mRetryCtn = 0;
		int resReportMsgId = REPORT_RESMSG_ID_NULLSERVER;

		// The message starts as ERROR, so a run that is cancelled or used up its retries returns
		// ERROR. The 200 ms sleep follows every pass, successful or not, except when a break
		// leaves the loop.
		for (message = new JiraMessage(TaskMessage.Result.ERROR, mReport), state = 0; (state < UPDATE_STEPS)
				&& !isCancelled(); Thread.sleep(HANDLER_DELAY)) {
			boolean isStateSucceed = true;

			switch (state) {
			case 0:

				try {
					// Build Result List
					resReportMsgId = REPORT_RESMSG_ID_SUCCEED;
					ServerRequest result = ServerRequest.sendData(
							ServerRequest.Command.JIRA_ADDCOMMENTISSUE.getRoute(mJiraIssue),
							ServerRequest.Command.JIRA_ADDCOMMENTISSUE.getToken(),
							ServerRequest.Command.JIRA_ADDCOMMENTISSUE.getMethod(), mJsonTx);
					List<JiraIssue> issueLst = new ArrayList<JiraIssue>();
					List<String> taskErrorLst = new ArrayList<String>();
					switch(result.getResponseCode()) {
					
					case SUCCESS:
						
						// Send Result Message
						issueLst.add(mJiraIssue);
						message = new JiraMessage(TaskMessage.Result.SUCCESS, issueLst, taskErrorLst, mReport);
						
						break;
						
					// Counts as a finished step (isStateSucceed stays true), so a rejected comment
					// is not retried; the ERROR result then makes step 1 skip the upload.
					case CLIENTERROR:
						
						// Get Errors
						JSONObject responseData = new JSONObject(result.getResponseData());
						if (!responseData.isNull("errors")) {
							JSONObject errors = responseData.getJSONObject("errors");
							for (JiraField issueField : mJiraIssue.getFields()) {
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

						// Send Result Message
						issueLst.add(mJiraIssue);
						message = new JiraMessage(TaskMessage.Result.ERROR, issueLst, taskErrorLst, mReport);
						
						break;

					// Any other response code is treated as no usable server reply and the step is
					// retried.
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
					// This break leaves the switch on state, not the loop, so the skipped step
					// counts as a success and its report entry reuses the result id left by step
					// 0.
					if (!message.getResult().equals(TaskMessage.Result.SUCCESS) || (mAttachementLst.length == 0)) {
						break;
					}

					// Send attachments
					resReportMsgId = REPORT_RESMSG_ID_SUCCEED;
					// Files are posted to the issue's self handle plus "/attachments", using the
					// same token as the comment request.
					ServerRequest result = ServerRequest.sendData(message.getIssues().get(0).getSelfHandle()
							+ "/attachments", ServerRequest.Command.JIRA_ADDCOMMENTISSUE.getToken(), mAttachementLst);

					switch (result.getResponseCode()) {

					case SUCCESS :
						
						break;
						
					case CLIENTERROR :
						
						// Get Errors
						List<String> taskErrorLst = new ArrayList<String>();
						JSONObject responseData = new JSONObject(result.getResponseData());

						// Get Error Messages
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

			// A success moves to the next step and resets the counter, so each step gets its own
			// retries.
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
		// The listener is told once, after the loop ends by success, cancellation or exhausted
		// retries.
		onEvent(message);
		return message;
	}

	private String buildReportMsg(int resReportId) {
		// For example, a second failed try with no server reply gives "Retry : 1,Result
		// :NULL_SERVER", because the counter is read before it is incremented.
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
