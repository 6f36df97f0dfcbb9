package app.chat.common;

import java.util.List;

public class PromptMessageList {
    public List<PromptMessage> messages;
}
