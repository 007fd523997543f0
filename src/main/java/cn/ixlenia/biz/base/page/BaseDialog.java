/*
 * A BasePanel marked TYPE_DIALOG whose show and hide only report visibility through
 * onVisibilityChanged; subclasses override the empty hooks.
 */
package cn.ixlenia.biz.base.page;

import android.content.Context;

import cn.ixlenia.lib.network.NetworkInfo;

/**
 * A page shown as a dialog over the page below it. The page stack calls {@link #release()} after
 * {@link #hide()}; the other hooks are for the dialog's own content.
 */
public class BaseDialog extends BasePanel {

    public BaseDialog(Context context, int layoutRes) {
        super(context, layoutRes);
        // Set after super so that PageManager.show leaves the page below visible and unpaused.
        displayType = DisplayType.TYPE_DIALOG;
    }

    /**
     * Does not call BasePanel.show, so onParamsSet and onResume are not run when a dialog opens.
     */
    @Override
    public void show(Object data) {
        onVisibilityChanged(true);
    }

    @Override
    public void hide() {
        onVisibilityChanged(false);
    }

    public void onVisibilityChanged(boolean visible) {
    }

    /** Frees what the dialog holds; called once it is closed. */
    public void release() {
    }

    /** Runs {@code url} (a script or a page) in the dialog for the caller's callback. */
    public void runScript(String callbackId, String url) {
    }

    public void onResult(int requestCode, String action, String fileName, String resultJson) {
    }

    public void onUrl(String url) {
    }

    public void onError(NetworkInfo networkType) {
    }
}
