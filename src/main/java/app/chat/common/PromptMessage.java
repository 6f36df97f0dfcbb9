package app.chat.common;

import java.io.Serializable;

/** One role message of a prompt. */
public class PromptMessage implements Serializable {
    public String role;
    public String desc;
}
