/*
 * Wraps a stored ChatMessage with an observable checked flag, which the chat list shows in its
 * check box during multi-select.
 */
package app.chat.common;

import androidx.databinding.ObservableBoolean;

/** An item of the chat list. */
public class ChatItemModel {
    public ChatMessage message;
    public final ObservableBoolean checked = new ObservableBoolean();

    public ChatItemModel(ChatMessage message) {
        this.message = message;
    }

    public long getMsgTime() {
        return message.msgTime;
    }
}
