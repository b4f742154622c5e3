/* Stand-in for the cloud client library (not in this repo): the answer to a GetBuyLink request. */
package com.ht.serverservice.apiv2.tasks.messages;

import com.ht.serverservice.apiv2.param.Apiv2Exception;

public class GetBuyLinkMessage extends Apiv2Message {
    private final String mValue;

    public GetBuyLinkMessage(Apiv2Exception.Type errorCode, String value) {
        super(errorCode);
        mValue = value;
    }

    public String getUrl() {
        return mValue;
    }
}
