/*
 * Runs under RobolectricTestRunner with native graphics, so drawing the decor view into a Bitmap
 * produces real pixels. The class-level qualifiers fix the display at 411x731 dp at xhdpi, which
 * is 2 px per dp, or 822x1462 px. The server url and the output folder come from the system
 * properties server.url and screenshot.dir, each with a default.
 */
package com.ixbevan.star.chat.token.launch;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;

import app.chat.common.PreferenceUtils;
import app.chat.common.RequestOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: points the server setting at the stand-in (system property server.url), starts the app's launcher activity the way the launcher would (MAIN/LAUNCHER intent from the
 * manifest), lets it draw, prints the visible texts of its view tree and saves a PNG of the window.
 * Run by Launcher (exec-maven-plugin), not by surefire (its name matches no surefire pattern).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // This is stored before the activity starts so the app's first requests already use it;
        // the default applies when the property is unset.
        PreferenceUtils.putString(RequestOptions.KEY_SERVER_URL, System.getProperty("server.url", "http://localhost:8090/"));
        // setPackage limits the query to this app's own activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) {
            throw new AssertionError("no launcher activity in the manifest");
        }
        // When several activities match, the first is used.
        String activityClass = found.get(0).activityInfo.name;
        System.out.println("Launching " + activityClass);
        // The cast is unchecked, so the launcher activity must extend AppCompatActivity or the
        // assignment from buildActivity(...).get() throws ClassCastException.
        @SuppressWarnings("unchecked")
        Class<? extends AppCompatActivity> cls = (Class<? extends AppCompatActivity>) Class.forName(activityClass);
        main.setClassName(RuntimeEnvironment.getApplication(), activityClass);
        // setup() drives the activity through create, start, postCreate, resume and visible before
        // it is read.
        AppCompatActivity activity = Robolectric.buildActivity(cls, main).setup().get();
        // Advances the paused main looper by 500 ms, running work the activity posted or delayed
        // within that time before the window is inspected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        View decor = activity.getWindow().getDecorView();
        System.out.println("Window " + decor.getWidth() + "x" + decor.getHeight() + ", visible texts:");
        dump(decor, 1);

        String dir = System.getProperty("screenshot.dir", "target/screenshots");
        new File(dir).mkdirs();
        File png = new File(dir, activity.getClass().getSimpleName() + ".png");
        // Bitmap.createBitmap throws IllegalArgumentException if the decor has not been laid out
        // and its width or height is 0.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect; a file with the same
            // name from an earlier run is overwritten.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth first, printing each visible TextView, EditText and Button included,
     * indented two spaces per level.
     */
    private static void dump(View v, int depth) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so views hidden
        // by their parent are never printed.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = t.getText().toString();
            if (text.isEmpty() && t.getHint() != null) {
                text = "(hint) " + t.getHint();
            }
            // getResourceEntryName throws Resources.NotFoundException for ids that are not
            // resources, such as ones from View.generateViewId.
            String id = v.getId() == View.NO_ID ? "" : "#" + v.getResources().getResourceEntryName(v.getId()) + " ";
            System.out.println("  ".repeat(depth) + v.getClass().getSimpleName() + " " + id + "\"" + text + "\"");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), depth + 1);
            }
        }
    }
}
