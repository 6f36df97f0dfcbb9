package app.chat.common;

/** What the server tells of an activation code. */
public class CodeQueryData {
    public String code;
    public String apiKey;
    public String apiHost;
    public String url;
    public long used;
    public long total;
    public String expire;
}
