/*
 * Runnable that passes one file to JsonUtil.deleteFile with true as the second argument, so the
 * deletion can run off the caller's thread.
 */
package cn.ixlenia.app;

import java.io.File;

import cn.ixlenia.lib.util.JsonUtil;

class DeleteFileTask implements Runnable {

    final NineGameClientApplication application;
    final File file;

    DeleteFileTask(NineGameClientApplication application, File file) {
        this.application = application;
        this.file = file;
    }

    @Override
    public void run() {
        JsonUtil.deleteFile(file, true);
    }

}
