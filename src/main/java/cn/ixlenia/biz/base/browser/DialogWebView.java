/*
 * A BrowserTab that keeps the default client and config; the AttributeSet constructor lets layouts
 * inflate it.
 */
package cn.ixlenia.biz.base.browser;

import android.content.Context;
import android.util.AttributeSet;

/** The web view of a web dialog, declared in its layout. */
public class DialogWebView extends BrowserTab {

    public DialogWebView(Context context) {
        super(context);
    }

    public DialogWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
