/*
 * Streams an HTTP response body into dir/name, creating the parent folders first. Progress is
 * reported after every buffer read as a pair of bytes written so far and the total. The work runs
 * inside an Observable that RxTransformers schedules. A non-2xx status or any I/O error ends in
 * onDownloadFailed instead of onDownloadComplete.
 */
package app.chat.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import io.reactivex.Observable;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Downloads a file on the io scheduler; progress, completion and failure reach the listener on the main thread. */
public class ApkDownloader {
    public static final OkHttpClient CLIENT = new OkHttpClient();

    public static void download(String url, String dir, String name, DownloadListener listener) {
        File file = new File(dir, name);
        Observable.<int[]>create(emitter -> {
            try (Response response = CLIENT.newCall(new Request.Builder().url(url).build()).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
                // contentLength is -1 when the server sends no length, so the listener can receive
                // a total of -1.
                int total = (int) response.body().contentLength();
                file.getParentFile().mkdirs();
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int current = 0;
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        current += n;
                        // Each chunk emits a new array, so a pair already handed on is not changed
                        // by later reads.
                        emitter.onNext(new int[]{current, total});
                    }
                }
            }
            // Reached only after both streams close. An exception thrown above goes to the
            // Observable's error path instead of completing.
            emitter.onComplete();
        }).compose(RxTransformers.<int[]>applySchedulers()).subscribe(p -> listener.onDownloadProgress(p[0], p[1]),
                e -> listener.onDownloadFailed(e instanceof Exception ? (Exception) e : new Exception(e)),
                () -> listener.onDownloadComplete(file.getPath()));
    }
}
