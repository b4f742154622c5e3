/* Stand-in for the cloud client library (not in this repo): the answer to a GetLicense request. */
package com.ht.serverservice.apiv2.tasks.messages;

import com.ht.serverservice.apiv2.param.Apiv2Exception;

import com.ht.serverservice.apiv2.param.license.License;

public class GetLicenseMessage extends Apiv2Message {
    private final License mValue;

    public GetLicenseMessage(Apiv2Exception.Type errorCode, License value) {
        super(errorCode);
        mValue = value;
    }

    public License getLicense(String path) throws Apiv2Exception {
        if (getErrorCode() != null)
            throw new Apiv2Exception(getErrorCode());
        return mValue;
    }
}
