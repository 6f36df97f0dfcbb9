package app.chat.common;

public class ChatResponse {
}
