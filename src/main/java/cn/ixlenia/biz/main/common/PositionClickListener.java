/*
 * Passes a row position fixed at construction to onItemClick on every click.
 */
package cn.ixlenia.biz.main.common;

import android.view.View;

/** A click listener that knows the row position it was made for. */
public abstract class PositionClickListener implements View.OnClickListener {

    /**
     * The position is final, so a reused row view needs a new listener, or its clicks report the
     * old position.
     */
    protected final int position;

    public PositionClickListener(int position) {
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        onItemClick(v, position);
    }

    public abstract void onItemClick(View v, int position);
}
