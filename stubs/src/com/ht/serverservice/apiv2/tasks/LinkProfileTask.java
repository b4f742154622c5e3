/* Stand-in for the cloud client library (not in this repo): the listener of a LinkProfile request, which ServerService runs. */
package com.ht.serverservice.apiv2.tasks;

import com.ht.serverservice.ServerMessage;
import com.ht.serverservice.apiv2.tasks.messages.LinkProfileMessage;

public class LinkProfileTask {
    public interface LinkProfileMessageListener {
        void onLinkProfileEvent(LinkProfileMessage message);

        void onServerServiceEvent(ServerMessage message);
    }
}
