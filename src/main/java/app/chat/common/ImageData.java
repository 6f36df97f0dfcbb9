package app.chat.common;

/** One generated image of an ImageResponse. */
public class ImageData {
    public String url;
}
