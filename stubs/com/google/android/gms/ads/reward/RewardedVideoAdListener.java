// Stand-in for Google Mobile Ads: RewardedVideoAdListener, the rewarded video events.
package com.google.android.gms.ads.reward;

/**
 * The SDK interface also has onRewarded, onRewardedVideoStarted and
 * onRewardedVideoAdLeftApplication.
 */
public interface RewardedVideoAdListener {
    void onRewardedVideoAdLoaded();

    void onRewardedVideoAdFailedToLoad(int errorCode);

    void onRewardedVideoAdOpened();

    void onRewardedVideoAdClosed();
}
