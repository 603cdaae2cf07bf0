// Stand-in for Google Mobile Ads: InterstitialAd, which tracks its loading and loaded state.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private AdListener listener;
    private boolean loading;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** The listener set when the answer arrives is the one told. */
    public void loadAd(AdRequest request) {
        loading = true;
        final boolean online = AdStandIn.isOnline(context);
        AdStandIn.post(() -> {
            loading = false;
            // The ad unit id is ignored; any id loads when online.
            loaded = online;
            if (listener == null) return;
            if (online) {
                listener.onAdLoaded();
            } else {
                listener.onAdFailedToLoad(AdStandIn.ERROR_CODE_NETWORK_ERROR);
            }
        });
    }

    /** Shows a loaded ad once: opened now, closed later. */
    public void show() {
        if (!loaded) return;
        loaded = false;
        AdStandIn.show(listener);
    }
}
