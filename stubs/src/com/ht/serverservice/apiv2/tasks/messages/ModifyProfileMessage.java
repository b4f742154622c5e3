/* Stand-in for the cloud client library (not in this repo): the answer to a ModifyProfile request. */
package com.ht.serverservice.apiv2.tasks.messages;

import com.ht.serverservice.apiv2.param.Apiv2Exception;

public class ModifyProfileMessage extends Apiv2Message {
    private final String mValue;

    public ModifyProfileMessage(Apiv2Exception.Type errorCode, String value) {
        super(errorCode);
        mValue = value;
    }

    public String getNip() {
        return mValue;
    }
}
