/*
 * Shows the service terms page: a fixed header title, a hidden extra button, and a WebView that
 * loads a bundled HTML asset once at construction. The header back button is the only click it
 * handles, and it sends SLIDING_MENU_REBOUND through pageHelper.
 */
package cn.ixlenia.biz.account.ui;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cn.ixlenia.R;
import cn.ixlenia.module.event.EventType;

public class LicensePage extends AccountPage implements View.OnClickListener {
    public LicensePage(Context context) {
        super(context, R.layout.account_licence_page);
        TextView headerBarTitle = (TextView) findViewById(R.id.tvHeaderBarTitle);
        headerBarTitle.setText("UC\u670d\u52a1\u6761\u6b3e");
        // The header's extra button is not used here.
        findViewById(R.id.hideBtn).setVisibility(View.GONE);
        findViewById(R.id.btnHeaderBarBack).setOnClickListener(this);
        this.webView = (WebView) findViewById(R.id.account_licencen_webview);
        this.webView.loadUrl("file:///android_asset/ucgamesdk/tk.html");
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnHeaderBarBack:
                // Other view ids fall through to default and do nothing.
                pageHelper.sendEvent(EventType.SLIDING_MENU_REBOUND, null, 3);
                return;
            default:
                return;
        }
    }

    private WebView webView;
}
