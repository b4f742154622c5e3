/*
 * Edits an existing Jira issue as a JavaFX Task in two ordered server calls: first send the field
 * changes, then upload any files to the issue. The constructor turns the JiraField list into one
 * JSON update body. start() then runs the steps with a per-step retry and report loop, used by
 * call() on the Task thread and by the static execute() on the caller's thread. A client error on
 * the edit writes the server's per-field errors into the issue's own JiraField objects and
 * produces an ERROR message, which makes the upload skip. The final message reaches the listener
 * through Platform.runLater.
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

import javafx.application.Platform;
import javafx.concurrent.Task;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tasks the modification of opened Jira issue in Jira
 *
 */
public class EditJiraIssueTask extends Task<Void> {

    //== CONSTANTS ===================================================================
    String TAG = EditJiraIssueTask.class.getSimpleName();

    /**
     * Pause in milliseconds after every attempt before the next loop pass.
     */
    private static final int HANDLER_DELAY = 200;
    /**
     * Each step runs at most three times: the first attempt plus two retries.
     */
    private static final int MAX_RETRY = 2;                  //Retries allowed per step
    /**
     * Must equal the number of switch cases in start() and the length of CONN_REPORT_TAG.
     */
    private static final int UPDATE_STEPS = 2;                 //See start() for better understanding

    /**
     * Indexed by step in publishReport, in the same order as the cases in start().
     */
    private String[] CONN_REPORT_TAG = {
            "EditIssue", "SendAttachements"
    };

    /**
     * Indexed by the REPORT_RESMSG_ID_* constants below, whose values must match these positions.
     */
    private String[] RES_REPORT_MSG = {
            "NULL_SERVER", "SUCCEED", "ERROR"
    };

    private final int REPORT_RESMSG_ID_NULLSERVER = 0;
    private final int REPORT_RESMSG_ID_SUCCEED = 1;
    private final int REPORT_RESMSG_ID_ERROR = 2;

    //== VARIABLES =========================================================================
    private JSONObject mJsonTx = new JSONObject();      //JSON to send to the server
    /**
     * Supplies the route of the edit request and receives per-field error messages on a client
     * error. It is the issue placed in the result message, and its self handle is the base of the
     * upload URL.
     */
    private JiraIssue mJiraIssue;                       //Jira issue object associated to task
    private File[] mAttachementLst;                     //files to be uploaded
    private int mRetryCtn;
    private Report mReport;

    //== LISTENERS =========================================================================
    public interface EditJiraIssueMessageListener {
        /**
         * Called back when the task is completed. Always called when the task is completed, even if it fails
         *
         * @param message contains message sent by the server. Check result to see if the task succeeded. Empty
         *                if no message was received or the task failed locally
         */
        void onEvent(JiraMessage message);
    }

    /**
     * Guarded by this instance's monitor: the setter is synchronized, and the runLater callback
     * locks the same object.
     */
    private EditJiraIssueMessageListener mEditJiraIssueMessageListener;

    /**
     * Sets a listener for Task events
     *
     * @param listener see listener methods
     */
    public synchronized void setEditJiraIssueMessageListener(EditJiraIssueMessageListener listener) {
        mEditJiraIssueMessageListener = listener;
    }

    /**
     * Calls the listener properly, on the JavaFX application thread
     *
     * @param editIssueMessage see the parameter in EditJiraIssueMessageListener.onEvent(JiraMessage message)
     */
    private void onEvent(JiraMessage editIssueMessage) {
        // The listener always runs later on the JavaFX application thread, so start() may return
        // before the listener has been called.
        Platform.runLater(() -> {
            // Inside the lambda, this is the task itself, so the lock is the same one the setter
            // holds. If a listener is swapped in meanwhile, the new one is called.
            synchronized (this) {
                if(mEditJiraIssueMessageListener != null) {
                    mEditJiraIssueMessageListener.onEvent(editIssueMessage);
                }
            }
        });
    }

    //== CONSTRUCTORS ======================================================================
    /**
     * Contructor
     *
     * @param jiraIssue                     Issue associated to this EditJiraIssueTask
     * @param jiraFields                    fields to update on the issue
     * @param attachementLst                attached files
     * @param resultInterface               listener giving basic events of the task
     */
    public EditJiraIssueTask(JiraIssue jiraIssue,
                             List<JiraField> jiraFields,
                             File[] attachementLst,
                             EditJiraIssueMessageListener resultInterface) throws Exception {
        //Build fields
        mJiraIssue = jiraIssue;

        // A null file list becomes an empty array, which makes the upload step skip.
        if(attachementLst == null) mAttachementLst = new File[0];
            else mAttachementLst = attachementLst;

        setEditJiraIssueMessageListener(resultInterface);

        //Initialize ans set config and defaults
        JSONObject content;
        mReport = new Report();

        content = new JSONObject();

        // jiraFields must not be null. Each field becomes one entry keyed by Name.toString() that
        // holds a one-element array of operations, and the operation's form depends on getType().
        // A later field with the same name replaces the earlier entry.
        for(JiraField issueField : jiraFields) {
            switch (issueField.getType()) {
                case MULTIPLETEXT:
                    // Example: COMPONENT with the value "UI" gives
                    // "components":[{"add":{"name":"UI"}}].
                    content.put(
                            issueField.getName().toString(),
                            (new JSONArray()).put(
                                        (new JSONObject()).put(
                                                "add",
                                                (new JSONObject()).put(
                                                        "name",
                                                        String.valueOf(issueField.getValue())
                                                )
                                        )
                            )
                    );
                    break;
                case INTEGER:
                    // Example: EVENTS with the value 3 becomes the text "3" and then 3.0, giving
                    // "customfield_12500":[{"set":3.0}]. A value whose text is not a number throws
                    // NumberFormatException out of the constructor.
                    content.put(
                            issueField.getName().toString(),
                            (new JSONArray()).put(
                                    (new JSONObject()).put(
                                            "set",
                                            Double.valueOf(String.valueOf(issueField.getValue()))
                                    )
                            )
                    );
                    break;
                default:
                    // Any other type sets the value as text. String.valueOf turns a null value
                    // into "null".
                    content.put(
                            issueField.getName().toString(),
                            (new JSONArray()).put(
                                    (new JSONObject()).put(
                                            "set",
                                            String.valueOf(issueField.getValue())
                                    )
                            )
                    );
            }
        }

        // The final body is {"update": {...}}, with one key per distinct field name.
        mJsonTx.put("update", content);
    }

    //== OVERRIDES =========================================================================
    @Override
    protected Void call() throws Exception {

        //Start the update operations
        start();

        // The Task's value is always null, so the result reaches the outside only through the
        // listener.
        return null;
    }

    @Override
    protected void failed() {
        super.failed();
        // Runs when call() ends with an exception from start() or from Thread.sleep. The exception
        // is wrapped with this class's tag and registered in ExceptionManager.
        ExceptionManager.add(new ExceptionManager(Locale.ENGLISH, new HTException(HTException.Type.GLOBAL, TAG, getException())));
    }

    //== METHODS ===========================================================================
    /**
     * Executes the task
     *
     * @return result of the task, empty if task could not complete to the end
     */
    public static JiraMessage execute(JiraIssue jiraIssue,
                                      List<JiraField> jiraFields,
                                      File[] attachementLst) throws Exception {

        // Runs start() on the caller's thread with no listener. Exceptions go straight to the
        // caller, and failed() is not invoked.
        return new EditJiraIssueTask(jiraIssue, jiraFields, attachementLst, null).start();
    }

    /**
     * This method is responsible to send/receive data to the server.
     *
     * The enum Command contains the server parameters.
     * The enum TaskMessage.Result contains the possible result types of the task.
     *
     * Each step is retried up to MAX_RETRY times when it fails.
     *
     */
    private JiraMessage start() throws Exception {
        //Initialize retry attempts
        mRetryCtn = 0;
        // Keeps the latest attempt's result id. When the upload step is skipped it is not set
        // again, so that step's report line repeats the previous result.
        int resReportMsgId = REPORT_RESMSG_ID_NULLSERVER;

        //Initialize
        JiraMessage message = new JiraMessage(TaskMessage.Result.ERROR, mReport);

        //Run each step in order
        boolean isStateSucceed;
        // step only advances after an attempt succeeds; a failed attempt reruns the same case.
        int step = 0;
        // Cancellation is checked only between attempts. If the loop ends before case 0 sets a
        // message, the initial ERROR message holding only the report is returned.
        while((step < UPDATE_STEPS) && !isCancelled()) {
            isStateSucceed  = true; //For report to be more readable, initialize to true so cases can set to false when failed

            //Send fields
            switch (step) {

                //Part 1 - Attempt to edit issue's values
                case 0:
                    // Only a thrown exception or an unexpected response code causes a retry. The
                    // response body is read only on a client error.
                    try {
                        resReportMsgId = REPORT_RESMSG_ID_SUCCEED;

                        //Send values to the server
                        ServerRequest result = ServerRequest.sendData(
                                ServerRequest.Command.JIRA_EDITISSUE.getRoute(mJiraIssue),
                                ServerRequest.Command.JIRA_EDITISSUE.getToken(),
                                ServerRequest.Command.JIRA_EDITISSUE.getMethod(),
                                mJsonTx);

                        List<JiraIssue> issueLst = new ArrayList<JiraIssue>();
                        List<String> taskErrorLst = new ArrayList<String>();

                        //Parse the result to indicate if the operation was succesful
                        switch (result.getResponseCode()) {
                            // A client error is final, with no retry. The upload step then skips
                            // because the message becomes ERROR.
                            case CLIENTERROR:

                                // A body that is not a JSON object throws here and causes a retry.
                                JSONObject responseData = new JSONObject(result.getResponseData());

                                if(!responseData.isNull("errors")) {
                                    JSONObject errors = responseData.getJSONObject("errors");

                                    //Put fields errors at their respective places
                                    for(JiraField issueField : mJiraIssue.getFields()) {
                                        // Only fields held by mJiraIssue receive messages, matched
                                        // by their Jira key from Name.toString(). Fields without
                                        // an entry in errors keep their previous message.
                                        if(!errors.isNull(issueField.getName().toString())) {
                                            issueField.setErrorMsg(errors.getString(issueField.getName().toString()));
                                        }
                                    }
                                }

                                //Add error messages to global error message display
                                if(!responseData.isNull("errorMessages")) {
                                    JSONArray errorMsgArray = responseData.getJSONArray("errorMessages");

                                    for(int i=0; i < errorMsgArray.length(); i++) {
                                        // Each errorMessages string is added to the message's
                                        // error list, in order.
                                        taskErrorLst.add(errorMsgArray.getString(i));
                                    }
                                }

                                issueLst.add(mJiraIssue);
                                // The message carries the edited issue, so the caller can read the
                                // per-field errors written above.
                                message = new JiraMessage(TaskMessage.Result.ERROR, issueLst, taskErrorLst, mReport);
                                break;
                            case SUCCESS:
                                // On SUCCESS the body is not read, and the fields' error messages
                                // are left as they were.
                                issueLst.add(mJiraIssue);
                                message = new JiraMessage(TaskMessage.Result.SUCCESS, issueLst, taskErrorLst, mReport);
                                break;
                            default:
                                isStateSucceed = false;
                                resReportMsgId = REPORT_RESMSG_ID_NULLSERVER;
                        }

                    } catch (Exception e) {
                        isStateSucceed = false;
                        resReportMsgId = REPORT_RESMSG_ID_ERROR;
                    }
                    break;

                //Part 2 - File upload. Only when edit of issue was succesful and attached files exist
                case 1:
                    try {
                        // Runs only after a successful edit and only when there are files. A
                        // skipped step counts as succeeded.
                        if(message.getResult().equals(TaskMessage.Result.SUCCESS) && mAttachementLst.length > 0) {
                            // Files go to the issue's self handle plus "/attachments", using the
                            // token of the edit command.
                            resReportMsgId = REPORT_RESMSG_ID_SUCCEED;

                            //Send data to server to be parsed
                            ServerRequest result = ServerRequest.sendData(
                                    message.getIssues().get(0).getSelfHandle() + "/attachments",
                                    ServerRequest.Command.JIRA_EDITISSUE.getToken(),
                                    mAttachementLst);

                            //Parse the result to indicate if the operation was succesful
                            switch (result.getResponseCode()) {
                                case CLIENTERROR:

                                    List<String> taskErrorLst = new ArrayList<String>();

                                    //Parse the response
                                    JSONObject responseData = new JSONObject(result.getResponseData());

                                    //Put errors message int the issue errors
                                    if(!responseData.isNull("errorMessages")) {
                                        JSONArray errorMsgArray = responseData.getJSONArray("errorMessages");

                                        for(int i=0; i < errorMsgArray.length(); i++) {
                                            taskErrorLst.add(errorMsgArray.getString(i));
                                        }
                                    }

                                    // Keeps the edited issue but switches the result to ERROR,
                                    // carrying the server's error messages.
                                    message = new JiraMessage(TaskMessage.Result.ERROR, message.getIssues(), taskErrorLst, mReport);
                                    break;
                                case SUCCESS:
                                    // SUCCESS leaves the edit step's SUCCESS message in place.
                                    break;
                                default:
                                    // An unexpected code fails the attempt, and it is retried with
                                    // message unchanged.
                                    isStateSucceed = false;
                                    resReportMsgId = REPORT_RESMSG_ID_NULLSERVER;
                            }
                        }
                    } catch (Exception e) {
                        isStateSucceed = false;
                        resReportMsgId = REPORT_RESMSG_ID_ERROR;
                    }
                    break;
            }

            //Build report
            publishReport(step, isStateSucceed, buildReportMsg(resReportMsgId));

            //Retry management
            if(!isStateSucceed) {

                //Retry management
                if(mRetryCtn >= MAX_RETRY) {
                    // No retries are left. The loop exits at once, and the result below becomes
                    // ERROR.
                    break;
                } else {
                    // The counter rises before the retry, so the retry's report line shows the new
                    // count.
                    mRetryCtn++;
                }
            } else {
                step++;         //Move to next step
                mRetryCtn = 0;  //Initialize retry counter for the next step
            }

            //Prevents thread flooding, wait before processing (send/receive) a new step
            try {
                Thread.sleep(HANDLER_DELAY);
            } catch (InterruptedException e) {
                break;  //Cancelled while waiting
            }
        }

        //Steps left undone, by cancellation or exhausted retries, make the result ERROR
        if (step < UPDATE_STEPS)
            message = new JiraMessage(TaskMessage.Result.ERROR, message.getIssues(), message.getTaskError(), mReport);

        //Task completed. Update the listener
        onEvent(message);


        // The message is also returned after cancellation or exhausted retries, so callers must
        // check getResult().
        return message;
    }

    /**
     * Build the report message for transmission, combining retry ctn and responsecode
     *
     * @param resReportId   id corresponding to the different report messages
     * @return  complete report message
     */
    private String buildReportMsg(int resReportId) {
        // Example: a second attempt that got an unexpected code produces "Retry : 1,Result
        // :NULL_SERVER".
        return "Retry : " + mRetryCtn +
                ",Result :" + RES_REPORT_MSG[resReportId];
    }

    /**
     * Publish report conforming to report format
     *
     * @param state     step        Step corresponding to report index
     * @param succeed   isStateSucceed   true when step succeed. False otherwise
     * @param msg       reportMsg   Complete report message
     *
     */
    private void publishReport(int state, boolean succeed, String msg) {

        // The constructor always sets mReport, so this check passes for every instance.
        if(mReport != null) {
            if(succeed) {
                // state indexes CONN_REPORT_TAG, so it must lie in 0..UPDATE_STEPS-1.
                mReport.addEntry(TAG, CONN_REPORT_TAG[state], ReportStatus.STATUS_SUCCEED, msg);
            } else {
                mReport.addEntry(TAG, CONN_REPORT_TAG[state], ReportStatus.STATUS_FAILED, msg);
            }
        }
    }
}
