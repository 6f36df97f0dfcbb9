/*
 * Gson serializes these fields by name as the request JSON. max_tokens is boxed, so leaving it
 * null omits it.
 */
package app.chat.common;

import java.util.ArrayList;
import java.util.List;

/** An OpenAI-style chat completions request. */
public class ChatRequest {
    public String model;
    public float temperature;
    public float presence_penalty;
    public float frequency_penalty;
    public boolean stream;
    public Integer max_tokens;
    public List<ApiMessage> messages = new ArrayList<>();
}
