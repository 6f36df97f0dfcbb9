/*
 * Provides null-safe string checks used across the app.
 */
package app.chat.common;

import android.util.Patterns;

public class StringUtils {
    public static boolean isEmpty(CharSequence s) {
        // Whitespace counts as empty: "  " gives true, and so does null.
        return s == null || s.toString().trim().length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean equals(String a, String b) {
        // Two nulls are equal; a null and a non-null value are not.
        return a == null ? b == null : a.equals(b);
    }

    public static boolean startsWith(String s, String prefix) {
        return s != null && s.startsWith(prefix);
    }

    public static boolean isValidUrl(String url) {
        // The empty check runs first, so a null never reaches the matcher.
        return isNotEmpty(url) && Patterns.WEB_URL.matcher(url).matches();
    }

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }
}
