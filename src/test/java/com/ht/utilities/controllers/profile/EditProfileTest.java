/*
 * Edits a locked profile. Edit mode is switched on and the profile is chosen, which asks for the
 * account password. A wrong password is refused first and the right one is accepted. The form then
 * shows the profile's PIN. The name is changed and the lock switch is cleared before saving. The
 * renamed profile must be unlocked and open on a click with no PIN.
 */
package com.ht.utilities.controllers.profile;

import com.ht.Fx;
import com.ht.utilities.controllers.ProfileListViewElement;
import com.ht.utilities.view.javafxutils.SwitchButton;

import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class EditProfileTest {

    /** Editing asks for the account's password, refusing a wrong one; the new name and the PIN lock taken off are saved. */
    @Test
    void editedProfileKeepsNewNameAndOpensWithoutPin() throws Exception {
        // The helper creates "Eva" locked, so the edit must be what unlocks it.
        ProfileDialog.account("eve@example.org", "Eva", true);
        ProfileDialog.open();
        ProfileListViewElement eva = ProfileDialog.profile("Eva");
        ProfileDialog.editMode();
        Fx.click(eva.getContent());
        assertEquals("eve@example.org", ((Label) Fx.await("mEmailLb")).getText());
        // The password check button is disabled until a password is typed.
        assertTrue(Fx.find("mPasswordValidationBtn").isDisable());
        Fx.type("mFieldsVB", "wrong-word");
        Fx.click("mPasswordValidationBtn");
        assertTrue(Fx.awaitText("Wrong password."));
        Fx.type("mFieldsVB", ProfileDialog.PASSWORD);
        Fx.click("mPasswordValidationBtn");

        TextField name = (TextField) Fx.await("mDisplayNameTF");
        // The PIN label shows the same PIN the profile holds.
        assertEquals(eva.getProfile().getPin(), ((Label) Fx.find("mPinLb")).getText());
        // Save stays disabled until something in the form changes.
        assertTrue(Fx.find("mSaveProfileBtn").isDisable());
        Fx.type("mDisplayNameTF", "Evie");
        // Clicks the graphic of the first SwitchButton in the scene; the assertions below expect
        // this to clear the lock.
        Fx.click(((SwitchButton) Fx.findAll(node -> node instanceof SwitchButton).get(0)).getGraphic());
        Fx.click("mSaveProfileBtn");

        ProfileListViewElement evie = ProfileDialog.profile("Evie");
        // The saved profile is no longer locked, so the click below opens it without asking for a
        // PIN.
        assertFalse(evie.getProfile().getLocked());
        Fx.click(evie.getContent());
        assertEquals("Evie", ProfileDialog.active().getDisplayName());
    }
}
