/* Stand-in for the cloud client library (not in this repo): the listener of a OpenConnection request, which ServerService runs. */
package com.ht.serverservice.apiv2.tasks;

import com.ht.serverservice.ServerMessage;
import com.ht.serverservice.apiv2.tasks.messages.OpenConnectionMessage;

public class OpenConnectionTask {
    public interface OpenConnectionMessageListener {
        void onOpenConnectionEvent(OpenConnectionMessage message);

        void onServerServiceEvent(ServerMessage message);
    }
}
