package app.chat.common;

public class ChatConstants {
    /** A message shows its time when it comes this long (ms) after the previous one. */
    public static final long TIME_DISPLAY_INTERVAL = 5 * 60 * 1000;
    public static final int STATE_QUERYING = 1;
    public static final int STATE_SUCCESS = 2;
    public static final int STATE_FAILED = 3;
}
