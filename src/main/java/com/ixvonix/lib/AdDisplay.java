/*
 * Requests an ad creative from the URL given by AdSdk and, when the response is a banner, shows it
 * in an InterstitialDialog tied to the given marker. Both methods take the same path: HttpClient
 * posts the request, the listener filters by creative type, and the dialog is built on the main
 * looper. Failed requests are dropped in both.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AdDisplay {

    public static void showBanner(final Context context, AdRequest2 req, final AdMarker marker) {
        HttpClient.getInstance().postAdRequest(AdSdk.getInstance().getApiUrl(), req, new ResponseListener<AdCreative>() {
            @Override
            public void onSuccess(AdCreative object) {
                // Only a creative whose type is exactly "banner" is shown and any other type ends
                // the flow here; the cast below depends on banner-typed creatives being BannerAd
                // objects.
                if (object.getType().equals("banner")) {
                    final BannerAd banner = (BannerAd) object;
                    // Creating and showing a dialog must happen on the main thread, so the work is
                    // posted to the main looper whichever thread delivers onSuccess.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            InterstitialDialog dialog = new InterstitialDialog(context, banner, marker);
                            dialog.show();
                        }
                    });
                }
            }

            // Failures are ignored: no dialog appears and the caller is not told.
            @Override
            public void onError(final int code, final String message) {

            }
        });
    }

    /**
     * Same request flow as showBanner, but nothing is done when marker is null.
     */
    public static void showAdDialog(final Context context, AdRequest2 req, final AdMarker marker) {
        HttpClient.getInstance().postAdRequest(AdSdk.getInstance().getApiUrl(), req, new ResponseListener<AdCreative>() {
            @Override
            public void onSuccess(AdCreative object) {
                if (object.getType().equals("banner")) {
                    final BannerAd banner = (BannerAd) object;
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (marker != null) {
                                new InterstitialDialog(context, banner, marker).show();
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(final int code, final String message) {

            }
        });
    }
}
