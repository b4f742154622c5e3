/* Stand-in for the cloud client library (not in this repo): the answer to a GetProfiles request. */
package com.ht.serverservice.apiv2.tasks.messages;

import com.ht.serverservice.apiv2.param.Apiv2Exception;

import com.ht.serverservice.apiv2.param.profiles.Profiles;

public class GetProfilesMessage extends Apiv2Message {
    private final Profiles mValue;

    public GetProfilesMessage(Apiv2Exception.Type errorCode, Profiles value) {
        super(errorCode);
        mValue = value;
    }

    /** Saves the profiles in the path, where Profiles.readFromFile finds them again. */
    public Profiles getProfiles(String path) throws Apiv2Exception {
        if (getErrorCode() != null)
            throw new Apiv2Exception(getErrorCode());
        return mValue.saveToFile(path);
    }
}
