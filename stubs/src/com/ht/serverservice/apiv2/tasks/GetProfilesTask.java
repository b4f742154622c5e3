/* Stand-in for the cloud client library (not in this repo): the listener of a GetProfiles request, which ServerService runs. */
package com.ht.serverservice.apiv2.tasks;

import com.ht.serverservice.ServerMessage;
import com.ht.serverservice.apiv2.tasks.messages.GetProfilesMessage;

public class GetProfilesTask {
    public interface GetProfilesMessageListener {
        void onGetProfilesEvent(GetProfilesMessage message);

        void onServerServiceEvent(ServerMessage message);
    }
}
