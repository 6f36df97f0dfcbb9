package core.common;

/** How this build gets the code's chat url: from the relay (chat) or from the code query (auth). */
public class DeviceType {
    public static final int MODE_CHAT = 1;
    public static final int MODE_AUTH = 2;
    public static int mode = MODE_AUTH;

    public static boolean isChatMode() {
        return mode == MODE_CHAT;
    }

    public static boolean isAuthMode() {
        return mode == MODE_AUTH;
    }
}
