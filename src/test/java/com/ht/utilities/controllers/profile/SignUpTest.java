/*
 * Signs up a new account and signs in with it. The test waits for the profession list to get a
 * default value and fills every field but the last name, checking that sign-up is still disabled.
 * The account is then created. Back at sign-in the email is prefilled, a wrong password is
 * refused, and the right one reaches the profile form with an empty message label.
 */
package com.ht.utilities.controllers.profile;

import com.ht.Fx;

import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SignUpTest {

    /** Sign up with a profession, then sign in with the new account: a wrong password is refused first. */
    @Test
    void signUpThenSignInOpensCreateProfile() throws Exception {
        ProfileDialog.open();
        Fx.click("mCreateProfileBtn");
        Fx.click("mSignUpBtn");
        ComboBox<?> professions = (ComboBox<?>) Fx.await("mProfessionCB");
        // The profession box may get its value later; waits up to five seconds (50 × 100 ms).
        for (int i = 0; i < 50 && professions.getValue() == null; i++)
            Thread.sleep(100);
        assertNotNull(professions.getValue());
        Fx.type("mFieldFirstNameAP", "Ann");
        Fx.type("mFieldEmailAP", "ann@example.org");
        Fx.type("mFieldPasswordAP", "secret-word");
        Fx.type("mFieldPasswordConfirmAP", "secret-word");
        // With every field but the last name filled, the button is still disabled, so the last
        // name is required.
        assertTrue(Fx.find("mSignUpBtn").isDisable());
        Fx.type("mFieldLastNameAP", "Lee");
        Fx.click("mSignUpBtn");
        assertTrue(Fx.awaitText("The account was created."));
        Fx.click("CenterBtn");

        // After the account is created, sign-in's first text field already holds the new email.
        assertEquals("ann@example.org", ((TextField) Fx.await("mFieldsVB").lookup(".text-field")).getText());
        Fx.type("mFieldsVB", "ann@example.org", "wrong-word");
        Fx.click("mSignInBtn");
        assertTrue(Fx.awaitText("Wrong email or password."));
        Fx.type("mFieldsVB", "ann@example.org", "secret-word");
        Fx.click("mSignInBtn");
        assertNotNull(Fx.await("mSaveProfileBtn"));
        // A successful sign-in leaves the message label empty.
        assertEquals("", ((Label) Fx.find("mMessageLb")).getText());
    }
}
