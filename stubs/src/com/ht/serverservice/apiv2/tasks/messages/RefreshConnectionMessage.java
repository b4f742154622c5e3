/* Stand-in for the cloud client library (not in this repo): the answer to a RefreshConnection request. */
package com.ht.serverservice.apiv2.tasks.messages;

import com.ht.serverservice.apiv2.param.Apiv2Exception;

public class RefreshConnectionMessage extends Apiv2Message {
    public RefreshConnectionMessage(Apiv2Exception.Type errorCode) {
        super(errorCode);
    }
}
