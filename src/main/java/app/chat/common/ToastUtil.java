/*
 * Adds the showText name as a forwarder to showMessage.
 */
package app.chat.common;

import android.content.Context;

/** ChatSettingsAct's name for ToastUtils. */
public class ToastUtil extends ToastUtils {
    public static void showText(Context context, String text) {
        // Shows a short toast, the same as showMessage.
        showMessage(context, text);
    }
}
