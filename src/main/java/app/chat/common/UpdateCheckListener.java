package app.chat.common;

public interface UpdateCheckListener {
    /**
     * Called after a release check; info holds the server's release record.
     */
    void onUpdateChecked(boolean hasNew, ReleaseInfo info);
}
