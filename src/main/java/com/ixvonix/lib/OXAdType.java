package com.ixvonix.lib;

/**
 * OX banner placements known to OXAdManager's deprecated overloads: the ad id sent to the server
 * and the item name its analytics events carry.
 */
public enum OXAdType {
    /**
     * The only constant: adding one needs a server ad id and an analytics item name.
     */
    ALL_APPS_BANNER("ox_allapps_banner", "allapps_banner_ad");

    public final String adId;
    public final String koalaItem;

    OXAdType(String adId, String koalaItem) {
        this.adId = adId;
        this.koalaItem = koalaItem;
    }
}
