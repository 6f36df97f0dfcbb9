/*
 * Converts one prompt into the JSON shape of a bundle, a list of exported prompts. The text
 * produced can be shared and later read back as a bundle.
 */
package app.chat.common;

import java.util.ArrayList;
import java.util.List;

/** Prompts as JSON text to copy, share and paste. */
public class PromptBundle {
    public List<PromptMessageList> prompts;

    /**
     * False both when the list is missing and when it is empty.
     */
    public boolean hasPrompts() {
        return prompts != null && !prompts.isEmpty();
    }

    /**
     * Wraps the single prompt in a one-item list, so a shared prompt has the same JSON shape as a
     * bundle of many.
     */
    public static String toShareText(PromptInfo prompt) {
        PromptMessageList p = new PromptMessageList();
        p.title = prompt.title;
        p.desc = prompt.desc;
        p.msgPrefix = prompt.msgPrefix;
        p.msgSuffix = prompt.msgSuffix;
        p.messages = new ArrayList<>();
        // prompt.messages must not be null, because the loop iterates it directly; each message's
        // desc becomes its exported content.
        for (PromptMessage m : prompt.messages) {
            ExportedMessage e = new ExportedMessage();
            e.role = m.role;
            e.content = m.desc;
            p.messages.add(e);
        }
        PromptBundle bundle = new PromptBundle();
        bundle.prompts = new ArrayList<>();
        bundle.prompts.add(p);
        return JsonUtils.toJson(bundle);
    }
}
