package com.ht.utilities.controllers.profile;

import com.ht.Fx;
import com.ht.tools.Distribution;
import com.ht.utilities.controllers.message.MessageManager;

import java.nio.file.Files;

import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ProfileTest {

    /** Adding a profile by code: the dialog refuses empty fields, and an unknown code shows the server's refusal. */
    @Test
    void linkProfileByUnknownCodeShowsTheRefusal() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        assertNotNull(Distribution.ApplicationName.UPDATER);
        Fx.call(() -> {
            MessageManager.load();
            ProfileManager.load(profile -> {});
            return ProfileManager.querySelectProfileShowForm(null);
        });
        for (int i = 0; i < 50 && Fx.find("mAddProfileBtn") == null; i++)
            Thread.sleep(100);
        Fx.click("mAddProfileBtn");
        assertTrue(Fx.find("mLinkProfileBtn").isDisable());
        for (String id : new String[] { "mDisplayNameTF", "mPin1", "mPin2", "mPin3", "mPin4" }) {
            TextField field = (TextField) Fx.find(id);
            Fx.call(() -> {
                field.setText(id.substring(id.length() - 1));
                return null;
            });
        }
        assertFalse(Fx.find("mLinkProfileBtn").isDisable());
        Fx.click("mLinkProfileBtn");
        Label message = (Label) Fx.find("mMessageLb");
        for (int i = 0; i < 50 && message.getText().isEmpty(); i++)
            Thread.sleep(100);
        assertFalse(message.getText().isEmpty());
        assertNull(ProfileManager.getActiveProfile());
    }
}
