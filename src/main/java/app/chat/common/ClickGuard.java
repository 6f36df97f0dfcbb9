package app.chat.common;

import android.os.SystemClock;

public class ClickGuard {
    public static final long MIN_INTERVAL = 500;
    public static long lastClickTime;

    /** True when this click comes within MIN_INTERVAL of the last one. */
    public static boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        boolean fast = now - lastClickTime < MIN_INTERVAL;
        lastClickTime = now;
        return fast;
    }
}
