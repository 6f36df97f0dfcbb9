/*
 * Holds one message of a prompt with its role. The checks match role names exactly, so a null or
 * differently cased role matches none of them.
 */
package app.chat.common;

import java.io.Serializable;

/** One role message of a prompt. */
public class PromptMessage implements Serializable {
    public String role;
    public String desc;

    public boolean isSystem() {
        return "system".equals(role);
    }

    public boolean isAssistant() {
        return "assistant".equals(role);
    }

    public boolean isUser() {
        return "user".equals(role);
    }
}
