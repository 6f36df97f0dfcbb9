package app.chat.common;

/** An OpenAI-style image generation request. */
public class ImageRequest {
    public String prompt;
    public int n = 1;
    public String size = "512x512";
}
