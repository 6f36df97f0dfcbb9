package app.chat.common;

public class AppLinks {
    /** The download page on the app's server. */
    public static String downloadPage() {
        return RequestOptions.getBaseUrl() + "download";
    }
}
