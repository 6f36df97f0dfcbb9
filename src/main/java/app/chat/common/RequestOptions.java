package app.chat.common;

import com.ixbevan.star.chat.token.R;
import com.ixbevan.star.wars.AA;

/** Where the app's server is and what every request to it carries. */
public class RequestOptions {
    public static final String KEY_SERVER_URL = "sp_server_url";

    /** The server's base URL: a preference, its default in res/values. */
    public static String getBaseUrl() {
        String url = PreferenceUtils.getString(KEY_SERVER_URL, AA.getInstance().getString(R.string.server_url));
        return url.endsWith("/") ? url : url + "/";
    }

    /** The chat completions endpoint of the given API base URL, or of the server when it is empty. */
    public static String completionsUrl(String apiUrl) {
        String base = StringUtils.isEmpty(apiUrl) ? getBaseUrl() : apiUrl.endsWith("/") ? apiUrl : apiUrl + "/";
        return base + "v1/chat/completions";
    }

    public static String getAuthorization() {
        return "Bearer " + UserSession.getAccessToken();
    }

    public static String getClientId() {
        return AA.getInstance().getString(R.string.client_id);
    }

    public static String getClientSecret() {
        return AA.getInstance().getString(R.string.client_secret);
    }
}
