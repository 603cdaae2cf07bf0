// Stand-in for Google Mobile Ads: NativeAd, the base of the native formats.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdStandIn;

/** A filled ad's texts are made from its ad unit id. Events go to the loader's AdListener. */
public abstract class NativeAd {
    private final String headline;
    private final String body;
    private final String callToAction;
    private AdListener listener;
    private boolean impressionReported;

    NativeAd(String adUnitId, String callToAction, AdListener listener) {
        this.headline = "Ad " + adUnitId;
        this.body = "About " + adUnitId;
        this.callToAction = callToAction;
        this.listener = listener;
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return callToAction;
    }

    /** A destroyed ad reports nothing more. */
    public void destroy() {
        listener = null;
    }

    /** Called by the ad view that shows this ad: the first showing counts as the impression. */
    void reportImpression() {
        if (impressionReported || listener == null) return;
        impressionReported = true;
        listener.onAdImpression();
    }

    void reportClick() {
        AdStandIn.click(listener);
    }

    public static class Image {
        private final Drawable drawable;

        public Image(Drawable drawable) {
            this.drawable = drawable;
        }

        public Drawable getDrawable() {
            return drawable;
        }
    }
}
