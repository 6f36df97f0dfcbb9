/*
 * Same state and behaviour as MessageViewModel; BaseChatAct creates it for questions and stored
 * user messages.
 */
package app.chat.common;

import androidx.databinding.ObservableBoolean;

/** The user's own message. */
public class UserMessageItem extends MessageViewModel {
    public UserMessageItem(ChatMessage message, ObservableBoolean isMultiSelect, Runnable callback) {
        super(message, isMultiSelect, callback);
    }
}
