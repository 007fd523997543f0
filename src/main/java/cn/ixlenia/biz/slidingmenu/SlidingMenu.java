/*
 * Stacks a full-size menu frame under a full-size content frame, and opens the menu by moving the
 * content right by openOffset, which is the width less behindOffset. onInterceptTouchEvent uses
 * canSwipe, the ignored views and the start zone to decide whether a gesture is a swipe.
 * onTouchEvent then follows the finger and, on release, snaps to showMenu or showContent. slideTo
 * moves the content, setShowing records the state and tells the listener, and dispatchDraw paints
 * the fade and shadow over the exposed menu.
 */
package cn.ixlenia.biz.slidingmenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu held behind the activity's content: attached with attachToActivity(activity,
 * SLIDING_CONTENT) it takes the content view into itself, and opening the menu slides the content
 * to the right (mode LEFT) so the menu shows beside its left edge, leaving behindOffset of the
 * content in view. A horizontal drag on the content opens or closes it while sliding is allowed; a
 * tap on the content of an open menu closes it.
 */
public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int SLIDING_WINDOW = 0;
    public static final int SLIDING_CONTENT = 1;
    /**
     * TOUCHMODE_MARGIN limits a drag on a closed menu to a strip at the left edge, FULLSCREEN lets
     * it start anywhere, and NONE turns swiping off in canSwipe.
     */
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    private static final int ANIMATION_MS = 250;

    private final FrameLayout menuHolder;
    private final FrameLayout contentHolder;
    private int mode = LEFT;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int shadowWidth;
    private Drawable shadowDrawable;
    private int behindOffset;
    private float fadeDegree;
    private boolean menuShowing;

    private boolean slidingEnabled = true;
    private boolean needEnable;
    private boolean enableResult = true;
    private boolean needAutoEnable;
    private boolean needAddEvent = true;
    private boolean needLock;
    /**
     * True from startDrag until the finger lifts or the gesture is cancelled; read through
     * getIsDispatchTouchEvent.
     */
    private boolean dispatchingTouch;

    private final List<View> ignoredViews = new ArrayList<View>();
    private OnMenuStateChangedListener menuStateListener;

    private final int touchSlop;
    private float downX;
    private float downY;
    /**
     * The content's translation at the down event, so a drag on an open menu moves from the open
     * position rather than from zero.
     */
    private float downTranslation;
    private boolean dragging;

    public SlidingMenu(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        menuHolder = new FrameLayout(context);
        contentHolder = new FrameLayout(context);
        // The menu is added first so that the content frame, added second, is drawn over it.
        addView(menuHolder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(contentHolder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The menu stays invisible while closed; slideTo and startDrag reveal it, and afterSlide
        // hides it once the content is back at zero.
        menuHolder.setVisibility(View.INVISIBLE);
        setWillNotDraw(false);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTouchModeAbove(int touchMode) {
        this.touchModeAbove = touchMode;
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
    }

    public void setShadowDrawable(int resId) {
        shadowDrawable = getResources().getDrawable(resId);
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    public void setFadeDegree(float degree) {
        fadeDegree = degree;
    }

    /** Attaches to the activity: with SLIDING_CONTENT the activity's content view moves in here. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
        if (slideStyle == SLIDING_WINDOW) {
            contentParent = (ViewGroup) activity.getWindow().getDecorView();
        }
        View current = contentParent.getChildCount() > 0 ? contentParent.getChildAt(0) : null;
        if (current != null) {
            // The view has to leave its parent before setContent adds it, because addView throws
            // for a child that already has a parent.
            contentParent.removeView(current);
            setContent(current);
        }
        contentParent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setContent(View view) {
        contentHolder.removeAllViews();
        contentHolder.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutResId) {
        // The holder is passed so the layout's own layout params are inflated, but attaching is
        // left to setMenu, which clears the holder first.
        setMenu(LayoutInflater.from(getContext()).inflate(layoutResId, menuHolder, false));
    }

    public void setMenu(View menu) {
        menuHolder.removeAllViews();
        menuHolder.addView(menu);
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The frame's own layout gives both holders the full size; the menu holder and its
        // children are then laid out again at the narrower width.
        super.onLayout(changed, left, top, right, bottom);
        // The menu is as wide as the view less the part of the content left in view.
        int menuWidth = Math.max(0, (right - left) - behindOffset);
        // For example, a 1080 px wide view with behindOffset 200 gives a menu 880 px wide, and the
        // open content sits 880 px to the right with 200 px still showing.
        menuHolder.layout(0, 0, menuWidth, bottom - top);
        for (int i = 0; i < menuHolder.getChildCount(); i++) {
            View child = menuHolder.getChildAt(i);
            // Children are measured again at the menu width, because the frame measured them
            // against its full width.
            child.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
            child.layout(0, 0, menuWidth, bottom - top);
        }
        // Keeps an open menu in place after a size change; during a drag the finger decides the
        // position.
        if (menuShowing && !dragging) {
            contentHolder.setTranslationX(openOffset());
        }
    }

    private int openOffset() {
        int width = getWidth();
        return Math.max(0, width - behindOffset);
    }

    /** Shows the content at once, the menu closed. */
    public void showContentNow() {
        // Stops any running slide so its animation does not overwrite the position set here.
        contentHolder.animate().cancel();
        contentHolder.setTranslationX(0);
        menuHolder.setVisibility(View.INVISIBLE);
        setShowing(false);
    }

    /** Opens the menu. */
    public void showMenu() {
        showMenu(true);
    }

    public void showMenu(boolean animate) {
        slideTo(openOffset(), animate);
        setShowing(true);
    }

    /** Closes the menu, showing the content. */
    public void showContent() {
        showContent(true);
    }

    public void showContent(boolean animate) {
        slideTo(0, animate);
        setShowing(false);
    }

    /** True when the menu is open. */
    public boolean isMenuShowing() {
        return menuShowing;
    }

    /** True while any part of the menu is in view (open, or on its way). */
    public boolean isMenuInView() {
        return menuShowing || contentHolder.getTranslationX() > 0;
    }

    /** A view whose touches are left to it: a drag that starts on it never moves the menu. */
    public void addIgnoredView(View view) {
        if (!ignoredViews.contains(view)) {
            ignoredViews.add(view);
        }
    }

    public void setOnMenuStateChangedListener(OnMenuStateChangedListener listener) {
        menuStateListener = listener;
    }

    private void setShowing(boolean showing) {
        boolean changed = menuShowing != showing;
        menuShowing = showing;
        if (changed) {
            if (needAutoEnable) {
                // Closed again, the menu lets the swipe follow the page shown.
                enableResult = true;
            }
            if (menuStateListener != null) {
                menuStateListener.onMenuStateChanged();
            }
        }
    }

    private void slideTo(final float x, boolean animate) {
        if (x > 0) {
            menuHolder.setVisibility(View.VISIBLE);
        }
        // Cancelling a running slide also drops its end action, so a closing slide cannot hide the
        // menu after an opening one has started.
        contentHolder.animate().cancel();
        // A zero width means the view has not been laid out yet, so the position is set at once
        // instead of animated.
        if (!animate || getWidth() == 0) {
            contentHolder.setTranslationX(x);
            afterSlide(x);
            return;
        }
        contentHolder.animate().translationX(x).setDuration(ANIMATION_MS).withEndAction(new Runnable() {
            @Override
            public void run() {
                afterSlide(x);
            }
        }).start();
    }

    private void afterSlide(float x) {
        if (x == 0) {
            menuHolder.setVisibility(View.INVISIBLE);
        }
        invalidate();
    }

    /** Swipes move the menu only when sliding is on, not locked, and the page allows it. */
    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    public boolean isSlidingEnabled() {
        return slidingEnabled;
    }

    /** When set, a swipe also needs the result given by setEnableResult. */
    public void setNeedEnable(boolean need) {
        needEnable = need;
    }

    public void setEnableResult(boolean result) {
        enableResult = result;
    }

    /** When set, opening or closing the menu resets the enable result to allowed. */
    public void setNeedAutoEnable(boolean autoEnable) {
        needAutoEnable = autoEnable;
    }

    /** When cleared, touches go straight to the content and are never taken for a swipe. */
    public void setNeedAddEvent(boolean add) {
        needAddEvent = add;
    }

    /** When set, the menu stays as it is: no swipe opens or closes it. */
    public void setNeedLock(boolean lock) {
        needLock = lock;
    }

    /** True while a swipe on the menu is under way. */
    public boolean getIsDispatchTouchEvent() {
        return dispatchingTouch;
    }

    private boolean canSwipe() {
        // All must hold: sliding is on, the menu is not locked, touches may be taken for swipes,
        // the page's result allows it if it is asked for, and the touch mode is not NONE.
        return slidingEnabled && !needLock && needAddEvent && (!needEnable || enableResult)
                && touchModeAbove != TOUCHMODE_NONE;
    }

    private boolean inIgnoredView(MotionEvent ev) {
        // Each ignored view's on-screen rectangle is tested against the event's raw screen
        // coordinates, so views anywhere in the hierarchy can be checked; hidden views never
        // match.
        Rect rect = new Rect();
        for (View v : ignoredViews) {
            if (v.isShown() && v.getGlobalVisibleRect(rect)
                    && rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                return true;
            }
        }
        return false;
    }

    private boolean inStartZone(float x) {
        if (menuShowing) {
            // With the menu open, a drag counts only if it starts on the shifted content, not on
            // the menu itself.
            return x >= contentHolder.getTranslationX();
        }
        if (touchModeAbove == TOUCHMODE_MARGIN) {
            // For example, shadowWidth 10 and touchSlop 16 make a strip 84 px wide at the left
            // edge.
            return x <= 2 * shadowWidth + touchSlop * 4;
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The down position and starting translation are kept for every gesture, since
                // MOVE measures from them and onTouchEvent drags from them.
                downX = ev.getX();
                downY = ev.getY();
                downTranslation = contentHolder.getTranslationX();
                dragging = false;
                // A tap on the content of an open menu closes it.
                return menuShowing && downX >= downTranslation && !needLock;
            case MotionEvent.ACTION_MOVE:
                // The start zone is checked at the down point, so a gesture that begins outside it
                // is never intercepted for a swipe, however far it moves.
                if (!canSwipe() || inIgnoredView(ev) || !inStartZone(downX)) {
                    return false;
                }
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                // Taken only when the horizontal move passes the touch slop, is larger than the
                // vertical move, and goes left when the menu is open or right when it is closed.
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)
                        && (menuShowing ? dx < 0 : dx > 0)) {
                    startDrag();
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private void startDrag() {
        dragging = true;
        dispatchingTouch = true;
        menuHolder.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Accepting the down keeps the rest of the gesture coming here; with the menu
                // closed and no drag under way, a down that no child took is declined.
                return menuShowing || dragging;
            case MotionEvent.ACTION_MOVE:
                // A gesture already delivered here, such as a tap on the open menu's content, can
                // still turn into a drag once it passes the slop, in either direction.
                if (!dragging && canSwipe() && Math.abs(ev.getX() - downX) > touchSlop) {
                    startDrag();
                }
                if (dragging) {
                    // The content follows the finger from its starting translation, clamped
                    // between closed (0) and fully open.
                    float x = Math.max(0, Math.min(openOffset(), downTranslation + ev.getX() - downX));
                    contentHolder.setTranslationX(x);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    dispatchingTouch = false;
                    // The release decides by the halfway point: with openOffset 880, a release at
                    // 500 opens the menu and one at 400 closes it.
                    if (contentHolder.getTranslationX() > openOffset() / 2f) {
                        showMenu();
                    } else {
                        showContent();
                    }
                } else if (menuShowing) {
                    showContent();
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float x = contentHolder.getTranslationX();
        if (x > 0) {
            if (fadeDegree > 0) {
                // The menu is darkened in proportion to how much of it is still hidden.
                int alpha = (int) (fadeDegree * 255 * (1 - x / Math.max(1, openOffset())));
                canvas.save();
                // The fade is clipped to the exposed menu, the strip left of the content's edge;
                // for example, fadeDegree 0.4 at half open gives alpha 51.
                canvas.clipRect(0, 0, x, getHeight());
                canvas.drawARGB(alpha, 0, 0, 0);
                canvas.restore();
            }
            if (shadowDrawable != null && shadowWidth > 0) {
                shadowDrawable.setBounds((int) x - shadowWidth, 0, (int) x, getHeight());
                shadowDrawable.draw(canvas);
            }
        }
    }
}
