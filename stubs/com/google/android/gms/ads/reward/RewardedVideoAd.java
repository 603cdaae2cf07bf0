// Stand-in for Google Mobile Ads: RewardedVideoAd, which tracks its loaded state and reports to its listener.
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdStandIn;

public class RewardedVideoAd {
    private final Context context;
    private RewardedVideoAdListener listener;
    private boolean loaded;

    public RewardedVideoAd(Context context) {
        this.context = context;
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        final boolean online = AdStandIn.isOnline(context);
        AdStandIn.post(() -> {
            loaded = online;
            if (listener == null) return;
            if (online) {
                listener.onRewardedVideoAdLoaded();
            } else {
                listener.onRewardedVideoAdFailedToLoad(AdStandIn.ERROR_CODE_NETWORK_ERROR);
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Shows a loaded ad once: opened now, closed later. */
    public void show() {
        if (!loaded) return;
        loaded = false;
        final RewardedVideoAdListener l = listener;
        if (l == null) return;
        l.onRewardedVideoAdOpened();
        AdStandIn.post(l::onRewardedVideoAdClosed);
    }

    /** No video plays, so there is nothing to pause or resume. */
    public void pause(Context context) {
    }

    public void resume(Context context) {
    }

    /** Drops the loaded ad and the listener. */
    public void destroy(Context context) {
        loaded = false;
        listener = null;
    }
}
