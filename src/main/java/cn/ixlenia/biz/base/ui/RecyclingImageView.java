/*
 * Clears its drawable whenever it is detached, before the base class detaches, so a detached view
 * keeps no image reference.
 */
package cn.ixlenia.biz.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView whose drawable is let go when the view leaves its window. */
public class RecyclingImageView extends ImageView {

    public RecyclingImageView(Context context) {
        super(context);
    }

    public RecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        // A reattached view stays blank until a drawable is set again.
        setImageDrawable(null);
        super.onDetachedFromWindow();
    }
}
