package app.chat.common;

public class ChatRequest {
}
