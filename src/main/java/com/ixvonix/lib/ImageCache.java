package com.ixvonix.lib;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps URL to soft-referenced bitmaps, letting the GC reclaim them under memory pressure. The
 * cache is a synchronized HashMap, read on the main thread and written from loader threads.
 */
public final class ImageCache {

    private static ImageCache instance;

    public static ImageCache getInstance() {
        if (instance == null) instance = new ImageCache();
        return instance;
    }

    final int maxSize = 20;

    Map<String, SoftReference<Bitmap>> cache;

    public ImageCache() {
        cache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
    }

    public final Bitmap getBitmap(String key) {
        SoftReference<Bitmap> softReference = cache.get(key);
        if (softReference != null) {
            Bitmap bitmap = softReference.get();
            // A reference already cleared by the GC is removed so the key reads as a miss.
            if (bitmap == null) {
                evict(key);
                return null;
            } else {
                return bitmap;
            }
        }
        return null;
    }

    final void evict(String key) {
        cache.remove(key);
    }

}
