package com.ixvonix.lib;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Runs tasks one at a time on a single lazily started thread. post is synchronized, so
 * concurrent first calls start one thread.
 */
public final class BackgroundExecutor {
    private static Handler handler;

    public static synchronized void post(Runnable r) {
        if(handler == null) {
            HandlerThread thread = new HandlerThread("Background");
            thread.start();
            handler = new Handler(thread.getLooper());
        }

        handler.post(r);

    }
}
