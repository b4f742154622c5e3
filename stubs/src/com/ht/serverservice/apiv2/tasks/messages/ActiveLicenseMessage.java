/* Stand-in for the cloud client library (not in this repo): the answer to a ActiveLicense request. */
package com.ht.serverservice.apiv2.tasks.messages;

import com.ht.serverservice.apiv2.param.Apiv2Exception;

public class ActiveLicenseMessage extends Apiv2Message {
    public ActiveLicenseMessage(Apiv2Exception.Type errorCode) {
        super(errorCode);
    }
}
