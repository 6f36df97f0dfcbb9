package app.chat.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class WebLauncher {
    public static void start(Context context, Class<?> cls) {
        context.startActivity(new Intent(context, cls));
    }

    /** Opens the page in the browser. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
