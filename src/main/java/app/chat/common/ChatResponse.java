package app.chat.common;

import java.util.List;

/** An OpenAI-style chat completions reply, or one streamed chunk of it (delta instead of message). */
public class ChatResponse {
    public List<Choice> choices;
    public Error error;

    public static class Choice {
        public ApiMessage message;
        public ApiMessage delta;
    }

    public static class Error {
        public String type;
        public String code;
        public String message;

        @Override
        public String toString() {
            return message;
        }
    }
}
