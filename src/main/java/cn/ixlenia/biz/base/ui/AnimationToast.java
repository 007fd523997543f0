/*
 * Builds a popup from the info's layout, fills whichever of the icon, title and content views the
 * layout has, fades it in over 300 ms centred on the anchor's window, and schedules its dismissal
 * on the main thread after SHOW_MILLIS. Each call makes its own popup and timer, so overlapping
 * calls show overlapping popups.
 */
package cn.ixlenia.biz.base.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.ixlenia.R;
import cn.ixlenia.model.pojo.AnimationsToastInfo;

/**
 * A toast drawn in a popup over {@code anchor}, from the info's layout: the icon, the title and the
 * (coloured) message. It fades in and goes away after a few seconds.
 */
public final class AnimationToast {

    /**
     * How long the popup stays, counted from when it is shown.
     */
    static final long SHOW_MILLIS = 3000;

    private AnimationToast() {
    }

    public static void show(AnimationsToastInfo info, Context context, SpannableStringBuilder message,
            View anchor) {
        View view = LayoutInflater.from(context).inflate(info.layoutResId, null);
        ImageView icon = (ImageView) view.findViewById(R.id.toast_icon);
        TextView title = (TextView) view.findViewById(R.id.toast_title);
        TextView content = (TextView) view.findViewById(R.id.toast_content);
        // Each view is optional in the layout; an icon id of 0 keeps the layout's own image.
        if (icon != null && info.iconResId != 0) {
            icon.setImageResource(info.iconResId);
        }
        if (title != null) {
            title.setText(info.title);
        }
        if (content != null) {
            // A given message, coloured or not, takes precedence over the info's plain content.
            content.setText(message != null ? message : info.content);
        }
        final PopupWindow popup = new PopupWindow(view,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(300);
        view.startAnimation(fadeIn);
        popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checks first, so a popup already closed elsewhere is not dismissed twice.
                if (popup.isShowing()) {
                    popup.dismiss();
                }
            }
        }, SHOW_MILLIS);
    }
}
