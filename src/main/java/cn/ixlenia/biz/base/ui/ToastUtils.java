/*
 * Builds a toast around a plain TextView: white text on a translucent dark background, 10 dp
 * padding and an optional left icon; both public entry points reach the static show.
 */
package cn.ixlenia.biz.base.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import cn.ixlenia.model.pojo.AnimationsToastInfo;

/** Shows a short toast with an icon on the left of its text. */
public final class ToastUtils {

    private final Context context;

    /** A toast shower for one page's context. */
    public ToastUtils(Context context) {
        this.context = context;
    }

    /**
     * @param extra unused, kept for the callers' form
     * @param duration Toast.LENGTH_SHORT or Toast.LENGTH_LONG
     * @param gravity where on screen (a Gravity value)
     */
    public void show(String message, Object extra, int iconResId, int duration, int gravity) {
        show(context, message, iconResId, duration, gravity);
    }

    public static void show(AnimationsToastInfo info, Context context) {
        // Uses only the info's title and icon, shown short and centred.
        show(context, info.title, info.iconResId, Toast.LENGTH_SHORT, Gravity.CENTER);
    }

    static void show(Context context, String message, int iconResId, int duration, int gravity) {
        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(0xffffffff);
        text.setBackgroundColor(0xcc333333);
        text.setGravity(Gravity.CENTER_VERTICAL);
        // 10 dp in pixels: at density 2 that is 20 px, used for the padding and the gap to the
        // icon.
        int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        text.setCompoundDrawablePadding(pad);
        // An icon id of 0 shows the text alone.
        if (iconResId != 0) {
            text.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
        }
        Toast toast = new Toast(context);
        toast.setView(text);
        // Any duration other than LENGTH_LONG becomes LENGTH_SHORT.
        toast.setDuration(duration == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        // Offsets are 0, so the toast sits exactly at the gravity's position.
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }
}
