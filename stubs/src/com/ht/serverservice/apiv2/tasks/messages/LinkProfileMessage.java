/* Stand-in for the cloud client library (not in this repo): the answer to a LinkProfile request. */
package com.ht.serverservice.apiv2.tasks.messages;

import com.ht.serverservice.apiv2.param.Apiv2Exception;

public class LinkProfileMessage extends Apiv2Message {
    public LinkProfileMessage(Apiv2Exception.Type errorCode) {
        super(errorCode);
    }
}
