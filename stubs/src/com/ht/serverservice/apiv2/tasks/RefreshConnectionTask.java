/* Stand-in for the cloud client library (not in this repo): the listener of a RefreshConnection request, which ServerService runs. */
package com.ht.serverservice.apiv2.tasks;

import com.ht.serverservice.ServerMessage;
import com.ht.serverservice.apiv2.tasks.messages.RefreshConnectionMessage;

public class RefreshConnectionTask {
    public interface RefreshConnectionMessageListener {
        void onRefreshConnectionEvent(RefreshConnectionMessage message);

        void onServerServiceEvent(ServerMessage message);
    }
}
