package app.chat.common;

/** Where the release record is: on the app's server. */
public class ReleaseSource {
    public static String apiUrl() {
        return RequestOptions.getBaseUrl() + "api/v1/app/release";
    }
}
