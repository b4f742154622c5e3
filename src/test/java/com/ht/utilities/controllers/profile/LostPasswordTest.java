package com.ht.utilities.controllers.profile;

import com.ht.Fx;
import com.ht.serverservice.ServerMessage;
import com.ht.serverservice.ServerService;
import com.ht.serverservice.TaskMessage;
import com.ht.tools.Distribution;
import com.ht.utilities.controllers.message.MessageManager;

import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LostPasswordTest {

    /** Lost password: an unknown email shows the server's refusal, a known one is confirmed and goes back to sign in. */
    @Test
    void lostPasswordRefusesUnknownAndConfirmsKnownEmail() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        assertNotNull(Distribution.ApplicationName.UPDATER);
        CountDownLatch signedUp = new CountDownLatch(1);
        ServerService.signUp("bo@example.org", "secret-word", "secret-word", "1", "Bo", "Ray", Locale.ENGLISH, new TaskMessage.TaskMessageListener() {
            public void onEvent(TaskMessage message) { signedUp.countDown(); }
            public void onServerServiceEvent(ServerMessage message) {}
        });
        assertTrue(signedUp.await(5, TimeUnit.SECONDS));
        Fx.call(() -> {
            MessageManager.load();
            ProfileManager.load(profile -> {});
            return ProfileManager.querySelectProfileShowForm(null);
        });
        Fx.click("mCreateProfileBtn");
        Fx.click("mLostPasswordBtn");
        assertTrue(Fx.await("mSendBtn").isDisable());
        Fx.type("mFieldsVB", "nobody@example.org");
        Fx.click("mSendBtn");
        assertTrue(Fx.awaitText("This user does not exist."));

        Fx.type("mFieldsVB", "bo@example.org");
        Fx.click("mSendBtn");
        assertTrue(Fx.awaitText("An email was sent to reset your password."));
        Fx.click("CenterBtn");
        assertNotNull(Fx.await("mSignInBtn"));
        assertEquals("bo@example.org", ((TextField) Fx.find("mFieldsVB").lookup(".text-field")).getText());
    }
}
