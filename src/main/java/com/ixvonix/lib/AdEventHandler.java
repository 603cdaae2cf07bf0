package com.ixvonix.lib;

/**
 * Ad events as handed on by AdController.createAdCallback.
 */
public interface AdEventHandler {

    /**
     * Each load reports onAdStart first, then onAdLoaded or onAdFailed.
     */
    void onAdStart();

    void onAdLoaded();

    void onAdFailed(String errMsg);

    void onAdClosed();

    void onAdClicked();

    void onAdOpened();

    void onAdImpression();
}
