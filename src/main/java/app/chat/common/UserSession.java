package app.chat.common;

import com.google.gson.Gson;

import java.util.UUID;

/** The session of the logged-in user, kept in the preferences as JSON. */
public class UserSession {
    public static final String KEY_SESSION = "sp_user_session";
    public static SessionEditor user;

    public static SessionEditor current() {
        if (user == null) {
            user = new Gson().fromJson(PreferenceUtils.getString(KEY_SESSION, "{}"), SessionEditor.class);
        }
        return user;
    }

    public static void save() {
        PreferenceUtils.putString(KEY_SESSION, new Gson().toJson(current()));
    }

    public static boolean isLoggedIn() {
        return current().hasAccount();
    }

    public static String getAccessToken() {
        return current().accessToken;
    }

    public static void setCheckInfo(String checkInfo) {
        PreferenceUtils.putString("sp_check_info", checkInfo);
    }

    /** Takes the server's profile of the logged-in user into the session and saves it. */
    public static void update(UserInfoResponse response) {
        SessionEditor session = current();
        session.userId = response.data.userId;
        session.email = response.data.email;
        session.nickname = response.data.nickname;
        session.avatar = response.data.avatar;
        save();
    }

    public static boolean isActivated() {
        return current().isActive();
    }

    /** A random id made on first use and kept for this installation. */
    public static String getDeviceId() {
        String id = PreferenceUtils.getString("sp_device_id", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            PreferenceUtils.putString("sp_device_id", id);
        }
        return id;
    }
}
