package app.chat.common;

/** ApkDownloader's callbacks, on the main thread. */
public interface DownloadListener {
    void onDownloadProgress(int current, int total);

    void onDownloadFailed(Exception e);

    void onDownloadComplete(String apk);
}
