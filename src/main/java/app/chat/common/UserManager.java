/*
 * Static pass-throughs to UserSession, each calling its counterpart, so the session is loaded from
 * the preferences on first use and updateUser also saves it.
 */
package app.chat.common;

/** ChatSettingsAct's name for UserSession. */
public class UserManager {
    public static SessionEditor getUser() {
        return UserSession.current();
    }

    public static boolean isLoggedIn() {
        return UserSession.isLoggedIn();
    }

    public static void updateUser(UserInfoResponse response) {
        UserSession.update(response);
    }

    public static void saveUser() {
        UserSession.save();
    }

    public static boolean isUserActive() {
        return UserSession.isActivated();
    }
}
