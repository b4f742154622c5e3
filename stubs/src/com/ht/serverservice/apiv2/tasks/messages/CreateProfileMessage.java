/* Stand-in for the cloud client library (not in this repo): the answer to a CreateProfile request. */
package com.ht.serverservice.apiv2.tasks.messages;

import com.ht.serverservice.apiv2.param.Apiv2Exception;

public class CreateProfileMessage extends Apiv2Message {
    public CreateProfileMessage(Apiv2Exception.Type errorCode) {
        super(errorCode);
    }
}
