package app.chat.common;

import android.os.Build;
import android.os.Environment;

public class StorageUtil {
    /** Whether the app still sees shared storage by paths (before Android 10, or legacy storage). */
    public static boolean isLegacyStorage() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Environment.isExternalStorageLegacy();
    }
}
