// Stand-in for Facebook Audience Network: NativeBannerAd, a small native ad with texts and an icon.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** A filled ad's texts are made from its placement id; they are null until then. */
public class NativeBannerAd implements Ad {
    private final Context context;
    private final String placementId;
    private final Drawable icon = new ColorDrawable(Color.rgb(0x3b, 0x59, 0x98));
    private final List<View> clickableViews = new ArrayList<>();
    private NativeAdListener listener;
    private String advertiserName;
    private String bodyText;
    private String callToAction;
    private boolean impressionLogged;

    public NativeBannerAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        final boolean online = AdStandIn.isOnline(context);
        AdStandIn.post(() -> {
            if (online) {
                // Texts come from the placement id: "p1" gives "Ad p1", "About p1" and "Open".
                advertiserName = "Ad " + placementId;
                bodyText = "About " + placementId;
                callToAction = "Open";
            }
            if (listener == null) return;
            if (online) {
                listener.onMediaDownloaded(this);
                listener.onAdLoaded(this);
            } else {
                listener.onError(this, AdStandIn.networkError());
            }
        });
    }

    public String getAdvertiserName() {
        return advertiserName;
    }

    public String getAdBodyText() {
        return bodyText;
    }

    public String getAdCallToAction() {
        return callToAction;
    }

    public boolean hasCallToAction() {
        return callToAction != null;
    }

    /**
     * Shows the icon in iconView and makes each clickable view report clicks. The first
     * registration counts as the impression.
     */
    public void registerViewForInteraction(View view, AdIconView iconView, List<View> clickables) {
        unregisterView();
        if (iconView != null) {
            iconView.setBackground(icon);
        }
        for (View v : clickables) {
            if (v == null) continue;
            v.setOnClickListener(clicked -> {
                if (listener != null) listener.onAdClicked(this);
            });
            clickableViews.add(v);
        }
        // Logged at the first registration, not once the view is on screen as the real SDK does.
        if (!impressionLogged && listener != null) {
            impressionLogged = true;
            listener.onLoggingImpression(this);
        }
    }

    public void unregisterView() {
        for (View v : clickableViews) {
            v.setOnClickListener(null);
        }
        clickableViews.clear();
    }

    /** A destroyed ad is let go by its views and reports nothing more. */
    public void destroy() {
        unregisterView();
        listener = null;
    }
}
