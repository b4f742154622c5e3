/* Stand-in for the cloud client library (not in this repo): the answer to a GetReadyToActivateAccounts request. */
package com.ht.serverservice.apiv2.tasks.messages;

import com.ht.serverservice.apiv2.param.Apiv2Exception;

import com.ht.serverservice.apiv2.param.accounts.Accounts;

public class GetReadyToActivateAccountsMessage extends Apiv2Message {
    private final Accounts mValue;

    public GetReadyToActivateAccountsMessage(Apiv2Exception.Type errorCode, Accounts value) {
        super(errorCode);
        mValue = value;
    }

    public Accounts getAccounts(String path) throws Apiv2Exception {
        if (getErrorCode() != null)
            throw new Apiv2Exception(getErrorCode());
        return mValue;
    }
}
