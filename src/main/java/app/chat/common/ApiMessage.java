package app.chat.common;

/** One message of an OpenAI-style chat request or reply. */
public class ApiMessage {
    public String role;
    public String content;

    public ApiMessage(String role, String content) {
        this.role = role;
        this.content = content;
    }
}
