package app.chat.common;

import android.util.Patterns;

public class ClipboardHelper {
    public static boolean isEmail(String text) {
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }
}
