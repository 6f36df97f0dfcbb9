package app.chat.common;

import android.content.Context;
import android.net.Uri;

import java.util.List;

import top.zibin.luban.Luban;

/** Compresses picked pictures with Luban (io.github.lucksiege:compress); pictures up to maxSize KB stay as they are. */
public class ImageCompressor {
    public final Luban.Builder luban;

    /** Into the app's external files: PictureSelector keeps only a compressed file under Android/data/. */
    public ImageCompressor(Context context) {
        luban = Luban.with(context).setTargetDir(context.getExternalFilesDir("compress").getPath());
    }

    public static ImageCompressor with(Context context) {
        return new ImageCompressor(context);
    }

    public ImageCompressor load(List<Uri> source) {
        luban.load(source);
        return this;
    }

    public ImageCompressor setMaxSize(int kb) {
        luban.ignoreBy(kb);
        return this;
    }

    public ImageCompressor setListener(CompressListener listener) {
        luban.setCompressListener(listener);
        return this;
    }

    public void launch() {
        luban.launch();
    }
}
