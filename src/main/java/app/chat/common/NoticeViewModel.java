package app.chat.common;

/** A notice line of the chat list. */
public class NoticeViewModel extends ChatItemModel {
    public NoticeViewModel(ChatMessage message) {
        super(message);
    }
}
