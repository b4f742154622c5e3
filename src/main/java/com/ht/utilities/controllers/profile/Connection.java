/*
 * Stores one timestamped connection record, with its UUID and an OPENED, CLOSED or UNDEFINED
 * state, as an XML element with three required attributes that Session keeps in its log.
 */
package com.ht.utilities.controllers.profile;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

@Element(name = "Connection")
public class Connection {

    public enum State {
        OPENED,
        CLOSED,
        UNDEFINED;
    }


    @Attribute(name = "Date", required = true)
    private String mDate;
    @Attribute(name = "UUID", required = true)
    private String mUUID;
    @Attribute(name = "State", required = true)
    private State mState;


    /**
     * The empty constructor lets the XML reader create instances before it fills the fields.
     */
    public Connection() {
    }

    public Connection(String uuid, State state) {
        // The date is the local creation time, to the second.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mDate = formatter.format(new Date(System.currentTimeMillis()));

        mUUID = uuid;
        mState = state;
    }


    public String getDate() {
        return mDate;
    }

    public String getUUID() {
        return mUUID;
    }

    public State getState() {
        return mState;
    }


}
