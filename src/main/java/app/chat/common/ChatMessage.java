package app.chat.common;

/** A chat message as the history keeps it. reqType: 1 question, 2 answer, 3 notice, 4 image answer, 5 picture question. */
public class ChatMessage {
    public long id;
    public String msg;
    public long msgTime;
    public long userId;
    public String nickname;
    public String avatar;
    public int reqType;
    public boolean showTime;
    public String imgUrl;
    public long promptId;
    public long refMsgId;
    public String error;

    public boolean isUser() {
        return reqType == 1 || reqType == 5;
    }

    public boolean isAssistant() {
        return reqType == 2 || reqType == 4;
    }

    public boolean isNotice() {
        return reqType == 3;
    }
}
