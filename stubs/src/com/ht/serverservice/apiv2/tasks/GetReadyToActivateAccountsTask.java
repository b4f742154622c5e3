/* Stand-in for the cloud client library (not in this repo): the listener of a GetReadyToActivateAccounts request, which ServerService runs. */
package com.ht.serverservice.apiv2.tasks;

import com.ht.serverservice.ServerMessage;
import com.ht.serverservice.apiv2.tasks.messages.GetReadyToActivateAccountsMessage;

public class GetReadyToActivateAccountsTask {
    public interface GetReadyToActivateAccountsMessageListener {
        void onGetReadyToActivateAccountsEvent(GetReadyToActivateAccountsMessage message);

        void onServerServiceEvent(ServerMessage message);
    }
}
