/*
 * A callback that SlidingMenu calls only when its open state actually flips.
 */
package cn.ixlenia.biz.slidingmenu;

/** Told each time the sliding menu has opened or closed. */
public interface OnMenuStateChangedListener {
    void onMenuStateChanged();
}
