/*
 * Starts screens and system intents for the rest of the app: explicit activity starts with
 * optional extras or a request code, and implicit intents to browse, share text and write mail.
 * Each helper builds its intent and starts it right away from the given context, and nothing is
 * kept between calls.
 */
package app.chat.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.ixbevan.star.chat.token.R;

public class WebLauncher {
    public static void start(Context context, Class<?> cls) {
        start(context, cls, null);
    }

    public static void start(Context context, Class<?> cls, Bundle extras) {
        Intent intent = new Intent(context, cls);
        // Extras are copied only when given; the two-argument start passes null.
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.startActivity(intent);
    }

    public static void startForResult(Activity activity, Class<?> cls, int requestCode) {
        activity.startActivityForResult(new Intent(activity, cls), requestCode);
    }

    public static void startForResult(Fragment fragment, Class<?> cls, int requestCode) {
        // The result goes back to the fragment's onActivityResult, not to its activity's.
        fragment.startActivityForResult(new Intent(fragment.getContext(), cls), requestCode);
    }

    /** Shares the app's download page as text. */
    public static void shareApp(Activity activity) {
        // The share text gets the app name and the download page filled into my_share_text.
        shareText(activity, activity.getString(R.string.my_share_app),
                activity.getString(R.string.my_share_text, activity.getString(R.string.app_name), AppLinks.downloadPage()));
    }

    /** Writes a feedback e-mail. */
    public static void openFeedback(Activity activity) {
        // SENDTO with a mailto URI offers only apps that handle mail; the subject comes from a
        // string resource.
        activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@example.com"))
                .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.my_app_feedback)));
    }

    /** Opens the page in the browser. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The flag is needed when the context is not an activity, such as the application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Offers the text to the apps that share text. */
    public static void shareText(Context context, String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        // The chooser asks every time and shows the given title.
        context.startActivity(Intent.createChooser(intent, title));
    }
}
