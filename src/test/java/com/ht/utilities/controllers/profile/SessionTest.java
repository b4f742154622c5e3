package com.ht.utilities.controllers.profile;

import com.ht.Fx;
import com.ht.tools.Distribution;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SessionTest {

    /** The sessions file brings the last profile back after a restart; asking for the dialog again signs it out. */
    @Test
    void lastProfileOpensAgainAfterRestartUntilSignedOut() throws Exception {
        ProfileDialog.account("fay@example.org", "Fox", false);
        ProfileDialog.open();
        Fx.click(ProfileDialog.profile("Fox").getContent());
        String fox = ProfileDialog.active().getUUID();

        // At exit the program's shutdown hook records the connection as closed in the sessions file.
        String path = Distribution.PRODUCTNAME.getPublicPath();
        SessionsXml sessions = SessionsXml.readFromFile(path);
        sessions.getLastSession().addNewConnection(sessions.getLastSession().getActiveConnectionUUID(), Connection.State.CLOSED);
        sessions.saveToFile(path, true, true, true);
        Fx.call(() -> {
            ProfileManager.load(profile -> {});
            return ProfileManager.querySelectProfileShowForm(null);
        });
        assertEquals(fox, ProfileDialog.active().getUUID());

        // The dialog's fade to the selected profile ends before it is asked for again, as it would before a user's next click.
        Thread.sleep(1000);
        Fx.call(() -> ProfileManager.querySelectProfileShowForm(null));
        assertNotNull(Fx.await("mCreateProfileBtn"));
        assertNull(ProfileManager.getActiveProfile());
        assertEquals(Session.State.CLOSE, SessionsXml.readFromFile(path).getLastSession().getState());

        // Saving without the everyone flags leaves the owner reading and writing the file.
        assertTrue(SessionsXml.readFromFile(path).saveToFile(path, false, false, false));
        assertEquals(PosixFilePermissions.fromString("rw-------"), Files.getPosixFilePermissions(Path.of(path, ".sessions")));
    }
}
