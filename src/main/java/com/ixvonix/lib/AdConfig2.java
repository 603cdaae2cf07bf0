/*
 * Fixed ad settings read by AdController: each getter returns a constant, so ads are always on,
 * test devices off, interstitials not the only format, and each unit id a literal string.
 */
package com.ixvonix.lib;

/**
 * Ad settings read by AdController.
 */
public final class AdConfig2 {

    private AdConfig2() {
    }

    public static boolean isAdEnabled() {
        return true;
    }

    public static boolean isTestDeviceEnabled() {
        return false;
    }

    public static boolean isInterstitialOnly() {
        return false;
    }

    public static String getInterstitialAdUnitId() {
        return "YOUR_INTERSTITIAL_AD_UNIT_ID";
    }

    public static String getSecondaryInterstitialAdUnitId() {
        return "YOUR_SECONDARY_INTERSTITIAL_AD_UNIT_ID";
    }

    public static String getLaunchNativeAdUnitId() {
        return "YOUR_LAUNCH_NATIVE_AD_UNIT_ID";
    }
}
