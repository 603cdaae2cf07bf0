// Stand-in for Google Mobile Ads: NativeContentAd, a native ad for content, with a logo.
package com.google.android.gms.ads.formats;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.google.android.gms.ads.AdListener;

public class NativeContentAd extends NativeAd {
    private final Image logo = new Image(new ColorDrawable(Color.rgb(0x21, 0x96, 0xf3)));

    public NativeContentAd(String adUnitId, AdListener listener) {
        super(adUnitId, "Open", listener);
    }

    public Image getLogo() {
        return logo;
    }

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }
}
