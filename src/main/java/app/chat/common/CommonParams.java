package app.chat.common;

/** The Authorization that ChatSettingsAct's key lookup sends: the session's token. */
public class CommonParams {
    public static String get() {
        return RequestOptions.getAuthorization();
    }
}
