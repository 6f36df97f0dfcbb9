/*
 * Wraps the system clipboard and a plain-text e-mail check. copy and paste each look up the
 * clipboard service again on every call, so no state is kept between them. Both turn a missing
 * service into a quiet result, false or null, rather than an exception.
 */
package app.chat.common;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Patterns;

public class ClipboardHelper {
    /**
     * Null gives false; otherwise the whole text must match Android's e-mail pattern, so text with
     * a trailing space fails.
     */
    public static boolean isEmail(String text) {
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    /** Puts the text on the clipboard; false when there is no clipboard. */
    public static boolean copy(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return false;
        }
        // The clip carries one plain-text item labelled "text", and paste reads that back as item
        // 0.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        return true;
    }

    /** The clipboard's text, or null when it holds none. */
    public static String paste(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard != null ? clipboard.getPrimaryClip() : null;
        // Only the first item is read; coerceToText also yields text for items that hold a URI or
        // intent instead of text.
        return clip != null && clip.getItemCount() > 0 ? String.valueOf(clip.getItemAt(0).coerceToText(context)) : null;
    }
}
