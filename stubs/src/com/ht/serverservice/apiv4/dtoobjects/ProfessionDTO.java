/* Stand-in for the cloud client library (not in this repo): a profession offered at sign-up. */
package com.ht.serverservice.apiv4.dtoobjects;

import com.ht.serverservice.DTOObject;

import java.util.Locale;

public class ProfessionDTO extends DTOObject {
    private final int mId;
    private final String mEnglish, mFrench;

    public ProfessionDTO(int id, String english, String french) {
        mId = id;
        mEnglish = english;
        mFrench = french;
    }

    public int getId() {
        return mId;
    }

    public String getDescription(Locale language) {
        return Locale.FRENCH.getLanguage().equals(language.getLanguage()) ? mFrench : mEnglish;
    }
}
