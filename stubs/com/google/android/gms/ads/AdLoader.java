// Stand-in for Google Mobile Ads: AdLoader, which loads one native ad per request.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

public class AdLoader {
    private final Builder builder;

    private AdLoader(Builder builder) {
        this.builder = builder;
    }

    /**
     * Online, the request fills with an app-install ad when the unit id's hashCode is even and
     * with a content ad when it is odd (or with the one format that has a listener). Offline, the
     * AdListener gets the network error code.
     */
    public void loadAd(AdRequest request) {
        // The request argument is ignored here, while the SDK sends it with the ad request.
        final boolean online = AdStandIn.isOnline(builder.context);
        final String unitId = builder.adUnitId;
        final NativeAppInstallAd.OnAppInstallAdLoadedListener installListener = builder.installListener;
        final NativeContentAd.OnContentAdLoadedListener contentListener = builder.contentListener;
        final AdListener listener = builder.adListener;
        AdStandIn.post(() -> {
            if (!online) {
                if (listener != null) listener.onAdFailedToLoad(AdStandIn.ERROR_CODE_NETWORK_ERROR);
                return;
            }
            boolean content = contentListener != null
                    && (installListener == null || (unitId.hashCode() & 1) != 0);
            if (content) {
                contentListener.onContentAdLoaded(new NativeContentAd(unitId, listener));
            } else {
                installListener.onAppInstallAdLoaded(new NativeAppInstallAd(unitId, listener));
            }
            if (listener != null) listener.onAdLoaded();
        });
    }

    public static class Builder {
        private final Context context;
        private final String adUnitId;
        private NativeAppInstallAd.OnAppInstallAdLoadedListener installListener;
        private NativeContentAd.OnContentAdLoadedListener contentListener;
        private AdListener adListener;
        /**
         * Stored but never read, while the SDK applies NativeAdOptions to the native ads it
         * returns.
         */
        private NativeAdOptions options;

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
            installListener = listener;
            return this;
        }

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            contentListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            this.options = options;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
