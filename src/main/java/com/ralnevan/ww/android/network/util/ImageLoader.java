package com.ralnevan.ww.android.network.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.ralnevan.global.android.bitmap.BitmapTransform;
import com.ralnevan.global.android.logging.Logger;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows a placeholder in an ImageView, downloads the image at a URL in the background, passes it
 * through a BitmapTransform and shows the result on the UI thread. When the same view is given a
 * newer URL before the download ends (a recycled list row), the older image is dropped.
 */
public final class ImageLoader {
    private static final String TAG = "ImageLoader";
    private static final int TIMEOUT_MS = 15000;
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);
    /** The URL each view is waiting for. Weak keys, so views that are gone can be collected. */
    private static final Map<ImageView, String> pending = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    public ImageLoader() {
    }

    /**
     * @param url the image to show
     * @param view where to show it
     * @param placeholder shown until the image arrives, and kept if it cannot be loaded; may be
     *        null
     * @param transform applied to the downloaded image; may be null
     */
    public void loadImage(final String url, final ImageView view, Bitmap placeholder, final BitmapTransform transform) {
        if (view == null) {
            return;
        }
        if (placeholder != null) {
            view.setImageBitmap(placeholder);
        }
        if (url == null || url.length() == 0) {
            pending.remove(view);
            return;
        }
        pending.put(view, url);
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = download(url);
                if (bitmap != null && transform != null) {
                    bitmap = transform.resize(bitmap);
                }
                final Bitmap image = bitmap;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(pending.get(view))) {
                            pending.remove(view);
                            if (image != null) {
                                view.setImageBitmap(image);
                            }
                        }
                    }
                });
            }
        });
    }

    private static Bitmap download(String url) {
        InputStream in = null;
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            in = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                Logger.error(TAG, "Not an image: " + url);
            }
            return bitmap;
        } catch (Exception e) {
            Logger.error(TAG, "Could not load image: " + url, e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    Logger.debug(TAG, "Could not close the image stream: " + url);
                }
            }
        }
    }
}
