package app.chat.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;

import io.reactivex.Observable;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches the release record and tells the listener, on the main thread, whether it is newer than the app.
 * An automatic check keeps quiet when the fetch fails; a manual one answers "no new version" then.
 */
public class UpdateChecker {
    public static final String KEY_CHECK_TIME = "sp_update_check_time";
    public static final long CHECK_INTERVAL = 24 * 3600 * 1000L;

    public String url;
    public boolean manual;
    public SharedPreferences preferences;
    public int versionCode;

    /** At most one automatic check a day: the time of the last successful check is kept in the preferences. */
    public static boolean shouldCheck(SharedPreferences preferences) {
        return System.currentTimeMillis() - preferences.getLong(KEY_CHECK_TIME, 0L) >= CHECK_INTERVAL;
    }

    public static void showResult(Context context, String message) {
        ToastUtils.showMessage(context, message);
    }

    /** Hands the APK to the package installer (through the app's FileProvider from Android N on). */
    public static void install(Context context, String apk) {
        File file = new File(apk);
        Intent intent = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromFile(file);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    public void check(UpdateCheckListener listener) {
        Observable.fromCallable(() -> {
            try (Response response = ApkDownloader.CLIENT.newCall(new Request.Builder().url(url).build()).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
                return new Gson().fromJson(response.body().string(), ReleaseInfo.class);
            }
        }).compose(RxTransformers.<ReleaseInfo>applySchedulers()).subscribe(info -> {
            if (preferences != null) {
                preferences.edit().putLong(KEY_CHECK_TIME, System.currentTimeMillis()).apply();
            }
            listener.onUpdateChecked(info.versionCode > versionCode, info);
        }, e -> {
            if (manual) {
                listener.onUpdateChecked(false, null);
            }
        });
    }

    public static class Builder {
        public final UpdateChecker checker = new UpdateChecker();

        public Builder url(String url) {
            checker.url = url;
            return this;
        }

        public Builder manual(boolean manual) {
            checker.manual = manual;
            return this;
        }

        public Builder preferences(SharedPreferences preferences) {
            checker.preferences = preferences;
            return this;
        }

        public Builder versionCode(int versionCode) {
            checker.versionCode = versionCode;
            return this;
        }

        public UpdateChecker build() {
            return checker;
        }
    }
}
