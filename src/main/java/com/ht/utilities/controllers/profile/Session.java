/*
 * Groups the connection records of one profile session, marked OPEN or CLOSE, and serializes them
 * with Simple XML, writing State before ConnectionLst. Only the newest record decides which
 * connection is active, and the log keeps the newest ten.
 */
package com.ht.utilities.controllers.profile;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;

@Element(name = "Session")
@Order(elements = {
        "State", "ConnectionLst"
})
public class Session {

    private final static int CONNECTION_MAX_LOGGED = 10;

    public enum State {
        OPEN,
        CLOSE;
    }


    public Session() {
        mConnectionLst = new ArrayList<>();
    }

    public Session(String profileUUID) {
        mProfileUUID = profileUUID;
        mState = State.OPEN;
        mConnectionLst = new ArrayList<>();
    }

    @Attribute(name = "ProfileUUID", required = true)
    private String mProfileUUID;

    @Element(name = "State", required = true)
    private State mState;

    @ElementList(name = "ConnectionLst", required = true)
    private List<Connection> mConnectionLst;


    public String getProfileUUID(){
        return mProfileUUID;
    }

    public State getState(){
        return mState;
    }

    public void setState(State state){
        mState = state;
    }

    // Returns the UUID of the newest record only when that record is OPENED; an empty log, or a
    // newest record that is CLOSED or UNDEFINED, gives null even if an older record is OPENED.
    public String getActiveConnectionUUID(){
        String activeConnectionUUID = null;
        if(mConnectionLst.size() > 0) {
            if (mConnectionLst.get(mConnectionLst.size()-1).getState().equals(Connection.State.OPENED)) {
                activeConnectionUUID = mConnectionLst.get(mConnectionLst.size()-1).getUUID();
            }
        }

        return activeConnectionUUID;
    }

    public void addNewConnection(String connectionUUID, Connection.State state){
        mConnectionLst.add(new Connection(connectionUUID, state));

        // Drops the oldest records first: with ten logged, an eleventh add removes index 0,
        // leaving the newest ten.
        while(mConnectionLst.size() > CONNECTION_MAX_LOGGED){
            mConnectionLst.remove(0);
        }
    }

}
