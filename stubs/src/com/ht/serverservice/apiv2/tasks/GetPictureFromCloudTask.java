/* Stand-in for the cloud client library (not in this repo): the listener of a GetPictureFromCloud request, which ServerService runs. */
package com.ht.serverservice.apiv2.tasks;

import com.ht.serverservice.ServerMessage;
import com.ht.serverservice.apiv2.tasks.messages.GetPictureFromCloudMessage;

public class GetPictureFromCloudTask {
    public interface GetPictureFromCloudMessageListener {
        void onGetPictureFromCloudEvent(GetPictureFromCloudMessage message);

        void onServerServiceEvent(ServerMessage message);
    }
}
