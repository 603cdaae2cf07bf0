/*
 * Callback for one cached ad task: ModuleCachedAdTaskCompat.loadAd hands on the loaded, failed,
 * closed, clicked and impression events through it.
 */
package com.ixvonix.lib;

import org.jetbrains.annotations.Nullable;

/**
 * Events of a module's cached ad loading.
 */
public interface MADAdLoaderCallback {

    void onAdLoaded();

    void onAdFailed(@Nullable String message);

    void onAdClosed();

    void onAdClicked();

    void onAdImpression();

    void onAdExpired();

    void onAdRewarded();

    void onAdDestroyed();
}
