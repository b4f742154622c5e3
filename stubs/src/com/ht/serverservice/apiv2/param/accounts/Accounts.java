/* Stand-in for the cloud client library (not in this repo): the accounts ready to activate. */
package com.ht.serverservice.apiv2.param.accounts;

import java.util.List;

public class Accounts {
    private final List<Account> mAccountLst;

    public Accounts(List<Account> accountLst) {
        mAccountLst = accountLst;
    }

    /** Null when there is no account to activate. */
    public List<Account> getAccountLst() {
        return mAccountLst;
    }
}
