/*
 * Shows an ad in a non-cancelable dialog of 320 by 480 dp. The constructor marks the config as
 * interstitial, places an OXBannerView so it fills a RelativeLayout, and asks the view to show the
 * ad. When the banner reports ready and the config is visible, a CloseButtonAttacher is posted to
 * the main looper to add the close view. The back key is ignored while that close view exists
 * without a background.
 */
package com.ixvonix.lib;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import kk.octopusx.component.CloseView;
import kk.octopusx.mraid.OXBannerView;

/**
 * InterstitialDialog is the dialog that display interstitial ad
 */
public final class InterstitialDialog extends Dialog implements AdOptions {
    private BannerAd config;
    private AdMarker listener;
    private OXBannerView bannerView;
    RelativeLayout layout = null;
    CloseView closeView = null;
    private Handler handler;

    /**
     * init the InterstitialDialog
     * @param context host activity
     * @param config ad config
     * @param listener ad listener
     */
    public InterstitialDialog(Context context, BannerAd config, AdMarker listener) {
        super(context);
        this.config = config;
        // This changes the caller's config object, so the same BannerAd used elsewhere later also
        // reads interstitial mode.
        this.config.displayMode = AdOptions.DisplayMode.interstitial;
        this.listener = listener;
        this.layout = new RelativeLayout(getContext());
        this.bannerView = new OXBannerView(getContext());
        this.bannerView.showAd(config, new BannerEventListener() {
            @Override
            public void onAdReady() {
                // attach the close button on the main thread
                if (config.visible) {
                    CloseButtonAttacher attacher = new CloseButtonAttacher(InterstitialDialog.this);
                    // The handler is created on the first ready event and reused if the banner
                    // reports ready again.
                    if (handler == null) {
                        handler = new Handler(Looper.getMainLooper());
                    }
                    handler.post(attacher);
                }
            }

            @Override
            public void onAdClosed() {
            }
        });
        RelativeLayout.LayoutParams bannerViewParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.addView(bannerView, bannerViewParam);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dpToPx(320), dpToPx(480));
        this.setContentView(layout, layoutParams);
        this.bannerView.setInterstitialDialog(this);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    static int dpToPx(int dp) {
        // Uses the system display density rather than the dialog's context, and adds 0.5 before
        // truncating to round to the nearest pixel. For example, 24 dp at density 2.625 gives 63.0
        // + 0.5, truncated to 63, and 320 dp at density 1.5 gives 480.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        if (this.closeView != null && this.closeView.getBackground() == null) {
            return;
        }
        // Otherwise defers to Dialog's default handling, which follows the cancelable flag set in
        // the constructor.
        super.onBackPressed();
    }
}
