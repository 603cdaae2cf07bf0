// Stand-in for Google Mobile Ads: the helper the other stand-ins share (no class of the real SDK).
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A request fills when the device reports a connected network and fails with the network error
 * code otherwise. Every answer comes later, on the main looper.
 */
public final class AdStandIn {
    /** The code AdListener.onAdFailedToLoad gets when there is no network. */
    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    private AdStandIn() {
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Replaces the view's content with a plain "Ad" mark. */
    public static void showPlaceholder(FrameLayout view) {
        TextView mark = new TextView(view.getContext());
        mark.setText("Ad");
        mark.setGravity(Gravity.CENTER);
        mark.setTextColor(Color.BLACK);
        mark.setBackgroundColor(Color.LTGRAY);
        view.removeAllViews();
        view.addView(mark, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /** A click opens the ad's page, which leaves the app; coming back closes it. */
    public static void click(final AdListener listener) {
        if (listener == null) return;
        listener.onAdClicked();
        listener.onAdOpened();
        listener.onAdLeftApplication();
        post(listener::onAdClosed);
    }

    /** A full-screen ad opens, is seen, and is closed a moment later. */
    public static void show(final AdListener listener) {
        if (listener == null) return;
        listener.onAdOpened();
        listener.onAdImpression();
        post(listener::onAdClosed);
    }
}
