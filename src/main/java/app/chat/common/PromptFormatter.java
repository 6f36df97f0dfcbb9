package app.chat.common;

import java.util.List;

/** A prompt's role messages as text, one "role: text" line each. */
public class PromptFormatter {
    public static String format(List<? extends PromptMessage> messages) {
        StringBuilder sb = new StringBuilder();
        if (messages != null) {
            for (PromptMessage m : messages) {
                sb.append(sb.length() > 0 ? "\n" : "").append(m.role).append(": ").append(m instanceof ExportedMessage ? ((ExportedMessage) m).content : m.desc);
            }
        }
        return sb.toString();
    }
}
