package app.chat.common;

/** What the server tells of an activation code. */
public class CodeQueryData {
    public String code;
    public String apiKey;
    public String apiHost;
    public String url;
    public int used;
    public int total;
    public String expire;

    public String getHost() {
        return apiHost;
    }

    public String getAiKey() {
        return apiKey;
    }
}
