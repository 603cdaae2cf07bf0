/*
 * Receives the ad server's reply to AdManager.requestVideo. A failure is posted to the main thread
 * as an ErrorNotifier. A video creative is wrapped in a new VastAd read from that object, stored
 * on the AdManager and started.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

final class VideoRequestCallback implements ResponseListener {
    final AdManager adManager;
    final VideoListener listener;
    final Context context;

    VideoRequestCallback(AdManager adManager, VideoListener videoListener, Context context) {
        this.adManager = adManager;
        this.listener = videoListener;
        this.context = context;
    }

    @Override
    public void onError(int errorCode, String message) {
        new Handler(Looper.getMainLooper()).post(new ErrorNotifier(this, message));
    }

    @Override
    public void onSuccess(Object result) {
        AdCreative creative = (AdCreative)result;
        // Creatives of any other type are ignored without calling the listener.
        if (creative.getType().equals("video")) {
            VideoListener videoListener = this.listener;
            // Substitutes a listener that ignores events, because VastAd.start throws on a null
            // listener.
            if (videoListener == null) {
                videoListener = new EmptyVideoListener(this);
            }
            VastAd ad = VastAd.create(context);
            VideoAd videoAd = (VideoAd) creative;
            ad.sourceType = "from_obj";
            ad.sourceObject = videoAd;
            ad.listener = videoListener;
            this.adManager.vastAd = ad;
            this.adManager.getVastAd().start(context);
        }
    }
}
