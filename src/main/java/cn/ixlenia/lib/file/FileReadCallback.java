/*
 * Callbacks for reading a set of files: each file's name and size, its data stream, and the end of
 * the set.
 */
package cn.ixlenia.lib.file;

import java.io.InputStream;

/** Receives the files of an archive or folder being read, one after another. */
public interface FileReadCallback {
    void onFile(String name, int size, boolean isLast);

    void onData(InputStream input, int size);

    void onFinish();
}
