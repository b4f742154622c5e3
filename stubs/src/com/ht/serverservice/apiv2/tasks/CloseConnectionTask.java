/* Stand-in for the cloud client library (not in this repo): the listener of a CloseConnection request, which ServerService runs. */
package com.ht.serverservice.apiv2.tasks;

import com.ht.serverservice.ServerMessage;
import com.ht.serverservice.apiv2.tasks.messages.CloseConnectionMessage;

public class CloseConnectionTask {
    public interface CloseConnectionMessageListener {
        void onCloseConnectionEvent(CloseConnectionMessage message);

        void onServerServiceEvent(ServerMessage message);
    }
}
