/*
 * Reads and writes the app's default shared preferences under string keys. Each call fetches the
 * preferences again, and the getters return the given default when a key is missing. Every writer
 * commits with apply, so reads see the change at once while the disk write happens in the
 * background.
 */
package app.chat.common;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixbevan.star.wars.AA;

public class PreferenceUtils {

    public static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(AA.getInstance());
    }

    /**
     * Reading a key stored under another type, such as getString on a long, throws
     * ClassCastException instead of returning the default.
     */
    public static String getString(String key, String defValue) {
        return preferences().getString(key, defValue);
    }

    public static long getLong(String key, long defValue) {
        return preferences().getLong(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return preferences().getBoolean(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return preferences().getInt(key, defValue);
    }

    public static void putString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public static void putLong(String key, long value) {
        preferences().edit().putLong(key, value).apply();
    }

    public static void putBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    public static void remove(String key) {
        preferences().edit().remove(key).apply();
    }
}
