// Stand-in for Facebook Audience Network: the helper the other stand-ins share (no class of the real SDK).
package com.facebook.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

/**
 * A request fills when the device reports a connected network and fails with a network AdError
 * otherwise. Every answer comes later, on the main looper.
 */
final class AdStandIn {
    private AdStandIn() {
    }

    static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    static AdError networkError() {
        return new AdError("Network Error");
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
