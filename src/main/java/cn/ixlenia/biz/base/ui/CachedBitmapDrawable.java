/*
 * Behaves exactly as a BitmapDrawable built from the given resources and bitmap; the subclass adds
 * no state or behaviour.
 */
package cn.ixlenia.biz.base.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/** A bitmap drawable kept in the app's image cache. */
public class CachedBitmapDrawable extends BitmapDrawable {

    public CachedBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }
}
