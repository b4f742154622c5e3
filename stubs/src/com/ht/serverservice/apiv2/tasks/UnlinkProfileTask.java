/* Stand-in for the cloud client library (not in this repo): the listener of a UnlinkProfile request, which ServerService runs. */
package com.ht.serverservice.apiv2.tasks;

import com.ht.serverservice.ServerMessage;
import com.ht.serverservice.apiv2.tasks.messages.UnlinkProfileMessage;

public class UnlinkProfileTask {
    public interface UnlinkProfileMessageListener {
        void onUnlinkProfileEvent(UnlinkProfileMessage message);

        void onServerServiceEvent(ServerMessage message);
    }
}
