// Stand-in for Google Mobile Ads: AdView, a banner that shows a plain "Ad" mark once loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        final boolean online = AdStandIn.isOnline(getContext());
        AdStandIn.post(() -> {
            // Offline, nothing is reported; the real view calls onAdFailedToLoad.
            if (online) AdStandIn.showPlaceholder(this);
        });
    }
}
