/*
 * Callbacks a banner view uses to report that its ad is ready or has closed.
 */
package com.ixvonix.lib;

public interface BannerEventListener {
    void onAdReady();
    void onAdClosed();
}
