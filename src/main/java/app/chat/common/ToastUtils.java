/*
 * Shows short toasts, from a string or a resource id, optionally at a named position.
 */
package app.chat.common;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtils {
    public static void show(Context context, int resId) {
        // resId must be a string resource of the context.
        showMessage(context, context.getString(resId));
    }

    public static void showMessage(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /** Shows the text at the named gravity ("CENTER", "TOP" or "BOTTOM"). */
    public static void showTextAt(Context context, String text, String gravity) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        // The names are matched exactly and case-sensitively; any other value, "BOTTOM" included,
        // keeps the toast's default position.
        if ("CENTER".equals(gravity)) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        } else if ("TOP".equals(gravity)) {
            // Horizontal centering keeps the toast in the middle of the top edge.
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
        toast.show();
    }

    public static void showAt(Context context, int resId, String gravity) {
        showTextAt(context, context.getString(resId), gravity);
    }
}
