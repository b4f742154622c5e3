/* Stand-in for the cloud client library (not in this repo): the listener of a GetLicense request, which ServerService runs. */
package com.ht.serverservice.apiv2.tasks;

import com.ht.serverservice.ServerMessage;
import com.ht.serverservice.apiv2.tasks.messages.GetLicenseMessage;

public class GetLicenseTask {
    public interface GetLicenseMessageListener {
        void onGetLicenseEvent(GetLicenseMessage message);

        void onServerServiceEvent(ServerMessage message);
    }
}
