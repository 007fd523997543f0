/*
 * Collects the state of one download notification in public fields that callers fill in before
 * build, with setButtonAction supplying the button's click target. build writes every field into a
 * new RemoteViews on each call, so a caller can change a few fields and build again to refresh the
 * notification. The button's PendingIntent is kept across builds until setButtonAction replaces
 * it.
 */
package cn.ixlenia.module.download;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import cn.ixlenia.R;
import cn.ixlenia.system.service.DownloadService;

/**
 * Holds the texts, visibilities and button action of a download notification and turns them into
 * the notification's RemoteViews (layout download_notification). statusText shows in the speed
 * slot while speedVisibility is VISIBLE, otherwise in the status slot.
 */
public class NotificationViewBuilder {

    /**
     * Used both for the package name of the RemoteViews and as the source of the button's
     * PendingIntent.
     */
    private final Context context;

    public String title;
    public String statusText;
    public String progressText;
    public String timeText;
    public String buttonText;
    public int iconVisibility = View.VISIBLE;
    public int buttonVisibility = View.GONE;
    public int percentVisibility = View.GONE;
    public int progressVisibility = View.GONE;
    public int speedVisibility = View.GONE;
    public int iconResId = R.drawable.icon_notify_download;
    public int progress;
    private PendingIntent buttonIntent;

    public NotificationViewBuilder(Context context) {
        this.context = context;
    }

    /**
     * The button starts DownloadService with the action (1 pause, 3 retry, 4 install) for the
     * game's download group.
     */
    public void setButtonAction(int action, int gameId, String pkg) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(DownloadService.EXTRA_BUTTON_ACTION, action);
        intent.putExtra("gameId", gameId);
        intent.putExtra("pkgName", pkg);
        // One request code per group and action, so the groups' buttons do not replace each other.
        int requestCode = (gameId + "`" + pkg + "`" + action).hashCode();
        // For gameId 12, pkg a.b and action 1 the key is the string 12`a.b`1; FLAG_UPDATE_CURRENT
        // reuses a matching PendingIntent and swaps in the new extras instead of making a second
        // one.
        buttonIntent = PendingIntent.getService(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public RemoteViews build() {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.download_notification);
        views.setTextViewText(R.id.notify_title, title);
        views.setTextViewText(R.id.notify_time, timeText);
        views.setViewVisibility(R.id.notify_icon, iconVisibility);
        views.setImageViewResource(R.id.notify_icon, iconResId);
        views.setViewVisibility(R.id.notify_progress, progressVisibility);
        // The bar's maximum is fixed at 100, so progress is a percentage: 45 fills it to 45 of
        // 100.
        views.setProgressBar(R.id.notify_progress, 100, progress, false);
        views.setViewVisibility(R.id.notify_percent, percentVisibility);
        views.setTextViewText(R.id.notify_percent, progressText);
        // Only one of the speed and status slots is visible afterwards; speedVisibility only
        // chooses between them, and INVISIBLE or GONE both lead to the status slot.
        if (speedVisibility == View.VISIBLE) {
            views.setTextViewText(R.id.notify_speed, statusText);
            views.setViewVisibility(R.id.notify_speed, View.VISIBLE);
            views.setViewVisibility(R.id.notify_status, View.GONE);
        } else {
            views.setTextViewText(R.id.notify_status, statusText);
            views.setViewVisibility(R.id.notify_speed, View.GONE);
            views.setViewVisibility(R.id.notify_status, View.VISIBLE);
        }
        views.setViewVisibility(R.id.notify_button, buttonVisibility);
        // A null buttonText leaves whatever label the view already has.
        if (buttonText != null) {
            views.setTextViewText(R.id.notify_button, buttonText);
        }
        // Without an earlier setButtonAction the button gets no click target.
        if (buttonIntent != null) {
            views.setOnClickPendingIntent(R.id.notify_button, buttonIntent);
        }
        return views;
    }
}
