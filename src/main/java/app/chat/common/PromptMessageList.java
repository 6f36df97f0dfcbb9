package app.chat.common;

import java.util.List;

/** One prompt of a prompt bundle. */
public class PromptMessageList {
    public String title;
    public String desc;
    public String msgPrefix;
    public String msgSuffix;
    public List<ExportedMessage> messages;
}
