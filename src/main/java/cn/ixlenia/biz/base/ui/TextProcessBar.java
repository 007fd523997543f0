/*
 * Custom view that paints a grey track, a green fill for progress in percent, and a centred white
 * label with an optional icon, all darker while pressed. Setters store state and call invalidate;
 * onDraw derives everything from that state. Touches reach it only through handleTouch, which
 * another view must forward.
 */
package cn.ixlenia.biz.base.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The download bar of the detail page: a filled progress with a label (and the percentage when
 * one is given) and an optional icon before the label. {@link #getText()} gives the bare label,
 * which the page uses to pick the button's action.
 */
public class TextProcessBar extends View {

    private String text = "";
    /**
     * Null means no percentage is appended to the label.
     */
    private Double percent;
    /**
     * Fill in percent; onDraw clamps it to 0..100.
     */
    private double progress;
    private Bitmap bitmap;
    private boolean pressedDown;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TextProcessBar(Context context) {
        super(context);
    }

    public TextProcessBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getText() {
        return text;
    }

    /** Sets the label; a non-null percentage is shown after it and also fills the bar. */
    public void setProgressText(Double percent, String text) {
        this.text = text == null ? "" : text;
        this.percent = percent;
        // A null percent keeps the earlier progress, so only the label changes.
        if (percent != null) {
            this.progress = percent;
        }
        invalidate();
    }

    public void setProgress(double progress) {
        this.progress = progress;
        invalidate();
    }

    /** A drawable resource shown before the label; 0 or less shows none. */
    public void setBitmap(int resId) {
        // Frees the old bitmap first, so repeated calls keep at most one decoded bitmap.
        release();
        if (resId > 0) {
            bitmap = BitmapFactory.decodeResource(getResources(), resId);
        }
        invalidate();
    }

    /**
     * The field is cleared after recycle, so onDraw never draws a recycled bitmap.
     */
    public void release() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    public void handleTouch(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            pressedDown = true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            pressedDown = false;
        }
        invalidate();
    }

    String getDisplayText() {
        if (percent == null) {
            return text;
        }
        // Floors the percentage: "Pause" with 42.7 shows "Pause 42%".
        return text + " " + (int) Math.floor(percent) + "%";
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(pressedDown ? 0xff1f7a3a : 0xffd6d6d6);
        canvas.drawRect(0, 0, w, h, paint);
        double p = Math.max(0, Math.min(100, progress));
        paint.setColor(pressedDown ? 0xff166030 : 0xff2e9e4f);
        // With w 400 and progress 50 the fill ends at 200; progress 130 is clamped and fills all
        // 400.
        canvas.drawRect(0, 0, (float) (w * p / 100.0), h, paint);

        String label = getDisplayText();
        paint.setColor(0xffffffff);
        // Text is 40% of the height; the icon is a square of half the height plus a gap of a
        // tenth.
        paint.setTextSize(h * 0.4f);
        float textWidth = paint.measureText(label);
        float iconWidth = 0;
        if (bitmap != null) {
            iconWidth = h * 0.5f + h * 0.1f;
        }
        // Centres icon and label together: w 400, h 100 and text 200 wide give icon width 60 and x
        // (400-200-60)/2 = 70.
        float x = (w - textWidth - iconWidth) / 2f;
        if (bitmap != null) {
            float size = h * 0.5f;
            canvas.drawBitmap(bitmap, null,
                    new android.graphics.RectF(x, (h - size) / 2f, x + size, (h + size) / 2f), paint);
            x += iconWidth;
        }
        // Moves the baseline so the text's ascent-to-descent box is centred vertically.
        float y = h / 2f - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(label, x, y, paint);
    }
}
