/*
 * Creates a PIN-locked profile through the dialog and opens it. The test signs in, names a new
 * profile and saves it. It then chooses that profile, types a wrong four-digit PIN and expects a
 * refusal with no active profile, then types the real PIN and expects that profile to become
 * active.
 */
package com.ht.utilities.controllers.profile;

import com.ht.Fx;
import com.ht.utilities.controllers.ProfileListViewElement;

import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CreateProfileTest {

    /** A signed-in account creates a PIN-locked profile; choosing it asks for the PIN, refuses a wrong one and then opens it. */
    @Test
    void createdProfileOpensWithItsPinOnly() throws Exception {
        // The account's own profile is created unlocked, so the lock checked below comes from the
        // creation form.
        ProfileDialog.account("cy@example.org", "Cy", false);
        ProfileDialog.open();
        Fx.click("mCreateProfileBtn");
        Fx.type("mFieldsVB", "cy@example.org", ProfileDialog.PASSWORD);
        Fx.click("mSignInBtn");
        // Right after sign-in the save button is disabled until a display name is typed.
        assertTrue(Fx.await("mSaveProfileBtn").isDisable());
        Fx.type("mDisplayNameTF", "Kid");
        Fx.click("mSaveProfileBtn");
        assertTrue(Fx.awaitText("The profile was created."));
        Fx.click("CenterBtn");

        ProfileListViewElement kid = ProfileDialog.profile("Kid");
        assertTrue(kid.getProfile().getLocked());
        Fx.click(kid.getContent());
        String pin = kid.getProfile().getPin();
        // Picks a PIN that differs from the real one: "0000", or "1111" when the real PIN is
        // "0000".
        String wrong = pin.equals("0000") ? "1111" : "0000";
        // Each of the four PIN fields takes one digit; for "0000" this types "0" into mPin1
        // through mPin4.
        for (int i = 1; i <= 4; i++)
            Fx.type("mPin" + i, wrong.substring(i - 1, i));
        assertTrue(Fx.awaitText("Wrong PIN."));
        // A refused PIN must leave no profile active.
        assertNull(ProfileManager.getActiveProfile());
        for (int i = 1; i <= 4; i++)
            Fx.type("mPin" + i, pin.substring(i - 1, i));
        assertEquals("Kid", ProfileDialog.active().getDisplayName());
    }
}
