package app.chat.common;

/** A role message as a prompt bundle carries it (OpenAI style: role and content). */
public class ExportedMessage extends PromptMessage {
    public String content;
}
