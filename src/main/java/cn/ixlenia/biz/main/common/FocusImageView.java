/*
 * The advance runnable shows the next picture and reposts itself while the carousel is running and
 * has more than one picture. start, setData, pause and stop add or remove it, always removing it
 * first, so at most one advance is pending. setData rebuilds the dots and shows the first picture,
 * show updates the image and the dot colors together, and a tap on the image calls the listener's
 * clickCurrent.
 */
package cn.ixlenia.biz.main.common;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.ixlenia.R;
import cn.ixlenia.module.image.ImageLoader;

/**
 * The home carousel: one picture at a time, moving on to the next every few seconds while
 * started, with a row of dots under it. A tap reports the picture shown to the listener.
 */
public class FocusImageView extends FrameLayout implements View.OnClickListener {

    /**
     * Milliseconds between pictures, as postDelayed takes them: 4 seconds.
     */
    static final long INTERVAL = 4000;

    private final ImageView imageView;
    private final LinearLayout dots;
    private String[] urls;
    private int currentPosition;
    private boolean running;
    private PanelLifecycle listener;

    private final Runnable advance = new Runnable() {
        @Override
        public void run() {
            // These checks end the loop without reposting when the carousel is paused, when the
            // data was cleared or when only one picture is left; start or setData must then post
            // it again.
            if (running && urls != null && urls.length > 1) {
                // Wraps to the first picture: with 3 pictures, position 2 moves to (2 + 1) % 3 =
                // 0.
                show((currentPosition + 1) % urls.length);
                postDelayed(this, INTERVAL);
            }
        }
    };

    public FocusImageView(Context context) {
        super(context);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageResource(R.drawable.default_icon_9u);
        imageView.setOnClickListener(this);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        dots = new LinearLayout(context);
        LayoutParams dotsParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL);
        addView(dots, dotsParams);
    }

    public void setOnImageClickListener(PanelLifecycle listener) {
        this.listener = listener;
    }

    /** New pictures; the carousel starts again from the first. Null keeps nothing shown. */
    public void setData(String[] urls) {
        this.urls = urls;
        // The dots are cleared first, so an empty or null list leaves none, and a pending advance
        // then stops at its own checks.
        dots.removeAllViews();
        if (urls == null || urls.length == 0) {
            return;
        }
        // 6 dp in pixels: at density 2 a dot is 12 px, with 6 px margins on every side.
        int size = (int) (6 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < urls.length; i++) {
            View dot = new View(getContext());
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(size, size);
            p.setMargins(size / 2, size / 2, size / 2, size / 2);
            dots.addView(dot, p);
        }
        show(0);
        // The timer restarts so the first picture of the new data gets a full interval.
        if (running) {
            removeCallbacks(advance);
            postDelayed(advance, INTERVAL);
        }
    }

    private void show(int position) {
        currentPosition = position;
        // Callers must pass a position inside urls, since show does no range check; the current
        // dot gets radius_orange and all the others radius_blue.
        ImageLoader.loadImage(imageView, urls[position], 0, 0, 0, R.drawable.default_icon_9u);
        for (int i = 0; i < dots.getChildCount(); i++) {
            dots.getChildAt(i).setBackgroundResource(
                    i == position ? R.drawable.radius_orange : R.drawable.radius_blue);
        }
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void start() {
        running = true;
        // Removing first means a second call to start still leaves only one pending advance.
        removeCallbacks(advance);
        postDelayed(advance, INTERVAL);
    }

    public void pause() {
        running = false;
        removeCallbacks(advance);
    }

    public void stop() {
        pause();
        // Only the index is reset; the picture on screen stays until the next setData or advance.
        currentPosition = 0;
    }

    @Override
    public void onClick(View v) {
        // Without a listener, a tap does nothing.
        if (listener != null) {
            listener.clickCurrent();
        }
    }
}
