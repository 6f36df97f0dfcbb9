package app.chat.common;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageFileUtil {
    /** Saves the bitmap as a JPEG of the given name in the app's files; false when it cannot be written. */
    public static boolean saveBitmap(Context context, Bitmap bitmap, String name) {
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), name))) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return false;
        }
    }
}
