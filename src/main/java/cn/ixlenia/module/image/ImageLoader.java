/*
 * loadImage tags the view with the url, looks the picture up in the application's DrawableCache,
 * and on a miss queues a fetch on BackgroundExecutor that downloads and decodes the bytes, rounds
 * the corners when asked, stores the drawable in the cache and hands it back to the UI thread.
 * display is the unrounded case with no size. show and fetch are the shared ends of both paths.
 */
package cn.ixlenia.module.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.biz.base.ui.CachedBitmapDrawable;
import cn.ixlenia.biz.base.ui.RecyclingImageView;
import cn.ixlenia.lib.task.BackgroundExecutor;
import cn.ixlenia.lib.util.BitmapDecoder;
import cn.ixlenia.lib.util.JsonUtil;
import cn.ixlenia.module.cache.DrawableCache;
import cn.ixlenia.module.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows an image from a url in a view: the default resource at once, then the picture from the
 * app's image cache or, failing that, fetched on a worker thread. The view's tag remembers the url
 * it waits for, so a recycled row never gets another row's picture.
 */
public class ImageLoader {

    public static void display(RecyclingImageView view, String url, int defaultResId) {
        loadImage(view, url, 0, 0, 0, defaultResId);
    }

    /** With radius > 0 the picture is scaled to width x height and its corners rounded. */
    public static void loadImage(final View view, final String url, final int width, final int height,
            final int radius, int defaultResId) {
        if (view == null) {
            return;
        }
        // The tag is set even for an empty url, so any earlier load still running for this view
        // will not show its picture.
        view.setTag(url);
        // Rounded variants get their own cache entry: url a.png with 100, 80 and radius 8 is keyed
        // a.png#100x80r8, while radius 0 keys on the bare url.
        final String key = radius > 0 ? url + "#" + width + "x" + height + "r" + radius : url;
        final DrawableCache cache = NineGameClientApplication.getInstance().getImageCache();
        BitmapDrawable cached = TextUtils.isEmpty(url) ? null : cache.get(key);
        // A cached drawable whose bitmap has been recycled counts as a miss and is fetched again.
        if (cached != null && cached.getBitmap() != null && !cached.getBitmap().isRecycled()) {
            show(view, cached);
            return;
        }
        // With 0 no placeholder is set and the view keeps its previous picture until the new one
        // arrives.
        if (defaultResId != 0) {
            if (view instanceof ImageView) {
                ((ImageView) view).setImageResource(defaultResId);
            } else {
                view.setBackgroundResource(defaultResId);
            }
        }
        if (TextUtils.isEmpty(url)) {
            return;
        }
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = fetch(url);
                // A failed fetch or undecodable bytes leave the placeholder and cache nothing.
                if (bitmap == null) {
                    return;
                }
                if (radius > 0) {
                    bitmap = BitmapDecoder.toRoundedBitmap(bitmap, radius, width, height, true);
                }
                final BitmapDrawable drawable = new CachedBitmapDrawable(view.getResources(), bitmap);
                // Cached even if the view has moved on to another url, so the next request for
                // this key is served from memory.
                cache.put(key, drawable);
                BackgroundExecutor.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the UI thread; the tag check drops the picture when the view has
                        // since been given another url.
                        if (url.equals(view.getTag())) {
                            show(view, drawable);
                        }
                    }
                });
            }
        });
    }

    private static void show(View view, BitmapDrawable drawable) {
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    private static Bitmap fetch(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Both waits are 15 seconds, since these timeouts are in milliseconds; running out
            // throws and ends in the catch with null.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            JsonUtil.copyStream(in, out);
            in.close();
            byte[] data = out.toByteArray();
            // decodeByteArray returns null for bytes it cannot decode, which the caller treats
            // like a failed fetch.
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) {
            Logger.log("image load failed: " + url + " " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
