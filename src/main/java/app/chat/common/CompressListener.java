package app.chat.common;

import top.zibin.luban.OnNewCompressListener;

/** What ImageCompressor tells: start, and for each picture its compressed file or the error. */
public interface CompressListener extends OnNewCompressListener {
}
