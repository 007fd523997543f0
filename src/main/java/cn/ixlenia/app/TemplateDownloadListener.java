/*
 * Download listener for TemplateUpdateTask. On completion it renames the temporary file to
 * .latest_template.zip in the files directory, and on error it deletes that file; progress is
 * ignored.
 */
package cn.ixlenia.app;

import java.io.File;

import cn.ixlenia.api.download.DownloadListener;

class TemplateDownloadListener implements DownloadListener {

    final TemplateUpdateTask task;
    final File file;

    TemplateDownloadListener(TemplateUpdateTask task, File file) {
        this.task = task;
        this.file = file;
    }

    @Override
    public void onProgress(long current, long total) {

    }

    @Override
    public void onComplete() {
        file.renameTo(new File(
                NineGameClientApplication.instance.getFilesDir().getAbsolutePath()
                        + File.separator
                        + ".latest_template.zip"));
    }

    @Override
    public void onError(Exception e) {
        file.delete();
    }
}
