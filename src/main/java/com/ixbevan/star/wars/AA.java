package com.ixbevan.star.wars;

import android.app.Application;
import android.os.Build;

import com.ixbevan.star.chat.token.R;

import app.chat.common.PreferenceUtils;
import app.chat.common.UserSession;

/**
 * The application: holds the activation state, the active code and the auth code taken from the
 * code's chat url. Every value is kept in the preferences.
 */
public class AA extends Application {
    public static AA instance;

    public static AA getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static void setActivated(boolean activated) {
        PreferenceUtils.putBoolean("sp_activated", activated);
    }

    public boolean isActivated() {
        return PreferenceUtils.getBoolean("sp_activated", false);
    }

    /** The active code is also the id of its API key, which chat settings looks up. */
    public void setActiveCode(String code) {
        PreferenceUtils.putString("sp_key_id", code);
    }

    /** An accepted code: kept, and chat is unlocked. */
    public void onActivated(String code) {
        setActiveCode(code);
        setActivated(true);
    }

    public String getActiveCode() {
        return PreferenceUtils.getString("sp_key_id", "");
    }

    public void setKeyId(String id) {
        setActiveCode(id);
    }

    public void setAuthCode(String code) {
        PreferenceUtils.putString("sp_auth_code", code);
    }

    public String getAuthCode() {
        return PreferenceUtils.getString("sp_auth_code", "");
    }

    /** Whether the logged-in account differs from the one the screens were last set up for; remembers the current one. */
    public static boolean isLoginChanged() {
        String user = UserSession.isLoggedIn() ? String.valueOf(UserSession.current().getUserId()) : "";
        boolean changed = !user.equals(PreferenceUtils.getString("sp_login_user", ""));
        PreferenceUtils.putString("sp_login_user", user);
        return changed;
    }

    /** 0 light, 1 dark. */
    public static int getThemeMode() {
        return PreferenceUtils.getInt("app_theme_mode", 0);
    }

    /** The line that ends a shared chat. */
    public static String getShareInfo() {
        return instance.getString(R.string.chat_share_from, instance.getString(R.string.app_name));
    }

    /** The key that signs activation codes; none is built in. */
    public static String getVerifyKey() {
        return PreferenceUtils.getString("sp_verify_key", "");
    }

    /** The device's maker, model and Android version, sent with an activation. */
    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }
}
