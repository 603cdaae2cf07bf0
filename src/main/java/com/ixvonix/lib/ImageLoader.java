/*
 * Loads a bitmap from a URL into an ImageView, going through the shared ImageCache first. A cache
 * hit is posted straight to the main thread; a miss is handed to a lazily created pool of ten
 * threads, which checks the cache again, downloads through HttpClient, stores the result and then
 * posts it to the view. View updates always go through the main-looper handler, since views may
 * only be touched on the main thread.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class ImageLoader {

    private static ImageLoader instance;

    public static ImageLoader getInstance() {
        if (instance == null) instance = new ImageLoader();
        return instance;
    }

    public Context context;

    private ScheduledExecutorService executor;

    private Handler mainHandler;

    public final <T extends ImageView> void loadInto(final T view, final String url) {
        Bitmap bitmap = ImageCache.getInstance().getBitmap(url);
        if (bitmap != null) {
            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    view.setImageBitmap(bitmap);
                }
            });
            return;
        }
        // The pool is created on the first cache miss and reused for all later loads; only submit
        // is used, with no scheduling.
        if (executor == null) executor = Executors.newScheduledThreadPool(10);
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Checked again because another load of the same URL may have filled the cache
                // while this task waited in the queue.
                final Bitmap cacheBitmap = ImageCache.getInstance().getBitmap(url);
                if (cacheBitmap != null) {
                    getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            view.setImageBitmap(cacheBitmap);
                        }
                    });
                    return;
                }
                HttpClient.getInstance().loadBitmap(url, new ResponseListener<Bitmap>() {
                    @Override
                    public void onSuccess(final Bitmap bitmap) {
                        ImageCache imageCache = ImageCache.getInstance();
                        // Pool threads finish loads at once, so the check, eviction and put hold
                        // the map's lock together.
                        synchronized (imageCache.cache) {
                            // Cache is full: drop a random entry. Its bitmap is not recycled,
                            // since a view may still show it; the GC reclaims it once unused.
                            if (!imageCache.cache.containsKey(url) && imageCache.cache.size() >= imageCache.maxSize
                                    && !imageCache.cache.isEmpty()) {
                                // Eviction runs only when url is new and the map already holds
                                // maxSize entries: with 20 entries one random index in 0..19 is
                                // removed, then the put brings the count back to 20. A url already
                                // present is simply replaced without eviction.
                                int size = imageCache.cache.size();
                                String[] sKeys = imageCache.cache.keySet().toArray(new String[size]);
                                String rKey = sKeys[new Random().nextInt(size)];
                                imageCache.evict(rKey);
                            }
                            SoftReference<Bitmap> softReference = new SoftReference<>(bitmap);
                            imageCache.cache.put(url, softReference);
                        }
                        getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                view.setImageBitmap(bitmap);
                            }
                        });
                    }

                    @Override
                    public void onError(int code, String message) {
                        // On failure only a debug log is written, and the view keeps whatever it
                        // showed.
                        Log.d("ImageLoader", message);
                    }
                });
            }
        });
    }

    final Handler getMainHandler() {
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        return mainHandler;
    }
}
