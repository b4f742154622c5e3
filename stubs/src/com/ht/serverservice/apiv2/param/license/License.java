/* Stand-in for the cloud client library (not in this repo): a licence as the licence server describes it. */
package com.ht.serverservice.apiv2.param.license;

import java.time.LocalDate;
import java.util.Objects;

public class License {
    private final String mOwner;
    private final LocalDate mActivationDate;
    private final LocalDate mExpirationDate;

    public License(String owner, LocalDate activationDate, LocalDate expirationDate) {
        mOwner = owner;
        mActivationDate = activationDate;
        mExpirationDate = expirationDate;
    }

    /** Null while the licence is not activated. */
    public LocalDate getActivationDate() {
        return mActivationDate;
    }

    public boolean isSubscriptionExpired() {
        return mExpirationDate == null || mExpirationDate.isBefore(LocalDate.now());
    }

    public static boolean isEqual(License a, License b) {
        if (a == null || b == null)
            return a == b;
        return Objects.equals(a.mOwner, b.mOwner) && Objects.equals(a.mActivationDate, b.mActivationDate) && Objects.equals(a.mExpirationDate, b.mExpirationDate);
    }
}
