// Stand-in for Facebook Audience Network: AdView, a banner that shows a plain "Ad" mark once loaded.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Unlike the Audience Network SDK, which fetches a creative, this stub fills whenever a connected
 * network is reported and shows only a fixed Ad label; placementId and adSize go unused.
 */
public class AdView extends FrameLayout implements Ad {
    private final String placementId;
    private final AdSize adSize;
    private AdListener listener;
    private boolean destroyed;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        this.adSize = adSize;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Online, the banner shows its mark, is seen, and reports a tap on it as a click. */
    public void loadAd() {
        final boolean online = AdStandIn.isOnline(getContext());
        AdStandIn.post(() -> {
            if (destroyed) return;
            if (!online) {
                if (listener != null) listener.onError(this, AdStandIn.networkError());
                return;
            }
            TextView mark = new TextView(getContext());
            mark.setText("Ad");
            mark.setGravity(Gravity.CENTER);
            mark.setTextColor(Color.BLACK);
            mark.setBackgroundColor(Color.LTGRAY);
            removeAllViews();
            addView(mark, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            setOnClickListener(v -> {
                if (listener != null) listener.onAdClicked(this);
            });
            if (listener != null) {
                listener.onAdLoaded(this);
                listener.onLoggingImpression(this);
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
