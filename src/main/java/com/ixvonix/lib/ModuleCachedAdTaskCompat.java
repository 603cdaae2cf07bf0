package com.ixvonix.lib;

import android.os.SystemClock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

/**
 * One entry of a module's cache waterfall: an ad unit of one format, loaded through AdController
 * and held until it is consumed or goes stale.
 */
public final class ModuleCachedAdTaskCompat {
    private static final String KEY_AD_ID = "ad_id";
    private static final String KEY_AD_FORMAT = "ad_format";
    private static final String KEY_CACHE_INTERVAL = "cache_interval";
    private static final String FORMAT_NATIVE = "native";
    private static final String FORMAT_INTERSTITIAL = "interstitial";
    // A loaded ad stays fresh as long as AdController's own caches keep it by default.
    private static final long AD_LIFETIME = TimeUnit.HOURS.toMillis(1);

    private final ModuleAdName moduleAdName;
    private final String adId;
    private final String adFormat;
    private final long cacheInterval;
    @Nullable
    private Object cachedAd;
    /**
     * 0 until the first load, so a never-loaded task counts as stale once the device has been up
     * an hour.
     */
    private long loadedAt;

    private ModuleCachedAdTaskCompat(ModuleAdName moduleAdName, String adId, String adFormat, long cacheInterval) {
        this.moduleAdName = moduleAdName;
        this.adId = adId;
        this.adFormat = adFormat;
        this.cacheInterval = cacheInterval;
    }

    public String getAdId() {
        return adId;
    }

    /**
     * How long, in ms, the loader waits for this task before it starts the next one.
     */
    public long getCacheInterval() {
        return cacheInterval;
    }

    public boolean isAdLoaded() {
        return cachedAd != null;
    }

    /**
     * Example: loaded at 10,000 ms elapsed, stale from 3,610,000 ms on. Consuming does not reset
     * loadedAt.
     */
    public boolean isAdStale() {
        return SystemClock.elapsedRealtime() - loadedAt >= AD_LIFETIME;
    }

    /**
     * Hands the loaded ad over to the caller; a native ad is also taken out of AdController.
     */
    @Nullable
    public Object consumeCacheAd() {
        // Hands the ad out once: a further call returns null until the next load.
        Object ad = cachedAd;
        cachedAd = null;
        if (FORMAT_NATIVE.equals(adFormat)) {
            // Its result is not used; this drops the ad from AdController so it is not also handed
            // out from there.
            AdController.getInstance().takeNativeAd(adId);
        }
        return ad;
    }

    public void loadAd(@NotNull final MADAdLoaderCallback callback) {
        AdController.AdCallback adCallback = new AdController.AdCallback() {
            @Override
            public void onAdLoaded(Object ad) {
                // Both fields are set before the callback, so it already sees isAdLoaded true and
                // isAdStale false.
                cachedAd = ad;
                loadedAt = SystemClock.elapsedRealtime();
                callback.onAdLoaded();
            }

            @Override
            public void onAdFailed(String errMsg) {
                callback.onAdFailed(errMsg);
            }

            @Override
            public void onAdClosed() {
                callback.onAdClosed();
            }

            @Override
            public void onAdClicked() {
                callback.onAdClicked();
            }

            @Override
            public void onAdImpression() {
                callback.onAdImpression();
            }
        };
        if (FORMAT_NATIVE.equals(adFormat)) {
            // false: the unit is not reloaded on its own after an impression. A native already
            // held for adId comes back without a new request.
            AdController.getInstance().loadNativeAd(AppContextHolder.getAppContext(), adId, adCallback, false);
        } else {
            // Every other format is interstitial, since parsing admits only the two. false: no
            // reload on close.
            AdController.getInstance().loadInterstitialAd(AppContextHolder.getAppContext(), adId, false, adCallback);
        }
    }

    @Override
    public String toString() {
        // Example: corner, native and id abc give "corner/native/abc".
        return moduleAdName.getName() + "/" + adFormat + "/" + adId;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Returns null when the entry has no ad id or an unknown format.
         */
        @Nullable
        public ModuleCachedAdTaskCompat parseModuleAdTask(@NotNull JSONObject adTaskObj, @NotNull ModuleAdName moduleAdName) {
            // optString gives "" for a missing key, which the isEmpty check rejects.
            String adId = adTaskObj.optString(KEY_AD_ID);
            String adFormat = adTaskObj.optString(KEY_AD_FORMAT);
            if (adId.isEmpty() || !(FORMAT_NATIVE.equals(adFormat) || FORMAT_INTERSTITIAL.equals(adFormat))) {
                return null;
            }
            // A missing or non-numeric cache_interval becomes 0, so the loader waits no time
            // before the next task.
            return new ModuleCachedAdTaskCompat(moduleAdName, adId, adFormat, adTaskObj.optLong(KEY_CACHE_INTERVAL));
        }
    }

    /**
     * One shared parser; Companion has no state.
     */
    public static final ModuleCachedAdTaskCompat.Companion COMPANION = new ModuleCachedAdTaskCompat.Companion();
}
