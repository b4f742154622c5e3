/* Stand-in for the cloud client library (not in this repo): the listener of a ModifyProfile request, which ServerService runs. */
package com.ht.serverservice.apiv2.tasks;

import com.ht.serverservice.ServerMessage;
import com.ht.serverservice.apiv2.tasks.messages.ModifyProfileMessage;

import java.util.Locale;

public class ModifyProfileTask {
    public interface ModifyProfileMessageListener {
        void onModifyProfileEvent(ModifyProfileMessage message);

        void onServerServiceEvent(ServerMessage message);
    }

    public enum Gender {
        MALE("Male", "Homme"), FEMALE("Female", "Femme"), OTHER("Other", "Autre");

        private final String mEnglish, mFrench;

        Gender(String english, String french) {
            mEnglish = english;
            mFrench = french;
        }

        public String getName(Locale language) {
            return Locale.FRENCH.getLanguage().equals(language.getLanguage()) ? mFrench : mEnglish;
        }
    }
}
