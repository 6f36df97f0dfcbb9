/*
 * Forwards copy to ClipboardHelper unchanged, including its false result when no clipboard exists.
 */
package app.chat.common;

import android.content.Context;

/** ChatSettingsAct's name for ClipboardHelper. */
public class ClipboardUtil {
    public static boolean copy(Context context, String text) {
        return ClipboardHelper.copy(context, text);
    }
}
