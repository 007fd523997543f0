/*
 * Loads image files scaled down at decode time, and masks bitmaps into rounded rectangles.
 */
package cn.ixlenia.lib.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/** Decodes image files at a size close to the one shown, and rounds their corners. */
public class BitmapDecoder {

    /** Decodes the file with the largest power-of-two sample size that keeps it at least w x h. */
    public static Bitmap decodeSampledBitmapFromFileName(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            // Doubles while the next halving still meets both limits: a 1000x800 file with 200x200
            // requested gives sample 4, decoding about 250x200. Non-positive sizes keep sample 1,
            // full size.
            while (options.outWidth / (sample * 2) >= reqWidth
                    && options.outHeight / (sample * 2) >= reqHeight) {
                sample *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Scales the bitmap to width x height and rounds its corners by radius. With recycle set, the
     * source bitmap is recycled when a new one was made.
     */
    public static Bitmap toRoundedBitmap(Bitmap source, int radius, int width, int height, boolean recycle) {
        if (source == null) {
            return null;
        }
        if (width <= 0 || height <= 0) {
            width = source.getWidth();
            height = source.getHeight();
        }
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF rect = new RectF(0, 0, width, height);
        // The rounded rectangle is drawn first as a mask; SRC_IN then keeps the source only where
        // the mask is, so swapping these two steps loses the corners.
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The whole source is stretched into width x height, so a different aspect ratio distorts
        // it.
        canvas.drawBitmap(source, new Rect(0, 0, source.getWidth(), source.getHeight()),
                new Rect(0, 0, width, height), paint);
        // Once recycled, the source must not be drawn or read again by the caller.
        if (recycle && output != source) {
            source.recycle();
        }
        return output;
    }
}
