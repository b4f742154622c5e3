/* Stand-in for the cloud client library (not in this repo): a user profile kept by the service. */
package com.ht.serverservice.apiv2.param.profiles;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "Profile")
public class Profile {
    @Attribute(name = "uuid")
    private String mUUID;
    @Attribute(name = "displayName")
    private String mDisplayName;
    @Attribute(name = "pin")
    private String mPin;
    @Attribute(name = "locked")
    private boolean mLocked;
    @Attribute(name = "email", required = false)
    private String mEmail;
    @Attribute(name = "firstName", required = false)
    private String mFirstName;
    @Attribute(name = "lastName", required = false)
    private String mLastName;
    @Attribute(name = "birthday", required = false)
    private String mBirthday;
    @Attribute(name = "gender", required = false)
    private String mGender;
    @Attribute(name = "disability", required = false)
    private String mDisabilityName;
    @ElementList(name = "Pictures", required = false)
    private List<Picture> mPictureLst = new ArrayList<>();

    public Profile() {
    }

    public Profile(String uuid, String displayName, String pin, boolean locked, String email, String firstName, String lastName,
            LocalDate birthday, String gender, String disabilityName, List<Picture> pictureLst) {
        mUUID = uuid;
        mDisplayName = displayName;
        mPin = pin;
        mLocked = locked;
        mEmail = email;
        mFirstName = firstName;
        mLastName = lastName;
        mBirthday = birthday == null ? null : birthday.toString();
        mGender = gender;
        mDisabilityName = disabilityName;
        mPictureLst = pictureLst;
    }

    public String getUUID() {
        return mUUID;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getPin() {
        return mPin;
    }

    public boolean getLocked() {
        return mLocked;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public LocalDate getBirthday() {
        return mBirthday == null ? null : LocalDate.parse(mBirthday);
    }

    public String getGender() {
        return mGender;
    }

    public String getDisabilityName() {
        return mDisabilityName;
    }

    public List<Picture> getPictureLst() {
        return mPictureLst;
    }
}
