// Stand-in for Google Mobile Ads: NativeAdOptions and its Builder.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoOptions;

public final class NativeAdOptions {
    private final boolean requestMultipleImages;
    private final VideoOptions videoOptions;
    private final int adChoicesPlacement;

    private NativeAdOptions(Builder b) {
        requestMultipleImages = b.requestMultipleImages;
        videoOptions = b.videoOptions;
        adChoicesPlacement = b.adChoicesPlacement;
    }

    public static final class Builder {
        private boolean requestMultipleImages;
        private VideoOptions videoOptions;
        /**
         * Defaults to 0, unlike Google Mobile Ads, which defaults to ADCHOICES_TOP_RIGHT; this
         * stub never reads any option.
         */
        private int adChoicesPlacement;

        public Builder setRequestMultipleImages(boolean requestMultipleImages) {
            this.requestMultipleImages = requestMultipleImages;
            return this;
        }

        public Builder setVideoOptions(VideoOptions videoOptions) {
            this.videoOptions = videoOptions;
            return this;
        }

        public Builder setAdChoicesPlacement(int adChoicesPlacement) {
            this.adChoicesPlacement = adChoicesPlacement;
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions(this);
        }
    }
}
