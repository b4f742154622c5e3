/*
 * Creates a Jira Service Desk request as a JavaFX Task through four server calls in a fixed order:
 * create the user, create the issue, upload the files as temporary attachments, then attach them
 * to the new issue. start() runs these steps in one loop. call() uses it on the Task's background
 * thread, and the static execute() runs it directly on the caller's thread. Every attempt adds an
 * entry to mReport through buildReportMsg and publishReport. The JiraMessage built when the issue
 * is created carries the result and self link that gate the later steps, and case 2 fills
 * mTemporaryAttachmentIdLst for case 3 to send. When the loop ends, the listener receives the
 * final message, and start() also returns it.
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

/**
 * Tasks the creation of a Jira Service Desk issue
 *
 */
public class CreateServiceDeskIssueTask extends Task<Void> {

    //== CONSTANTS ==========================================================================================================
    String TAG = CreateServiceDeskIssueTask.class.getSimpleName();

    /**
     * Pause in milliseconds after every attempt, whether it succeeded or failed, before the loop
     * runs again.
     */
    private static final int HANDLER_DELAY = 200;
    /**
     * Counts retries after the first attempt, so a step runs at most three times. On failures
     * mRetryCtn goes 0, then 1, then 2, and the third failure breaks the loop because 2 >=
     * MAX_RETRY.
     */
    private static final int MAX_RETRY = 2;                  //Retries allowed per step
    /**
     * Equals the number of switch cases in start(). The loop runs step from 0 up to this bound, so
     * it must also match the length of CONN_REPORT_TAG.
     */
    private static final int UPDATE_STEPS = 4;                 //See start() for better understanding

    /**
     * Report tag for each step, indexed by the step number that publishReport receives. Its order
     * must follow the switch cases in start().
     */
    private String[] CONN_REPORT_TAG = {
            "CreateUser", "CreateIssue", "SendTemporayFiles", "SendAttachements"
    };

    /**
     * Result text for each report id, indexed by the REPORT_RESMSG_ID_* constants below. Those
     * constants must therefore stay 0, 1 and 2 in this order.
     */
    private String[] RES_REPORT_MSG = {
            "NULL_SERVER", "SUCCEED", "ERROR"
    };
    /**
     * Used when the server answered with a code other than CLIENTERROR or SUCCESS. Such an answer
     * counts as a failed attempt and is retried.
     */
    private final int REPORT_RESMSG_ID_NULLSERVER = 0;
    private final int REPORT_RESMSG_ID_SUCCEED = 1;
    /**
     * Used when a step threw, including a JSON parse or missing-key error on the response. The
     * attempt is retried.
     */
    private final int REPORT_RESMSG_ID_ERROR = 2;

    //== VARIABLES =========================================================================================================
    private JSONObject mUserFieldJsonTx;              //JSON to send to the server to create a user
    /**
     * This field and the next two are never null after construction, because the constructor
     * replaces null arguments with empty values.
     */
    private JSONObject mRequestFieldJsonTx;           //JSON to send to the server to create an issue
    private File[] mAttachementLst;                   //files to be uploaded
    /**
     * Filled by case 2 and sent by case 3. Within one task it is only appended to and never
     * cleared.
     */
    private JSONArray mTemporaryAttachmentIdLst;       //temporary attachementId lst
    /**
     * Failed attempts of the current step. It is reset to 0 at the start of start() and whenever a
     * step succeeds, and buildReportMsg reads it so each report line shows its retry number.
     */
    private int mRetryCtn;
    /**
     * Receives one entry per attempt. It is passed into every JiraMessage that start() builds, so
     * the receiver of the message gets the whole step history.
     */
    private Report mReport;

    //== LISTENERS =========================================================================================================
    public interface CreateServiceDeskIssueMessageListener {
        /**
         * Called back when the task is completed. Always called when the task is completed, even if it fails
         *
         * @param message contains message sent by the server. Check result to see if the task succeeded. Empty
         *                if no message was received or the task failed locally
         */
        void onEvent(JiraMessage message);
    }

    /**
     * May stay null, as it does for execute(); onEvent then does nothing.
     */
    private CreateServiceDeskIssueMessageListener mCreateServiceDeskIssueMessageListener;

    /**
     * Sets a listener for Task events
     *
     * @param listener see listener methods
     */
    public synchronized void setCreateServiceDeskIssueMessageListener(CreateServiceDeskIssueMessageListener listener) {
        mCreateServiceDeskIssueMessageListener = listener;
    }

    /**
     * Calls the listener properly
     *
     * @param createIssueMessage see the parameter in CreateServiceDeskIssueMessageListener.onEvent(JiraMessage message)
     */
    private void onEvent(JiraMessage createIssueMessage) {
        // The listener runs on whichever thread runs start(): the Task's background thread for
        // call(), or the caller's own thread for execute().
        if(mCreateServiceDeskIssueMessageListener != null) {
            mCreateServiceDeskIssueMessageListener.onEvent(createIssueMessage);
        }
    }

    //=== CONSTRUCTORS ======================================================================================================

    /**
     * Contructor
     *
     * @param userFields                    Complete userfield JSONObject containing all fields' informations
     * @param requestFields                 Complete requestfield JSONObject containing all fields' informations
     * @param attachementLst                attached files
     * @param resultInterface               listener giving basic events of the task
     */
    public CreateServiceDeskIssueTask(JSONObject userFields,
                                      JSONObject requestFields,
                                      File[] attachementLst,
                                      CreateServiceDeskIssueMessageListener resultInterface) throws Exception {
        //Build fields

        if(userFields == null) mUserFieldJsonTx = new JSONObject();
            else mUserFieldJsonTx = userFields;

        // Null inputs become empty values, so start() can always send the JSON and read
        // mAttachementLst.length. An empty file array makes cases 2 and 3 skip their uploads.
        if(requestFields == null) mRequestFieldJsonTx = new JSONObject();
            else mRequestFieldJsonTx = requestFields;

        if(attachementLst == null) mAttachementLst = new File[0];
            else mAttachementLst = attachementLst;

        // Goes through the synchronized setter; a null listener is allowed.
        setCreateServiceDeskIssueMessageListener(resultInterface);

        //Initialize ans set config and defaults
        mTemporaryAttachmentIdLst = new JSONArray();
        mReport = new Report();
    }

    //== OVERRIDES =========================================================================================================
    @Override
    protected Void call() throws Exception {

        //Start the update operations
        start();

        // The Task's value is always null, so when the task runs as a Task the JiraMessage reaches
        // the outside only through the listener.
        return null;
    }

    @Override
    protected void failed() {
        super.failed();
        // Runs after the base handling when call() ends with an exception, for example one thrown
        // by start() or an InterruptedException from Thread.sleep. The exception is wrapped with
        // this class's tag and registered in ExceptionManager.
        ExceptionManager.add(new ExceptionManager(Locale.ENGLISH, new HTException(HTException.Type.GLOBAL, TAG, getException())));
    }

    //== METHODS ============================================================================================================
    /**
     * Executes the task
     *
     * @return result of the task, empty if task could not complete to the end
     */
    public static JiraMessage execute(JSONObject userFields,
                                      JSONObject requestFields,
                                      File[] attachementLst) throws Exception {

        // Runs start() synchronously without a listener and without the Task machinery. Exceptions
        // reach the caller directly, and failed() is not invoked.
        return new CreateServiceDeskIssueTask(userFields, requestFields, attachementLst, null).start();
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
        // Holds the result id of the latest attempt. A skipped case 2 or 3 does not set it, so the
        // report line for that step repeats the previous attempt's result.
        int resReportMsgId = REPORT_RESMSG_ID_NULLSERVER;

        //Initialize
        JiraMessage message = new JiraMessage(TaskMessage.Result.ERROR, mReport);

        //Run each step in order
        boolean isStateSucceed;
        // step advances only after a successful attempt. A failed attempt leaves it unchanged, so
        // the same case runs again.
        int step = 0;
        // The loop ends when all steps pass, when a step runs out of retries, or when the Task is
        // cancelled. Cancellation is checked only between attempts, so a request already in
        // progress completes first. If the loop ends before case 1 succeeds, message is still the
        // initial ERROR message holding only the report.
        while((step < UPDATE_STEPS) && !isCancelled()) {
            isStateSucceed  = true; //For report to be more readable, initialize to true so cases can set to false when failed

            //Send fields
            switch (step) {

                //Part 1 - Create potential new user
                case 0:
                    // Only an exception fails this step. The response is never read, so any
                    // response code moves on to case 1.
                    try {
                        resReportMsgId = REPORT_RESMSG_ID_SUCCEED;

                        //Send values to the server
                        ServerRequest.sendData(
                                ServerRequest.Command.SERVICEDESK_CREATEUSER.getRoute(null),
                                ServerRequest.Command.SERVICEDESK_CREATEUSER.getToken(),
                                ServerRequest.Command.SERVICEDESK_CREATEUSER.getMethod(),
                                mUserFieldJsonTx);

                    }  catch (Exception e) {
                        isStateSucceed = false;
                        resReportMsgId = REPORT_RESMSG_ID_ERROR;
                    }
                    break;

                //Part 2 - Create the issue
                case 1:
                    try {
                        resReportMsgId = REPORT_RESMSG_ID_SUCCEED;

                        //Send values to the server
                        ServerRequest result = ServerRequest.sendData(
                                ServerRequest.Command.SERVICEDESK_CREATEISSUE.getRoute(null),
                                ServerRequest.Command.SERVICEDESK_CREATEISSUE.getToken(),
                                ServerRequest.Command.SERVICEDESK_CREATEISSUE.getMethod(),
                                mRequestFieldJsonTx);

                        // Both lists go into the message built below. The issue list stays empty
                        // unless the code is SUCCESS.
                        List<JiraIssue> issueLst = new ArrayList<JiraIssue>();
                        List<String> taskErrorLst = new ArrayList<String>();

                        //Parse the response
                        JSONObject responseData = new JSONObject(result.getResponseData());

                        //Put errors message int the issue errors
                        if(!responseData.isNull("errorMessage")) {
                            // The body is parsed before the code is checked, so a body that is not
                            // a JSON object throws and the attempt is retried whatever the code.
                            // An errorMessage in the body is carried by both the CLIENTERROR and
                            // the SUCCESS message.
                            taskErrorLst.add(responseData.getString("errorMessage"));
                        }

                        //Parse the result to indicate if the operation was succesful
                        switch (result.getResponseCode()) {
                            // A client error is final. The message becomes ERROR but
                            // isStateSucceed stays true, so there is no retry, and cases 2 and 3
                            // then skip because the result is not SUCCESS.
                            case CLIENTERROR:
                                message = new JiraMessage(TaskMessage.Result.ERROR, issueLst, taskErrorLst, mReport);
                                break;
                            // The body must contain issueId, issueKey and _links.self. A missing
                            // key throws JSONException, which is caught below, reported as ERROR
                            // and retried with message unchanged. The self link becomes the base
                            // of the URL used in case 3.
                            case SUCCESS:

                                //Parse the results
                                issueLst.add(new JiraIssue(
                                        responseData.getString("issueId"),
                                        responseData.getString("issueKey"),
                                        responseData.getJSONObject("_links").getString("self"),
                                        new ArrayList<JiraField>()
                                ));

                                //Create result
                                message = new JiraMessage(TaskMessage.Result.SUCCESS, issueLst, taskErrorLst, mReport);
                                break;
                            // Any other response code fails the attempt and leads to a retry,
                            // while message stays unchanged.
                            default:
                                isStateSucceed = false;
                                resReportMsgId = REPORT_RESMSG_ID_NULLSERVER;
                        }

                    } catch (Exception e) {
                        isStateSucceed = false;
                        resReportMsgId = REPORT_RESMSG_ID_ERROR;
                    }
                    break;

                //Part 3 - Temporary file upload. Only when creation of issue was succesful and attached files exist
                case 2:
                    try {
                        // The step runs only if case 1 produced SUCCESS and there are files to
                        // send. A skipped step still counts as succeeded, so the loop moves on.
                        if (message.getResult().equals(TaskMessage.Result.SUCCESS) && mAttachementLst.length > 0) {
                                resReportMsgId = REPORT_RESMSG_ID_SUCCEED;

                                //Send data to server to be parsed
                                ServerRequest result = ServerRequest.sendData(
                                        ServerRequest.Command.SERVICEDESK_ATTACHTEMPORARYFILE.getRoute(null),
                                        ServerRequest.Command.SERVICEDESK_ATTACHTEMPORARYFILE.getToken(),
                                        mAttachementLst);

                                // issueLst is used only for the CLIENTERROR message. That message
                                // replaces the issue-creation result with an ERROR message that
                                // holds no issues.
                                List<JiraIssue> issueLst = new ArrayList<JiraIssue>();
                                List<String> taskErrorLst = new ArrayList<String>();

                                //Parse the response
                                JSONObject responseData = new JSONObject(result.getResponseData());

                                //Put errors message int the issue errors
                                if(!responseData.isNull("errorMessage")) {
                                    taskErrorLst.add(responseData.getString("errorMessage"));
                                }

                                //Parse the result to indicate if the operation was succesful
                                switch (result.getResponseCode()) {
                                    case CLIENTERROR:
                                        // The step still counts as succeeded, but the ERROR result
                                        // makes case 3 skip.
                                        message = new JiraMessage(TaskMessage.Result.ERROR, issueLst, taskErrorLst, mReport);
                                        break;
                                    case SUCCESS:
                                        // Each entry of temporaryAttachments must carry a
                                        // temporaryAttachmentId, or getString throws and the step
                                        // is retried. Ids are appended in response order. If the
                                        // array is absent, the list stays empty and case 3 still
                                        // runs.
                                        if(!responseData.isNull("temporaryAttachments")) {
                                            JSONArray jsonArray = responseData.getJSONArray("temporaryAttachments");
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                mTemporaryAttachmentIdLst.put(jsonArray.getJSONObject(i).getString("temporaryAttachmentId"));
                                            }
                                        }
                                        break;
                                    default:
                                        isStateSucceed = false;
                                        resReportMsgId = REPORT_RESMSG_ID_NULLSERVER;
                                }
                        }
                    } catch (Exception e) {
                            isStateSucceed = false;
                            resReportMsgId = REPORT_RESMSG_ID_ERROR;
                    }
                    break;

                //Part 4 - Create permanent attachement, from temporary attachments. Only when creation of issue was succesful and attached files exist
                case 3:
                    try {
                        // Uses the same gate as case 2. It reads message after case 2 may have
                        // replaced it, so a client error during the temporary upload makes this
                        // step skip.
                        if(message.getResult().equals(TaskMessage.Result.SUCCESS) && mAttachementLst.length > 0) {

                                resReportMsgId = REPORT_RESMSG_ID_SUCCEED;

                                //Create JSON object to be sent
                                JSONObject jsonTx = new JSONObject();

                                // The body holds the ids from case 2 and "public" as the string
                                // "false" rather than a JSON boolean. It is sent to the case 1
                                // self link plus "/attachment", using the token and method of the
                                // temporary-file command.
                                jsonTx.put("temporaryAttachmentIds", mTemporaryAttachmentIdLst);
                                jsonTx.put("public","false");

                                //Send values to the server
                                ServerRequest result = ServerRequest.sendData(
                                        message.getIssues().get(0).getSelfHandle() + "/attachment",
                                        ServerRequest.Command.SERVICEDESK_ATTACHTEMPORARYFILE.getToken(),
                                        ServerRequest.Command.SERVICEDESK_ATTACHTEMPORARYFILE.getMethod(),
                                        jsonTx);

                                List<String> taskErrorLst = new ArrayList<String>();

                                //Parse the response
                                JSONObject responseData = new JSONObject(result.getResponseData());

                                //Put errors message int the issue errors
                                if(!responseData.isNull("errorMessage")) {
                                    // As in the earlier steps, the body is parsed whatever the
                                    // code, so a non-JSON body throws and the attempt is retried.
                                    taskErrorLst.add(responseData.getString("errorMessage"));
                                }

                                //Parse the result to indicate if the operation was succesful
                                switch (result.getResponseCode()) {
                                    case CLIENTERROR:
                                        // On a client error the final message is ERROR with an
                                        // empty issue list, so the issue created in case 1 no
                                        // longer appears in the returned message.
                                        message = new JiraMessage(TaskMessage.Result.ERROR, new ArrayList<JiraIssue>(), taskErrorLst, mReport);
                                        break;
                                    // SUCCESS keeps the message from case 1, so the caller
                                    // receives the created issue.
                                    case SUCCESS:
                                        break;
                                    default:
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
                    // No retries are left. The loop exits without running later steps and without
                    // the sleep, and the result below becomes ERROR.
                    break;
                } else {
                    // The counter rises before the retry runs, so the retry's report line shows
                    // the new count; for example, the second attempt reads "Retry : 1".
                    mRetryCtn++;
                }
            } else {
                step++;         //Move to next step
                mRetryCtn = 0;  //Initialize retry counter for the next step
            }

            //Prevents thread flooding, wait before processing (send/receive) a new step
            Thread.sleep(HANDLER_DELAY);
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
        // Example: a first attempt that threw produces "Retry : 0,Result :ERROR".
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
