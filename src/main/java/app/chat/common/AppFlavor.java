package app.chat.common;

/** The build flavor: this app is the hosted one (chat through the account server with an activation code). */
public class AppFlavor {
    public static final String FLAVOR = "hosted";

    public static boolean isHosted() {
        return "hosted".equals(FLAVOR);
    }

    public static boolean isGateway() {
        return "gateway".equals(FLAVOR);
    }
}
