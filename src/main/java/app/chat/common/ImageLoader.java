package app.chat.common;

import android.widget.ImageView;

/** Loads the chat avatar file into a view (the default avatar when there is none). */
public class ImageLoader {
    public static void loadFile(ImageView imageView, String path) {
        ChatBindingAdapters.bindMyAvatar(imageView, path);
    }
}
