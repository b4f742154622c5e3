/* Stand-in for the cloud client library (not in this repo): an account that a licence could be activated for. */
package com.ht.serverservice.apiv2.param.accounts;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "Account")
public class Account {
    @Attribute(name = "id")
    private int mAccountId;
    @Attribute(name = "label", required = false)
    private String mCustomLabel;
    @Attribute(name = "firstName", required = false)
    private String mFirstName;
    @Attribute(name = "lastName", required = false)
    private String mLastName;

    public Account() {
    }

    public Account(int accountId, String customLabel, String firstName, String lastName) {
        mAccountId = accountId;
        mCustomLabel = customLabel;
        mFirstName = firstName;
        mLastName = lastName;
    }

    public int getAccountId() {
        return mAccountId;
    }

    public String getCustomLabel() {
        return mCustomLabel;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }
}
