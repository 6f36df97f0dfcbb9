package app.chat.common;

import java.util.List;

/** The reply to an ImageRequest: the generated images, or the API error. */
public class ImageResponse {
    public long created;
    public List<ImageData> data;
    public ChatResponse.Error error;
}
