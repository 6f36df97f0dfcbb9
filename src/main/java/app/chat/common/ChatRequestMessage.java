/*
 * Gson writes this message through its own serialize method, which the JsonAdapter annotation
 * selects. The result is a content array holding a text part and, when an image is set, an
 * image_url part. An image value starting with "http" is sent as is. Any other value is read as a
 * local file path and inlined as a base64 data URL, with its MIME type taken from the file's
 * leading bytes.
 */
package app.chat.common;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.JsonAdapter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/**
 * A user message of a vision request, sent as OpenAI content parts: the text and the picture (a local
 * picture as a data URL).
 */
@JsonAdapter(ChatRequestMessage.class)
public class ChatRequestMessage extends ApiMessage implements JsonSerializer<ChatRequestMessage> {
    public String imageUrl;

    /**
     * Role starts as "user"; content and imageUrl are filled in afterwards through the setters.
     */
    public ChatRequestMessage() {
        super("user", null);
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    public JsonElement serialize(ChatRequestMessage m, Type type, JsonSerializationContext context) {
        JsonArray parts = new JsonArray();
        JsonObject text = new JsonObject();
        text.addProperty("type", "text");
        text.addProperty("text", m.content);
        parts.add(text);
        // Without an image only the text part is sent, still inside an array.
        if (StringUtils.isNotEmpty(m.imageUrl)) {
            JsonObject url = new JsonObject();
            // Any other value, such as "/sdcard/a.jpg", is read from disk, and a read failure
            // surfaces as JsonIOException during serialization.
            url.addProperty("url", m.imageUrl.startsWith("http") ? m.imageUrl : dataUrl(m.imageUrl));
            JsonObject image = new JsonObject();
            image.addProperty("type", "image_url");
            image.add("image_url", url);
            parts.add(image);
        }
        JsonObject o = new JsonObject();
        o.addProperty("role", m.role);
        o.add("content", parts);
        return o;
    }

    public static String dataUrl(String path) {
        try {
            // Reads the whole file into memory, and the base64 text is about a third larger than
            // the file.
            byte[] bytes = Files.readAllBytes(new File(path).toPath());
            return "data:" + imageType(bytes) + ";base64," + Base64.getEncoder().encodeToString(bytes);
        } catch (IOException e) {
            throw new JsonIOException(e);
        }
    }

    /** The type from the picture's first bytes: a compressed picture is JPEG under its old name. */
    public static String imageType(byte[] b) {
        // ISO-8859-1 maps each byte to one char, so signatures compare as text. At most 12 bytes
        // are taken, which covers the "WEBP" check at offset 8.
        String head = new String(b, 0, Math.min(b.length, 12), StandardCharsets.ISO_8859_1);
        // Anything unmatched, including an empty or short file, is labelled image/jpeg.
        return head.startsWith("\u0089PNG") ? "image/png" : head.startsWith("GIF8") ? "image/gif"
                : head.startsWith("RIFF") && head.startsWith("WEBP", 8) ? "image/webp" : "image/jpeg";
    }
}
