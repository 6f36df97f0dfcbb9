package app.chat.common;

/** The server's release record: the newest version of the app and where its APK is. */
public class ReleaseInfo {
    public int versionCode;
    public String versionName;
    public String changelog;
    public String downloadUrl;
}
