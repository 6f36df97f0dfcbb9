package app.chat.common;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/** Gson to and from JSON; text that is not JSON of the type reads as null. */
public class JsonUtils {
    public static final Gson GSON = new Gson();

    public static String toJson(Object o) {
        return GSON.toJson(o);
    }

    public static <T> T fromJson(String json, Class<T> cls) {
        return fromJsonType(json, cls);
    }

    public static <T> T fromJsonType(String json, Type type) {
        try {
            return GSON.fromJson(json, type);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
