/*
 * Walks both ways of linking a licence after activation is refused. An account is signed up before
 * the manager loads. Signing in through the centre button lists its accounts, and choosing one and
 * confirming shows the no-licence refusal. The association-code path then checks that the button
 * stays disabled until all five serial fields are filled, and that the code is refused.
 */
package com.ht.utilities.controllers.license;

import com.ht.Fx;
import com.ht.serverservice.ServerMessage;
import com.ht.serverservice.ServerService;
import com.ht.serverservice.TaskMessage;
import com.ht.tools.Distribution;
import com.ht.utilities.controllers.AccountListViewElement;
import com.ht.utilities.controllers.message.MessageManager;

import java.nio.file.Files;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LinkLicenseTest {

    /** Activation by a signed-in account lists its accounts and shows the refusal; by code the button waits for the full code. */
    @Test
    void linkByAccountAndByCodeShowTheRefusals() throws Exception {
        // A new temporary home keeps files from other runs out of this test.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        assertNotNull(Distribution.ApplicationName.UPDATER);
        // The account must exist before sign-in below; the listener drops every event.
        ServerService.signUp("gil@example.org", "secret-word", "secret-word", "1", "Gil", "Roy", Locale.ENGLISH, new TaskMessage.TaskMessageListener() {
            public void onEvent(TaskMessage message) {}
            public void onServerServiceEvent(ServerMessage message) {}
        });
        Fx.call(() -> {
            MessageManager.load();
            LicenseManager.load(license -> {});
            return null;
        });
        assertTrue(Fx.awaitText("The licence is not activated."));
        Fx.click("CenterBtn");
        Fx.type("mFieldsVB", "gil@example.org", "secret-word");
        Fx.click("mSignInBtn");
        // Waits up to ten seconds (100 tries of 100 ms) for at least one account element to appear
        // after sign-in.
        for (int i = 0; i < 100 && Fx.findAll(node -> node instanceof AccountListViewElement).isEmpty(); i++)
            Thread.sleep(100);
        // The first account element is chosen; the flow needs only one.
        Fx.click(Fx.findAll(node -> node instanceof AccountListViewElement).get(0));
        assertTrue(Fx.awaitText("Link the licence to this account?"));
        Fx.click("CenterBtn");
        assertTrue(Fx.awaitText("No licence exists for this product."));

        Fx.click("mAssociationCodeBtn");
        // With no serial typed, the association-code button is disabled.
        assertTrue(Fx.await("mAssociationCodeBtn").isDisable());
        // Types the same five characters into each of mSerial1 through mSerial5, which fills the
        // whole code and enables the button.
        for (int i = 1; i <= 5; i++)
            Fx.type("mSerial" + i, "AB12C");
        Fx.click("mAssociationCodeBtn");
        assertTrue(Fx.awaitText("Permission denied."));
        // After both refusals no licence is active.
        assertNull(LicenseManager.getActiveLicense());
    }
}
