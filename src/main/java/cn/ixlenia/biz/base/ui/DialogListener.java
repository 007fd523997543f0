/*
 * Callbacks for MessageDialog's two buttons, each receiving the hasInput value given to show.
 */
package cn.ixlenia.biz.base.ui;

/** Answer of a {@link MessageDialog}: the flag tells whether the dialog held input. */
public interface DialogListener {
    void onConfirm(boolean hasInput);

    void onCancel(boolean hasInput);
}
