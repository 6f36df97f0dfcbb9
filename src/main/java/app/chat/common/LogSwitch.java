package app.chat.common;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/** The log output switch of the personal page, kept in the preferences: while it is on, ApiClient logs each request. */
public class LogSwitch {
    public static final String KEY_LOG = "sp_log_enabled";

    public static boolean isEnabled() {
        return PreferenceUtils.getBoolean(KEY_LOG, false);
    }

    /** Turns the switch over; returns the new state. */
    public static boolean toggle() {
        PreferenceUtils.putBoolean(KEY_LOG, !isEnabled());
        return isEnabled();
    }

    public static Response log(Interceptor.Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        if (isEnabled()) {
            Log.d("ApiClient", chain.request().method() + " " + chain.request().url() + " -> " + response.code());
        }
        return response;
    }
}
