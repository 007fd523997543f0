/*
 * Collects a title, button labels, a partly coloured message and a listener through setters, then
 * builds and shows an AlertDialog from them in show. Setters affect only later calls to show; each
 * button calls the listener with the hasInput value passed to show.
 */
package cn.ixlenia.biz.base.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/** A confirm dialog with a title, a message (its first part coloured) and two buttons. */
public class MessageDialog {

    private final Context context;
    private String title;
    private String positiveText;
    private String negativeText;
    private CharSequence message;
    private DialogListener listener;

    public MessageDialog(Context context) {
        this.context = context;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPositiveText(String text) {
        this.positiveText = text;
    }

    public void setNegativeText(String text) {
        this.negativeText = text;
    }

    /** The first {@code colorLength} characters of the message are drawn in {@code color}. */
    public void setMessage(String text, int colorLength, int color) {
        // Null text becomes an empty message.
        SpannableString span = new SpannableString(text == null ? "" : text);
        // Clamps the count to the text: with "abcdef", 10 colours all 6 characters and -3 colours
        // none.
        int end = Math.min(Math.max(colorLength, 0), span.length());
        // A zero-length range is skipped, leaving the message uncoloured.
        if (end > 0) {
            span.setSpan(new ForegroundColorSpan(color), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        this.message = span;
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    /**
     * @param showNegative whether the negative button is shown
     * @param hasInput handed to the listener with the answer
     */
    public void show(boolean showNegative, final boolean hasInput) {
        // Without setMessage the message is null and the dialog shows none.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // Without a listener the button only closes the dialog.
                if (listener != null) {
                    listener.onConfirm(hasInput);
                }
            }
        });
        // Hiding the negative button leaves only confirm; closing the dialog with back calls
        // neither listener method, as no cancel listener is set.
        if (showNegative) {
            builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    if (listener != null) {
                        listener.onCancel(hasInput);
                    }
                }
            });
        }
        builder.show();
    }
}
