/*
 * Sends the feedback form through the request manager and reacts to the outcome. The page listens
 * to its back and send buttons, and a send builds the report request from the trimmed message, the
 * contact, Build.MODEL and the current account id. The page is its own RequestListener, so success
 * shows a toast and pops the page, while an error shows a toast and leaves the typed text in place
 * for another try.
 */
package cn.ixlenia.biz.slidingmenu;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.ixlenia.R;
import cn.ixlenia.biz.account.AccountController;
import cn.ixlenia.biz.base.page.BasePanel;
import cn.ixlenia.lib.datadroid.requestmanager.Request;
import cn.ixlenia.lib.datadroid.requestmanager.RequestListener;
import cn.ixlenia.module.event.EventType;
import cn.ixlenia.net.api.ApiUrls;

/**
 * The menu's feedback page (FEEDBACK): the message and a phone or e-mail contact go to the report
 * page (ReportRequest). On the server's answer the page says sent and closes; on a failure it
 * says so and stays.
 */
public class FeedbackPage extends BasePanel implements View.OnClickListener, RequestListener {

    private final TextView content;
    private final TextView contact;

    public FeedbackPage(Context context) {
        super(context, R.layout.feedback_page);
        content = (TextView) findView(R.id.feedback_content);
        contact = (TextView) findView(R.id.feedback_contact);
        findView(R.id.btnHeaderBarBack).setOnClickListener(this);
        findView(R.id.feedback_send).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the back and send buttons have this listener, so any other id means send.
        if (v.getId() == R.id.btnHeaderBarBack) {
            eventBus.send(EventType.POP_PAGE, null, 3);
            return;
        }
        String message = content.getText().toString().trim();
        // A message of only spaces trims to empty and sends nothing. The contact may be empty and
        // is sent as "".
        if (message.length() == 0) {
            app.showToast(context.getString(R.string.feedback_empty), null, 0, 0);
            return;
        }
        app.getRequestManager().execute(ApiUrls.report(message, contact.getText().toString().trim(),
                Build.MODEL, AccountController.getInstance().getAccountId()), this);
    }

    @Override
    public void onRequestFinished(Request request, Bundle data) {
        app.showToast(context.getString(R.string.feedback_sent), null, 0, 0);
        eventBus.send(EventType.POP_PAGE, null, 3);
    }

    @Override
    public void onRequestError(Request request, Bundle data, int errorType, int statusCode) {
        app.showToast(context.getString(R.string.feedback_failed), null, 0, 0);
    }
}
