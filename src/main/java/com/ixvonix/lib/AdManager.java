/*
 * Entry point for video ads: a lazily created single instance either loads a VAST ad from an app
 * asset (loadAd) or asks the ad server for one (requestVideo), and VideoRequestCallback turns the
 * server's reply into a VastAd. In both paths the new VastAd is stored in vastAd before start
 * runs, so getVastAd returns the ad being parsed or shown.
 */
package com.ixvonix.lib;

import android.content.Context;

public class AdManager {
    private static AdManager instance;
    VastAd vastAd;

    public static AdManager getInstance() {
        if (AdManager.instance == null) {
            AdManager.instance = new AdManager();
        }
        return AdManager.instance;
    }

    public void loadAd(Context context, String assetsFilename, VideoListener videoListener) {
        // VastAd.start throws when its listener is null, so a null argument is replaced with one
        // that ignores every event.
        if (videoListener == null) {
            videoListener = new VideoListener() {
                @Override
                public void onReady() {
                }

                @Override
                public void onError(String reason) {
                }

                @Override
                public void onSkip() {
                }

                @Override
                public void onComplete() {
                }
            };
        }
        VastAd ad = VastAd.create(context);
        ad.sourceType = "from_assets";
        ad.assetName = assetsFilename;
        ad.listener = videoListener;
        this.vastAd = ad;
        this.vastAd.start(context);
    }

    public VastAd getVastAd() {
        return this.vastAd;
    }

    public void requestVideo(Context context, String id, VideoListener videoListener) {
        AdRequest2 adRequest = AdRequest2.create(context, "video", id);
        HttpClient.getInstance().postAdRequest(AdSdk.getInstance().getApiUrl(), adRequest, new VideoRequestCallback(this, videoListener, context));
        return;
    }
}
