/* Stand-in for the cloud client library (not in this repo): what every answer of the service carries. */
package com.ht.serverservice.apiv2.tasks.messages;

import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.apiv2.param.Apiv2Exception;

public class Apiv2Message {
    private final TaskMessage.Result mResult;
    private final Apiv2Exception.Type mErrorCode;

    /** A null error code is a success. */
    public Apiv2Message(Apiv2Exception.Type errorCode) {
        mResult = errorCode == null ? TaskMessage.Result.SUCCESS : TaskMessage.Result.ERROR;
        mErrorCode = errorCode;
    }

    public TaskMessage.Result getResult() {
        return mResult;
    }

    public Apiv2Exception.Type getErrorCode() {
        return mErrorCode;
    }
}
