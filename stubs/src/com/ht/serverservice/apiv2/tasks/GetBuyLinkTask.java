/* Stand-in for the cloud client library (not in this repo): the listener of a GetBuyLink request, which ServerService runs. */
package com.ht.serverservice.apiv2.tasks;

import com.ht.serverservice.ServerMessage;
import com.ht.serverservice.apiv2.tasks.messages.GetBuyLinkMessage;

public class GetBuyLinkTask {
    public interface GetBuyLinkMessageListener {
        void onGetBuyLinkEvent(GetBuyLinkMessage message);

        void onServerServiceEvent(ServerMessage message);
    }
}
