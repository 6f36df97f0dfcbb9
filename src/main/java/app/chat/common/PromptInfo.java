/*
 * Holds a prompt that is serialized with its model and sampling settings. The helpers give
 * defaults and simple checks on those fields.
 */
package app.chat.common;

import java.io.Serializable;
import java.util.List;

/** A prompt (chat preset): a system text or role messages, with its model and parameters. */
public class PromptInfo implements Serializable {
    public long id;
    public String title;
    public String desc;
    public String role;
    public String model;
    public List<PromptMessage> messages;
    public float temperature;
    public float presence_penalty;
    public float frequency_penalty;
    public boolean isConversation;
    public String msgPrefix;
    public String msgSuffix;
    public int max_token;

    public String getModel() {
        // A null, empty or blank model falls back to gpt-3.5-turbo.
        return StringUtils.isNotEmpty(model) ? model : "gpt-3.5-turbo";
    }

    public boolean isMultiRole() {
        // The comparison is exact and case-sensitive, and a null role gives false.
        return "multi_role".equals(role);
    }

    /**
     * False when messages is null or empty.
     */
    public boolean hasMessages() {
        return messages != null && !messages.isEmpty();
    }
}
