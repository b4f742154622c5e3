/*
 * Stand-in for the cloud client library (not in this repo). Its calls run against local files:
 * the update server is the folder named by the "update-source" setting, and the sign-in service
 * keeps its accounts, profiles and connections in a JSON store under the product's user path.
 * The licence server always refuses and billing answers that nothing is bought.
 */
package com.ht.serverservice;

import com.ht.serverservice.apiv2.param.Apiv2Exception;
import com.ht.serverservice.apiv2.param.Apiv2Exception.Type;
import com.ht.serverservice.apiv2.param.accounts.Account;
import com.ht.serverservice.apiv2.param.accounts.Accounts;
import com.ht.serverservice.apiv2.param.filestree.FilesTree;
import com.ht.serverservice.apiv2.param.license.License;
import com.ht.serverservice.apiv2.param.profiles.Disability;
import com.ht.serverservice.apiv2.param.profiles.Picture;
import com.ht.serverservice.apiv2.param.profiles.Profile;
import com.ht.serverservice.apiv2.param.profiles.Profiles;
import com.ht.serverservice.apiv2.tasks.*;
import com.ht.serverservice.apiv2.tasks.messages.*;
import com.ht.serverservice.apiv3.inputfields.LostPasswordField;
import com.ht.serverservice.apiv3.inputfields.SignInField;
import com.ht.serverservice.apiv3.inputfields.SignUpField;
import com.ht.serverservice.apiv4.dtoobjects.ProfessionDTO;
import com.ht.tools.Distribution;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.http.HttpHost;
import org.json.JSONArray;
import org.json.JSONObject;

public class ServerService {
    private static final String EMAIL_PATTERN = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";
    private static final int PASSWORD_MIN_LENGTH = 8;
    private static final long AVATAR_MAX_SIZE = 2 * 1024 * 1024;
    private static ServerSetting mServerSetting;

    public static void setServerSetting(ServerSetting serverSetting) {
        mServerSetting = serverSetting;
    }

    public static boolean isServerAvailable(HttpHost proxy) {
        File folder = getStoreFile().getParentFile();
        return (folder.isDirectory() || folder.mkdirs()) && folder.canWrite();
    }

    // ####################### update server #######################

    public static GetFilesTreeMessage getFilesTree(String applicationName, Consumer<GetFilesTreeMessage> listener) {
        String source = Distribution.getSetting("update-source");
        File folder = source == null ? null : new File(source, applicationName);
        GetFilesTreeMessage message;
        try {
            if (folder == null || !folder.isDirectory())
                throw new Apiv2Exception(Type.DISTRIBUTION_UNEXIST);
            message = new GetFilesTreeMessage(null, FilesTree.createFromRootPath("", folder.getPath(), null).toXml());
        } catch (IOException | Apiv2Exception e) {
            message = new GetFilesTreeMessage(e instanceof Apiv2Exception a ? a.ExceptionType : Type.UNDEFINED, null);
        }
        if (listener != null)
            listener.accept(message);
        return message;
    }

    // ####################### sign-in service #######################

    public static void signIn(String email, String password, boolean remember, TaskMessage.TaskMessageListener listener) {
        List<InputField> errors = new ArrayList<>();
        if (email.isBlank())
            errors.add(new SignInField(SignInField.Type.EMAIL, "validation.required"));
        else if (!email.matches(EMAIL_PATTERN))
            errors.add(new SignInField(SignInField.Type.EMAIL, "validation.email"));
        if (password.isEmpty())
            errors.add(new SignInField(SignInField.Type.PASSWORD, "validation.required"));
        String taskMessage = "";
        synchronized (ServerService.class) {
            JSONObject store = readStore();
            if (errors.isEmpty() && checkAccount(store, email, password, Type.USER_INVALID_PASSWORD) != null)
                taskMessage = "invalid_credentials";
            else if (errors.isEmpty() && remember)
                writeStore(store.put("signedIn", email));
        }
        sendTaskMessage(listener, errors, taskMessage, null);
    }

    public static void signUp(String email, String password, String passwordConfirm, String professionId, String firstName,
            String lastName, Locale language, TaskMessage.TaskMessageListener listener) {
        List<InputField> errors = new ArrayList<>();
        if (firstName.isBlank())
            errors.add(new SignUpField(SignUpField.Type.FIRSTNAME, "validation.required"));
        if (lastName.isBlank())
            errors.add(new SignUpField(SignUpField.Type.LASTNAME, "validation.required"));
        if (email.isBlank())
            errors.add(new SignUpField(SignUpField.Type.EMAIL, "validation.required"));
        else if (!email.matches(EMAIL_PATTERN))
            errors.add(new SignUpField(SignUpField.Type.EMAIL, "validation.email"));
        if (password.length() < PASSWORD_MIN_LENGTH)
            errors.add(new SignUpField(SignUpField.Type.PASSWORD, password.isEmpty() ? "validation.required" : "validation.min.string"));
        if (!password.equals(passwordConfirm))
            errors.add(new SignUpField(SignUpField.Type.PASSWORDCOFIRM, "validation.confirmed"));
        String taskMessage = "";
        synchronized (ServerService.class) {
            JSONObject store = readStore();
            JSONObject accounts = store.getJSONObject("accounts");
            if (errors.isEmpty() && accounts.has(email))
                taskMessage = "already_exists";
            else if (errors.isEmpty()) {
                accounts.put(email, new JSONObject().put("password", password).put("firstName", firstName).put("lastName", lastName)
                        .put("profession", professionId).put("id", accounts.length() + 1).put("profiles", new JSONArray()));
                if (!writeStore(store))
                    taskMessage = "user_save_failed";
            }
        }
        sendTaskMessage(listener, errors, taskMessage, null);
    }

    public static void lostPassword(String email, TaskMessage.TaskMessageListener listener) {
        List<InputField> errors = new ArrayList<>();
        if (email.isBlank())
            errors.add(new LostPasswordField(LostPasswordField.Type.EMAIL, "validation.required"));
        else if (!email.matches(EMAIL_PATTERN))
            errors.add(new LostPasswordField(LostPasswordField.Type.EMAIL, "validation.email"));
        String taskMessage = errors.isEmpty() && !readStore().getJSONObject("accounts").has(email) ? "no_exist" : "";
        sendTaskMessage(listener, errors, taskMessage, null);
    }

    public static void getProfessions(Locale language, TaskMessage.TaskMessageListener listener) {
        List<DTOObject> professions = new ArrayList<>();
        JSONArray data = readData().getJSONArray("professions");
        for (int i = 0; i < data.length(); i++) {
            JSONObject profession = data.getJSONObject(i);
            professions.add(new ProfessionDTO(profession.getInt("id"), profession.getString("en"), profession.getString("fr")));
        }
        sendTaskMessage(listener, new ArrayList<>(), "", professions);
    }

    public static void openConnection(String profileUUID, OpenConnectionTask.OpenConnectionMessageListener listener) {
        OpenConnectionMessage message;
        synchronized (ServerService.class) {
            JSONObject store = readStore();
            if (!store.getJSONObject("profiles").has(profileUUID))
                message = new OpenConnectionMessage(Type.INVALID_PROFILEUUID, null);
            else {
                String connectionUUID = UUID.randomUUID().toString();
                store.getJSONObject("connections").put(connectionUUID, profileUUID);
                message = writeStore(store) ? new OpenConnectionMessage(null, connectionUUID) : new OpenConnectionMessage(Type.UNDEFINED, null);
            }
        }
        send(() -> listener.onOpenConnectionEvent(message));
    }

    public static CloseConnectionMessage closeConnection(String connectionUUID, CloseConnectionTask.CloseConnectionMessageListener listener) {
        CloseConnectionMessage message;
        synchronized (ServerService.class) {
            JSONObject store = readStore();
            if (connectionUUID == null || store.getJSONObject("connections").remove(connectionUUID) == null)
                message = new CloseConnectionMessage(Type.CONNECTION_ALREADY_CLOSED);
            else
                message = new CloseConnectionMessage(writeStore(store) ? null : Type.UNDEFINED);
        }
        if (listener != null)
            send(() -> listener.onCloseConnectionEvent(message));
        return message;
    }

    public static void refreshConnection(String connectionUUID, RefreshConnectionTask.RefreshConnectionMessageListener listener) {
        boolean open = connectionUUID != null && readStore().getJSONObject("connections").has(connectionUUID);
        RefreshConnectionMessage message = new RefreshConnectionMessage(open ? null : Type.CONNECTION_EXPIRED);
        send(() -> listener.onRefreshConnectionEvent(message));
    }

    public static void getProfiles(GetProfilesTask.GetProfilesMessageListener listener) {
        JSONObject store = readStore();
        JSONObject account = store.getJSONObject("accounts").optJSONObject(store.optString("signedIn"));
        GetProfilesMessage message;
        {
            // Nobody signed in on this computer: no profile is linked yet.
            List<Profile> profiles = new ArrayList<>();
            for (Object uuid : account == null ? new JSONArray() : account.getJSONArray("profiles"))
                profiles.add(toProfile(store, (String) uuid));
            List<Disability> disabilities = new ArrayList<>();
            JSONArray data = readData().getJSONArray("disabilities");
            for (int i = 0; i < data.length(); i++) {
                JSONObject disability = data.getJSONObject(i);
                disabilities.add(new Disability(disability.getString("name"), disability.getString("en"), disability.getString("fr")));
            }
            message = new GetProfilesMessage(null, new Profiles(profiles, disabilities));
        }
        send(() -> listener.onGetProfilesEvent(message));
    }

    public static void createProfile(String email, String password, String disabilityName, String displayName, LocalDate birthday,
            CreateProfileTask.Gender gender, boolean locked, File picture, CreateProfileTask.CreateProfileMessageListener listener) {
        Type error;
        synchronized (ServerService.class) {
            JSONObject store = readStore();
            error = checkAccount(store, email, password, Type.USER_INVALID_PASSWORD);
            if (error == null && (displayName == null || displayName.isBlank()))
                error = Type.MISSING_PARAMETERS;
            if (error == null)
                error = checkPicture(picture);
            if (error == null) {
                String uuid = UUID.randomUUID().toString();
                store.getJSONObject("profiles").put(uuid, new JSONObject().put("owner", email).put("pin", String.format("%04d", new Random().nextInt(10000))));
                store.getJSONObject("accounts").getJSONObject(email).getJSONArray("profiles").put(uuid);
                error = saveProfile(store, uuid, disabilityName, displayName, birthday, gender, locked, picture);
            }
        }
        Type result = error;
        send(() -> listener.onCreateProfileEvent(new CreateProfileMessage(result)));
    }

    public static void modifyProfile(String profileUUID, String email, String password, String disabilityName, String displayName,
            LocalDate birthday, ModifyProfileTask.Gender gender, boolean locked, File picture, ModifyProfileTask.ModifyProfileMessageListener listener) {
        Type error;
        String pin = null;
        synchronized (ServerService.class) {
            JSONObject store = readStore();
            error = checkAccount(store, email, password, Type.USER_INVALID_PASSWORD);
            JSONObject profile = store.getJSONObject("profiles").optJSONObject(profileUUID);
            if (error == null && (profile == null || !email.equals(profile.getString("owner"))))
                error = Type.INVALID_IDENTIFIER;
            if (error == null && (displayName == null || displayName.isBlank()))
                error = Type.DISPLAY_NAME_NIP_ERROR;
            if (error == null)
                error = checkPicture(picture);
            if (error == null) {
                pin = profile.getString("pin");
                error = saveProfile(store, profileUUID, disabilityName, displayName, birthday, gender, locked, picture);
            }
        }
        ModifyProfileMessage message = new ModifyProfileMessage(error, pin);
        send(() -> listener.onModifyProfileEvent(message));
    }

    /** Adds the profile with this name and PIN, kept by any account, to the signed-in account. */
    public static void linkProfile(String displayName, String pin, LinkProfileTask.LinkProfileMessageListener listener) {
        Type error = Type.INVALID_PROFILEUUID;
        synchronized (ServerService.class) {
            JSONObject store = readStore();
            JSONObject account = store.getJSONObject("accounts").optJSONObject(store.optString("signedIn"));
            JSONObject profiles = store.getJSONObject("profiles");
            for (String uuid : profiles.keySet()) {
                JSONObject profile = profiles.getJSONObject(uuid);
                if (account != null && profile.optString("displayName").equals(displayName) && profile.getString("pin").equals(pin)) {
                    if (!account.getJSONArray("profiles").toList().contains(uuid))
                        account.getJSONArray("profiles").put(uuid);
                    error = writeStore(store) ? null : Type.UNDEFINED;
                }
            }
        }
        LinkProfileMessage message = new LinkProfileMessage(error);
        send(() -> listener.onLinkProfileEvent(message));
    }

    public static void unlinkProfile(String profileUUID, UnlinkProfileTask.UnlinkProfileMessageListener listener) {
        Type error = Type.INVALID_PROFILEUUID;
        synchronized (ServerService.class) {
            JSONObject store = readStore();
            JSONObject account = store.getJSONObject("accounts").optJSONObject(store.optString("signedIn"));
            int index = account == null ? -1 : account.getJSONArray("profiles").toList().indexOf(profileUUID);
            if (index >= 0) {
                account.getJSONArray("profiles").remove(index);
                error = writeStore(store) ? null : Type.UNDEFINED;
            }
        }
        UnlinkProfileMessage message = new UnlinkProfileMessage(error);
        send(() -> listener.onUnlinkProfileEvent(message));
    }

    public static void getReadyToActivateAccounts(String email, String password,
            GetReadyToActivateAccountsTask.GetReadyToActivateAccountsMessageListener listener) {
        JSONObject store = readStore();
        Type error = checkAccount(store, email, password, Type.USER_INVALID_PASSOWRD);
        Accounts accounts = null;
        if (error == null) {
            JSONObject account = store.getJSONObject("accounts").getJSONObject(email);
            accounts = new Accounts(List.of(new Account(account.getInt("id"), email, account.getString("firstName"), account.getString("lastName"))));
        }
        GetReadyToActivateAccountsMessage message = new GetReadyToActivateAccountsMessage(error, accounts);
        send(() -> listener.onGetReadyToActivateAccountsEvent(message));
    }

    public static void getPictureFromCloud(String pictureUUID, File folder, GetPictureFromCloudTask.GetPictureFromCloudMessageListener listener) {
        GetPictureFromCloudMessage message;
        try {
            File downloaded = new File(folder, pictureUUID + ".download");
            Files.copy(new File(getStoreFile().getParentFile(), pictureUUID).toPath(), downloaded.toPath(), StandardCopyOption.REPLACE_EXISTING);
            message = new GetPictureFromCloudMessage(null, List.of(downloaded));
        } catch (IOException e) {
            message = new GetPictureFromCloudMessage(Type.INVALID_UUID, List.of());
        }
        GetPictureFromCloudMessage result = message;
        send(() -> listener.onGetPictureFromCloudEvent(result));
    }

    // ####################### licence server and billing: always refuse #######################

    /** Answers a licence that was never activated. */
    public static void getLicense(GetLicenseTask.GetLicenseMessageListener listener) {
        GetLicenseMessage message = new GetLicenseMessage(null, new License(null, null, null));
        send(() -> listener.onGetLicenseEvent(message));
    }

    public static void activeLicenseByCredentials(String email, String password, String accountId, ActiveLicenseTask.ActiveLicenseMessageListener listener) {
        Type error = checkAccount(readStore(), email, password, Type.USER_INVALID_PASSOWRD);
        ActiveLicenseMessage message = new ActiveLicenseMessage(error == null ? Type.DISTRIBUTION_UNEXIST : error);
        send(() -> listener.onActiveLicenseEvent(message));
    }

    public static void activeLicenseByActivationCode(String code, String firstName, String lastName, String email,
            ActiveLicenseTask.ActiveLicenseMessageListener listener) {
        ActiveLicenseMessage message = new ActiveLicenseMessage(email == null || !email.matches(EMAIL_PATTERN) ? Type.INVALID_EMAIL : Type.PERMISSION_DENIED);
        send(() -> listener.onActiveLicenseEvent(message));
    }

    /** Nothing is bought here, so there is no link to buy from. */
    public static void getBuyLink(GetBuyLinkTask.GetBuyLinkMessageListener listener) {
        GetBuyLinkMessage message = new GetBuyLinkMessage(Type.PERMISSION_DENIED, null);
        send(() -> listener.onGetBuyLinkEvent(message));
    }

    // ####################### the local store #######################

    private static void send(Runnable answer) {
        new Thread(answer, ServerService.class.getSimpleName()).start();
    }

    private static void sendTaskMessage(TaskMessage.TaskMessageListener listener, List<InputField> errors, String taskMessage, List<DTOObject> results) {
        TaskMessage.Result result = errors.isEmpty() && taskMessage.isEmpty() ? TaskMessage.Result.SUCCESS : TaskMessage.Result.ERROR;
        TaskMessage message = new TaskMessage(result, taskMessage, errors, results == null ? new ArrayList<>() : results);
        send(() -> listener.onEvent(message));
    }

    private static Type checkAccount(JSONObject store, String email, String password, Type wrongPassword) {
        JSONObject account = email == null ? null : store.getJSONObject("accounts").optJSONObject(email);
        if (account == null)
            return Type.USER_UNEXIST;
        return account.getString("password").equals(password) ? null : wrongPassword;
    }

    private static Type checkPicture(File picture) {
        if (picture == null)
            return null;
        if (!picture.getName().toLowerCase(Locale.ENGLISH).matches(".*\\.(png|jpg|jpeg|gif|bmp)"))
            return Type.PICTURE_EXTENSION;
        return picture.length() > AVATAR_MAX_SIZE ? Type.AVATAR_SIZE : null;
    }

    private static Type saveProfile(JSONObject store, String uuid, String disabilityName, String displayName, LocalDate birthday,
            Enum<?> gender, boolean locked, File picture) {
        JSONObject profile = store.getJSONObject("profiles").getJSONObject(uuid).put("displayName", displayName).put("locked", locked)
                .put("disability", disabilityName == null ? JSONObject.NULL : disabilityName)
                .put("birthday", birthday == null ? JSONObject.NULL : birthday.toString())
                .put("gender", gender == null ? JSONObject.NULL : gender.toString());
        try {
            if (picture != null) {
                String pictureUUID = UUID.randomUUID().toString();
                Files.copy(picture.toPath(), new File(getStoreFile().getParentFile(), pictureUUID).toPath());
                profile.put("picture", pictureUUID);
            }
        } catch (IOException e) {
            return Type.FILE_EXTENSION;
        }
        return writeStore(store) ? null : Type.UNDEFINED;
    }

    private static Profile toProfile(JSONObject store, String uuid) {
        JSONObject profile = store.getJSONObject("profiles").getJSONObject(uuid);
        JSONObject owner = store.getJSONObject("accounts").getJSONObject(profile.getString("owner"));
        List<Picture> pictures = new ArrayList<>();
        if (profile.has("picture"))
            pictures.add(new Picture(profile.getString("picture")));
        String birthday = profile.optString("birthday", null);
        return new Profile(uuid, profile.getString("displayName"), profile.getString("pin"), profile.getBoolean("locked"),
                profile.getString("owner"), owner.getString("firstName"), owner.getString("lastName"),
                birthday == null ? null : LocalDate.parse(birthday), profile.optString("gender", null), profile.optString("disability", null), pictures);
    }

    private static File getStoreFile() {
        return new File(Distribution.PRODUCTNAME.getUserPath() + "serverservice/store.json");
    }

    private static synchronized JSONObject readStore() {
        JSONObject store = new JSONObject();
        try {
            store = new JSONObject(Files.readString(getStoreFile().toPath(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            // No store yet: every part starts empty.
        }
        for (String part : new String[] {"accounts", "profiles", "connections"})
            if (!store.has(part))
                store.put(part, new JSONObject());
        return store;
    }

    private static synchronized boolean writeStore(JSONObject store) {
        try {
            getStoreFile().getParentFile().mkdirs();
            Files.writeString(getStoreFile().toPath(), store.toString(2), StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static JSONObject readData() {
        try (InputStream in = ServerService.class.getResourceAsStream("data.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
