/* Stand-in for the cloud client library (not in this repo): a form field the service refused. */
package com.ht.serverservice;

public abstract class InputField {
    private final String[] mErrorMsg;

    protected InputField(String... errorMsg) {
        mErrorMsg = errorMsg;
    }

    /** The validation codes, such as "validation.required". */
    public String[] getErrorMsg() {
        return mErrorMsg;
    }
}
