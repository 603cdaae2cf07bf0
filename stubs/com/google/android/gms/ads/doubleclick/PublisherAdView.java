// Stand-in for Google Mobile Ads: PublisherAdView, a banner that shows a plain "Ad" mark once loaded.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdStandIn;

public class PublisherAdView extends FrameLayout {
    private AdSize[] adSizes;
    private String adUnitId;
    private AdListener listener;
    private boolean destroyed;

    public PublisherAdView(Context context) {
        super(context);
    }

    public PublisherAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSizes(AdSize... adSizes) {
        this.adSizes = adSizes;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Online, the banner shows its mark, is seen, and reports a tap on it as a click. */
    public void loadAd(PublisherAdRequest request) {
        // Ignores the request and never checks that ad sizes and an ad unit id are set, unlike
        // Google Mobile Ads, which throws IllegalStateException when either is missing.
        final boolean online = AdStandIn.isOnline(getContext());
        AdStandIn.post(() -> {
            if (destroyed) return;
            if (!online) {
                if (listener != null) listener.onAdFailedToLoad(AdStandIn.ERROR_CODE_NETWORK_ERROR);
                return;
            }
            AdStandIn.showPlaceholder(this);
            setOnClickListener(v -> AdStandIn.click(listener));
            if (listener != null) {
                listener.onAdLoaded();
                listener.onAdImpression();
            }
        });
    }

    public void destroy() {
        destroyed = true;
        listener = null;
        setOnClickListener(null);
        removeAllViews();
    }
}
