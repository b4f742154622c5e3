package com.ht.utilities.controllers.profile;

import com.ht.Fx;
import com.ht.serverservice.ServerMessage;
import com.ht.serverservice.ServerService;
import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.apiv2.param.profiles.Profile;
import com.ht.serverservice.apiv2.tasks.CreateProfileTask;
import com.ht.serverservice.apiv2.tasks.messages.CreateProfileMessage;
import com.ht.tools.Distribution;
import com.ht.utilities.controllers.ProfileListViewElement;
import com.ht.utilities.controllers.message.MessageManager;

import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;
import java.util.Locale;

import javafx.scene.Node;
import javafx.scene.control.ToggleButton;

/** Test helper: opens the select-profile dialog as the library's host does, under a new user home. */
final class ProfileDialog {
    static final String PASSWORD = "secret-word";

    static {
        try {
            System.setProperty("user.home", Files.createTempDirectory("home").toString());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        Distribution.ApplicationName.UPDATER.toString();
        new java.io.File(Distribution.PRODUCTNAME.getPublicPath(), ".sessions").delete();
    }

    static void open() throws Exception {
        Fx.call(() -> {
            MessageManager.load();
            ProfileManager.load(profile -> {});
            return ProfileManager.querySelectProfileShowForm(null);
        });
    }

    /** Signs an account up and in with the stand-in, with one profile that has a birthday, before the dialog lists them. */
    static void account(String email, String profileName, boolean locked) {
        TaskMessage.TaskMessageListener ignored = new TaskMessage.TaskMessageListener() {
            public void onEvent(TaskMessage message) {}
            public void onServerServiceEvent(ServerMessage message) {}
        };
        ServerService.signUp(email, PASSWORD, PASSWORD, "1", "Al", "Fox", Locale.ENGLISH, ignored);
        ServerService.signIn(email, PASSWORD, true, ignored);
        ServerService.createProfile(email, PASSWORD, null, profileName, LocalDate.of(2015, 3, 14), null, locked, null, new CreateProfileTask.CreateProfileMessageListener() {
            public void onCreateProfileEvent(CreateProfileMessage message) {}
            public void onServerServiceEvent(ServerMessage message) {}
        });
    }

    /** The list's element of the profile with this name, waiting up to ten seconds for it. */
    static ProfileListViewElement profile(String name) throws Exception {
        List<Node> found = List.of();
        for (int i = 0; i < 100 && found.isEmpty(); i++, Thread.sleep(100))
            found = Fx.findAll(node -> node instanceof ProfileListViewElement element && element.getProfile() != null
                    && element.getProfile().getDisplayName().equals(name));
        return found.isEmpty() ? null : (ProfileListViewElement) found.get(0);
    }

    /** Switches the list into edit mode with its toggle. */
    static void editMode() throws Exception {
        ToggleButton edit = (ToggleButton) Fx.find("mEditProfileTBtn");
        Fx.call(() -> {
            edit.fire();
            return null;
        });
    }

    /** The active profile, waiting up to ten seconds for one. */
    static Profile active() throws Exception {
        for (int i = 0; i < 100 && ProfileManager.getActiveProfile() == null; i++)
            Thread.sleep(100);
        return ProfileManager.getActiveProfile();
    }
}
