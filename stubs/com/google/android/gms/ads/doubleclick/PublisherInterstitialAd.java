// Stand-in for Google Mobile Ads: PublisherInterstitialAd, an interstitial bought through the publisher channel.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/** Behaves as InterstitialAd does, which it hands every call to. */
public class PublisherInterstitialAd {
    private final InterstitialAd ad;

    public PublisherInterstitialAd(Context context) {
        ad = new InterstitialAd(context);
    }

    public void setAdUnitId(String adUnitId) {
        ad.setAdUnitId(adUnitId);
    }

    public void setAdListener(AdListener listener) {
        ad.setAdListener(listener);
    }

    public boolean isLoaded() {
        return ad.isLoaded();
    }

    public void loadAd(PublisherAdRequest request) {
        // The given request is ignored here, unlike the SDK.
        ad.loadAd(new AdRequest.Builder().build());
    }

    public void show() {
        ad.show();
    }
}
