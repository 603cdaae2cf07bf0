// Stand-in for Google Mobile Ads: NativeAdView, the base of the native ad views.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdStandIn;

/**
 * Holds the views that show an ad's parts. Binding an ad fills the media view with the "Ad" mark,
 * makes the call-to-action view report clicks, and counts as the ad's impression.
 */
public abstract class NativeAdView extends FrameLayout {
    private View headlineView;
    private View bodyView;
    private View callToActionView;
    private MediaView mediaView;
    private NativeAd nativeAd;

    NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeadlineView(View view) {
        headlineView = view;
    }

    public void setBodyView(View view) {
        bodyView = view;
    }

    public void setCallToActionView(View view) {
        callToActionView = view;
    }

    public void setMediaView(MediaView view) {
        mediaView = view;
    }

    void bind(final NativeAd ad) {
        nativeAd = ad;
        if (mediaView != null) {
            AdStandIn.showPlaceholder(mediaView);
        }
        // Only this view takes clicks; the SDK counts clicks on all asset views.
        if (callToActionView != null) {
            callToActionView.setOnClickListener(v -> ad.reportClick());
        }
        ad.reportImpression();
    }
}
