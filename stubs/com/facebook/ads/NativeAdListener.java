// Stand-in for Facebook Audience Network: NativeAdListener, the native ad events.
package com.facebook.ads;

public interface NativeAdListener extends AdListener {
    void onMediaDownloaded(Ad ad);
}
