/*
 * Unlinks a locked profile and links it back by name and PIN. The PIN is read first. Edit mode's
 * remove control is confirmed, and the test waits until no profile element is left. In the
 * add-profile form, a wrong PIN is refused and the real one brings "Dot" back into the list.
 */
package com.ht.utilities.controllers.profile;

import com.ht.Fx;
import com.ht.utilities.controllers.ProfileListViewElement;


import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ProfileTest {

    /** Unlinking a profile removes it from the list; adding it by code refuses empty fields and a wrong PIN, then links it back. */
    @Test
    void unlinkedProfileComesBackByItsNameAndPin() throws Exception {
        ProfileDialog.account("dee@example.org", "Dot", true);
        ProfileDialog.open();
        ProfileListViewElement dot = ProfileDialog.profile("Dot");
        // The PIN is read now because the element leaves the scene once it is removed.
        String pin = dot.getProfile().getPin();
        ProfileDialog.editMode();
        // In edit mode the element's second child is clicked as its remove control.
        Fx.click(dot.getChildren().get(1));
        assertTrue(Fx.awaitText("Remove this profile from this computer?"));
        Fx.click("CenterBtn");
        // Waits up to ten seconds for this exact element to leave the scene.
        for (int i = 0; i < 100 && Fx.findAll(node -> node == dot).size() > 0; i++)
            Thread.sleep(100);
        assertTrue(Fx.findAll(node -> node instanceof ProfileListViewElement element && element.getProfile() != null).isEmpty());

        Fx.click("mAddProfileBtn");
        // Link is disabled while name and PIN are empty.
        assertTrue(Fx.find("mLinkProfileBtn").isDisable());
        // Same choice as elsewhere: "0000", or "1111" when the real PIN is "0000".
        String wrong = pin.equals("0000") ? "1111" : "0000";
        // The first pass types the wrong PIN and must see the refusal. The second types the real
        // PIN, and the == check is true there because pinTyped is the same String object as pin,
        // so no refusal is awaited.
        for (String pinTyped : new String[] { wrong, pin }) {
            Fx.type("mDisplayNameTF", "Dot");
            for (int i = 1; i <= 4; i++)
                Fx.type("mPin" + i, pinTyped.substring(i - 1, i));
            Fx.click("mLinkProfileBtn");
            assertTrue(pinTyped == pin || Fx.awaitText("This profile does not exist."));
        }
        assertNotNull(ProfileDialog.profile("Dot"));
    }
}
