/* Stand-in for the cloud client library (not in this repo): the listener of a ActiveLicense request, which ServerService runs. */
package com.ht.serverservice.apiv2.tasks;

import com.ht.serverservice.ServerMessage;
import com.ht.serverservice.apiv2.tasks.messages.ActiveLicenseMessage;

public class ActiveLicenseTask {
    public interface ActiveLicenseMessageListener {
        void onActiveLicenseEvent(ActiveLicenseMessage message);

        void onServerServiceEvent(ServerMessage message);
    }
}
