/* Stand-in for the cloud client library (not in this repo): the answer of a sign-in service request. */
package com.ht.serverservice;

import java.util.List;

public class TaskMessage {
    public enum Result {SUCCESS, ERROR}

    public interface TaskMessageListener {
        void onEvent(TaskMessage message);

        void onServerServiceEvent(ServerMessage message);
    }

    private final Result mResult;
    private final String mTaskMessage;
    private final List<InputField> mTaskErrors;
    private final List<DTOObject> mTaskResults;

    public TaskMessage(Result result, String taskMessage, List<InputField> taskErrors, List<DTOObject> taskResults) {
        mResult = result;
        mTaskMessage = taskMessage;
        mTaskErrors = taskErrors;
        mTaskResults = taskResults;
    }

    public Result getResult() {
        return mResult;
    }

    /** A code such as "invalid_credentials", or "" when only field errors came back. */
    public String getTaskMessage() {
        return mTaskMessage;
    }

    public List<InputField> getTaskErrors() {
        return mTaskErrors;
    }

    public List<DTOObject> getTaskResults() {
        return mTaskResults;
    }
}
