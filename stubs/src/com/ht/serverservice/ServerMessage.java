/* Stand-in for the cloud client library (not in this repo): a state change of a request. */
package com.ht.serverservice;

public class ServerMessage {
    public enum ServerStatus {AVAILABLE, BUSY}

    private final ServerStatus mServerStatus;
    private final Thread mConnection;

    public ServerMessage(ServerStatus serverStatus, Thread connection) {
        mServerStatus = serverStatus;
        mConnection = connection;
    }

    public ServerStatus getServerStatus() {
        return mServerStatus;
    }

    /** Stops the request that sent this message. */
    public void abordConnection() {
        if (mConnection != null)
            mConnection.interrupt();
    }
}
