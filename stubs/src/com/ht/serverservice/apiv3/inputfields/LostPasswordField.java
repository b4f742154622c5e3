/* Stand-in for the cloud client library (not in this repo): a field of the LostPassword form that the service refused. */
package com.ht.serverservice.apiv3.inputfields;

import com.ht.serverservice.InputField;

import java.util.Locale;

public class LostPasswordField extends InputField {
    public enum Type {
        EMAIL("Email", "Courriel");

        private final String mEnglish, mFrench;

        Type(String english, String french) {
            mEnglish = english;
            mFrench = french;
        }

        public String getName(Locale language) {
            return Locale.FRENCH.getLanguage().equals(language.getLanguage()) ? mFrench : mEnglish;
        }
    }

    private final Type mType;

    public LostPasswordField(Type type, String errorMsg) {
        super(errorMsg);
        mType = type;
    }

    public Type getType() {
        return mType;
    }
}
