/* Stand-in for the cloud client library (not in this repo): the answer to a OpenConnection request. */
package com.ht.serverservice.apiv2.tasks.messages;

import com.ht.serverservice.apiv2.param.Apiv2Exception;

public class OpenConnectionMessage extends Apiv2Message {
    private final String mValue;

    public OpenConnectionMessage(Apiv2Exception.Type errorCode, String value) {
        super(errorCode);
        mValue = value;
    }

    public String getConnectionUUID() {
        return mValue;
    }
}
