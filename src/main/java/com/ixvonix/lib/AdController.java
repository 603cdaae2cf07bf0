/*
 * Keeps a process-wide cache of loaded ads from Google Mobile Ads and the Facebook Audience
 * Network, keyed by ad unit or placement id, so a screen can request an ad early and take it
 * later. Each native and banner load method checks and marks a per-id state under one lock: a
 * second request while one is in flight is dropped, and a request after a successful load is
 * answered from the cache. SDK listener callbacks fill the caches and flip the state to LOADED,
 * and the take methods for natives and banners hand an ad out and clear its state so the id can
 * load again. Each of the seven ad caches is an ExpiringCache built with this class as its removal
 * listener and a one-hour default lifetime. Removed entries go through onEntryRemoved, which
 * destroys the ad on the main thread and then notifies registered listeners on a worker thread.
 * Many entry points first consult AdConfig2 and, when ads are disabled, wipe every cache through
 * clearAds.
 */
package com.ixvonix.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.norrilin.effect.name.avatar.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * The single instance is reached through getInstance; it implements the removal callback so that
 * its own caches can hand removed entries back to it.
 */
public class AdController implements ExpiringCache.RemovalListener<String> {

    public static final String logTag = "MADAdController";

    /**
     * Created by the first constructor run and shared by every instance; it runs listener delivery
     * off the main thread.
     */
    @Nullable
    private static HandlerThread workerThread;
    @Nullable
    private static Handler workerHandler;
    /**
     * Guards adStates wherever a read and a write must happen together, such as the
     * absent-then-LOADING check in the load methods; several single reads elsewhere skip it.
     */
    private static final Object lock = new Object();

    /**
     * Created lazily by getRewardedVideoAd, and only when that is asked with cache true; the other
     * rewarded methods do nothing until then.
     */
    private RewardedVideoAd rewardedVideoAd;
    /**
     * Used by onEntryRemoved to move ad destruction onto the main thread when the removal happens
     * on another thread.
     */
    @NonNull
    private final Handler mainHandler;

    /**
     * Loaded AdMob native ads, app-install or content, by unit id; a unit's entry is paired with a
     * LOADED state in adStates.
     */
    private final ConcurrentHashMap<String, NativeAd> nativeAds;
    private final ConcurrentHashMap<String, com.facebook.ads.AdView> facebookBanners;
    private final ConcurrentHashMap<String, NativeBannerAd> nativeBannerAds;
    private final ConcurrentHashMap<String, InterstitialAd> interstitialAds;
    private final ConcurrentHashMap<String, PublisherAdView> publisherBanners;

    /**
     * Publisher banner views whose request is still in flight. The loaded callback promotes a view
     * only if it is still the one stored here, which lets clearAds or a newer request cancel an
     * older load.
     */
    private final ConcurrentHashMap<String, PublisherAdView> loadingPublisherBanners;

    /**
     * Holds each publisher interstitial from the moment its request starts, so presence alone,
     * loaded or not, marks the unit as busy; these units never use adStates.
     */
    private final ConcurrentHashMap<String, PublisherInterstitialAd> publisherInterstitialAds;

    /**
     * Absent means no request; LOADING means a request is in flight; LOADED means the matching
     * cache holds the ad. The load methods return early on any present state.
     */
    private final ConcurrentHashMap<String, AdState> adStates = new ConcurrentHashMap<>();

    /**
     * Keyed by the unit id's hashCode, so two ids with equal hash codes share one slot and the
     * later registration replaces the earlier one. Listeners are held weakly, so a caller must
     * keep its own strong reference or events for it are dropped.
     */
    @NonNull
    private final SparseArray<WeakReference<AdResultListener>> listenerRefs = new SparseArray<>();

    /**
     * When true, removal events go to globalListenerRef and the per-id map is not consulted at
     * all.
     */
    private boolean useGlobalListener = false;

    @NonNull
    private WeakReference<AdResultListener> globalListenerRef = new WeakReference<>(null);

    /**
     * Runs once, from SingletonHolder's class initialization, which is what keeps the
     * unsynchronized check on the static worker thread from starting two threads.
     */
    private AdController() {
        if (workerThread == null) {
            workerThread = new HandlerThread("MADAdController_Worker");
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper());
        }

        mainHandler = new Handler(Looper.getMainLooper());

        // Every cache starts with a one-hour lifetime in milliseconds; setCacheDuration changes
        // all of them together.
        final long defaultCacheDuration = TimeUnit.HOURS.toMillis(1);

        nativeAds = new ExpiringCache<>(this, defaultCacheDuration);
        facebookBanners = new ExpiringCache<>(this, defaultCacheDuration);
        nativeBannerAds = new ExpiringCache<>(this, defaultCacheDuration);
        interstitialAds = new ExpiringCache<>(this, defaultCacheDuration);
        publisherBanners = new ExpiringCache<>(this, defaultCacheDuration);
        loadingPublisherBanners = new ExpiringCache<>(this, defaultCacheDuration);
        publisherInterstitialAds = new ExpiringCache<>(this, defaultCacheDuration);
    }

    /**
     * Register ad result listener.
     *
     * @param adUnitId ad unit id
     * @param listener ad result listener
     * @return true if ad unit id is valid
     */
    public boolean registerListener(@Nullable String adUnitId, @Nullable AdResultListener listener) {
        // Registering again for the same id replaces the previous listener. A null listener is
        // accepted and stored as an empty weak reference, which later delivers nothing for this
        // id.
        synchronized (listenerRefs) {
            if (TextUtils.isEmpty(adUnitId)) return false;

            int key = adUnitId.hashCode();
            listenerRefs.put(key, new WeakReference<>(listener));
            return true;
        }
    }

    /**
     * Unregister ad result listener.
     *
     * @param adUnitId ad unit id
     */
    public void unregisterListener(@Nullable String adUnitId) {
        // Removes whatever listener holds this id's hash slot, which may have been registered
        // under a different id with the same hash code.
        if (TextUtils.isEmpty(adUnitId)) return;

        int key = adUnitId.hashCode();
        synchronized (listenerRefs) {
            listenerRefs.remove(key);
        }
    }

    /**
     * useGlobal chooses global over per-key dispatch. The listener is held weakly either way.
     */
    public void setGlobalListener(boolean useGlobal, @Nullable AdResultListener listener) {
        // Both fields are written without a lock; the worker runnable in onEntryRemoved reads them
        // when it runs.
        useGlobalListener = useGlobal;
        globalListenerRef = new WeakReference<>(listener);
    }

    /**
     * Receives the removed key and value and the map they came from. A call off the main thread is
     * reposted to it, so the SDK destroy calls run on the main looper; listener delivery is then
     * posted again to the worker thread, matching the WorkerThread annotation on AdResultListener.
     */
    @Override
    public void onEntryRemoved(@NonNull final String key, @Nullable final Object value, @Nullable final Map map) {
        if (TextUtils.isEmpty(key)) {
            return;
        }

        // Every expired ad is destroyed and its state cleared; only the delivery below needs a
        // listener.

        Runnable destroy = new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // The state goes even when the value is null or of an unknown type, so a later
                    // load for the key sends a fresh request.
                    adStates.remove(key);
                }

                if (value != null) {
                    // ret records whether the value was a type handled below; only then is the key
                    // removed from the source map. Interstitials count as handled even though
                    // nothing is destroyed, while a PublisherInterstitialAd or any other type
                    // leaves the map untouched.
                    boolean ret = true;

                    if (value instanceof com.facebook.ads.AdView) {
                        ((com.facebook.ads.AdView) value).destroy();
                    } else if (value instanceof NativeBannerAd) {
                        ((NativeBannerAd) value).destroy();
                    } else if (value instanceof NativeContentAd) {
                        ((NativeContentAd) value).destroy();
                    } else if (value instanceof NativeAppInstallAd) {
                        ((NativeAppInstallAd) value).destroy();
                    } else if (value instanceof InterstitialAd) {
                        // interstitial ad couldn't be destroyed
                    } else if (value instanceof PublisherAdView) {
                        ((PublisherAdView) value).destroy();
                    } else {
                        ret = false;
                    }

                    if (ret && map != null) {
                        map.remove(key);
                    }
                }

                // Skipped if the worker handler was never created. Delivery runs after
                // destruction, so a listener receives an ad object that has already been destroyed
                // where its type allows.
                if (workerHandler != null) {
                    workerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            WeakReference<AdResultListener> lstRef;

                            // The global flag is read when this runnable runs, not when the entry
                            // was removed, so a setGlobalListener call in between decides the
                            // route.
                            if (useGlobalListener) {
                                lstRef = globalListenerRef;
                            } else {
                                synchronized (listenerRefs) {
                                    lstRef = listenerRefs.get(key.hashCode());
                                }
                            }

                            AdResultListener lst = lstRef != null ? lstRef.get() : null;
                            if (lst != null) {
                                lst.onAdEvent(key, value);
                            }
                        }
                    });
                }
            }
        };

        // On the main thread the destroy runs inline before this method returns; elsewhere it is
        // queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            destroy.run();
        } else {
            mainHandler.post(destroy);
        }
    }

    /**
     * Each field is built as an ExpiringCache in the constructor, so each test passes and all
     * seven caches get the same new lifetime, in the same unit the constructor uses.
     */
    public void setCacheDuration(long duration) {
        if (facebookBanners instanceof ExpiringCache) {
            ((ExpiringCache) facebookBanners).setExpireDuration(duration);
        }

        if (nativeBannerAds instanceof ExpiringCache) {
            ((ExpiringCache) nativeBannerAds).setExpireDuration(duration);
        }

        if (nativeAds instanceof ExpiringCache) {
            ((ExpiringCache) nativeAds).setExpireDuration(duration);
        }

        if (interstitialAds instanceof ExpiringCache) {
            ((ExpiringCache) interstitialAds).setExpireDuration(duration);
        }

        if (publisherBanners instanceof ExpiringCache) {
            ((ExpiringCache) publisherBanners).setExpireDuration(duration);
        }

        if (loadingPublisherBanners instanceof ExpiringCache) {
            ((ExpiringCache) loadingPublisherBanners).setExpireDuration(duration);
        }

        if (publisherInterstitialAds instanceof ExpiringCache) {
            ((ExpiringCache) publisherInterstitialAds).setExpireDuration(duration);
        }
    }

    /**
     * There is no failed value; a failed load removes the entry, returning the unit to absent.
     */
    public enum AdState {
        LOADING,
        LOADED
    }

    /**
     * The holder class is initialized on the first call, which constructs the instance and starts
     * the worker thread.
     */
    public static AdController getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * With cache false this never creates the SDK instance, so pause, resume, show, destroy and
     * isRewardedAdLoaded act only on one created earlier. The instance is obtained with the
     * Activity of the first call that creates it.
     */
    @Nullable
    private RewardedVideoAd getRewardedVideoAd(@NonNull Activity context, boolean cache) {
        if (rewardedVideoAd == null && cache) {
            rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
        }
        return rewardedVideoAd;
    }

    public void loadRewardedAd(@NonNull Activity context, @NonNull String adUnitId, boolean force) {
        // With ads off and no force, an existing instance is destroyed, but the field still refers
        // to it afterwards.
        if (!force && !AdConfig2.isAdEnabled()) {
            RewardedVideoAd rewardedVideoAd = getRewardedVideoAd(context, false);
            if (rewardedVideoAd != null) {
                rewardedVideoAd.destroy(context);
            }
            return;
        }

        // This path creates the instance if needed; each call sends a new request with a default
        // AdRequest, with no check on whether one is already loaded.
        RewardedVideoAd rewardedVideoAd = getRewardedVideoAd(context, true);
        if (rewardedVideoAd != null) {
            rewardedVideoAd.loadAd(adUnitId, new AdRequest.Builder().build());
        }
    }

    public void loadRewardedAd(@NonNull Activity context, @NonNull String adUnitId) {
        loadRewardedAd(context, adUnitId, false);
    }

    public void setRewardedListener(@NonNull Activity context, @Nullable RewardedVideoAdListener listener) {
        setRewardedListener(context, listener, false);
    }

    /**
     * With ads off and no force, the listener is not attached and no instance is created.
     */
    public void setRewardedListener(@NonNull Activity context, @Nullable RewardedVideoAdListener listener, boolean force) {
        if (!force && !AdConfig2.isAdEnabled()) {
            return;
        }

        RewardedVideoAd rewardedVideoAd = getRewardedVideoAd(context, true);
        if (rewardedVideoAd != null) {
            rewardedVideoAd.setRewardedVideoAdListener(listener);
        }
    }

    public void destroyRewardedAd(@NonNull Activity context) {
        destroyRewardedAd(context, false);
    }

    /**
     * Unlike the disabled branch of loadRewardedAd, this does nothing at all when ads are off and
     * not forced.
     */
    public void destroyRewardedAd(@NonNull Activity context, boolean force) {
        if (!force && !AdConfig2.isAdEnabled()) {
            return;
        }

        RewardedVideoAd rewardedVideoAd = getRewardedVideoAd(context, false);
        if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy(context);
        }
    }

    public void resumeRewardedAd(@NonNull Activity context) {
        resumeRewardedAd(context, false);
    }

    public void resumeRewardedAd(@NonNull Activity context, boolean force) {
        if (!force && !AdConfig2.isAdEnabled()) {
            return;
        }

        RewardedVideoAd rewardedVideoAd = getRewardedVideoAd(context, false);
        if (rewardedVideoAd != null) {
            rewardedVideoAd.resume(context);
        }
    }

    public void pauseRewardedAd(@NonNull Activity context) {
        pauseRewardedAd(context, false);
    }

    public void pauseRewardedAd(@NonNull Activity context, boolean force) {
        if (!force && !AdConfig2.isAdEnabled()) {
            return;
        }

        RewardedVideoAd rewardedVideoAd = getRewardedVideoAd(context, false);
        if (rewardedVideoAd != null) {
            rewardedVideoAd.pause(context);
        }
    }

    /**
     * Not gated by the ad switch; reads false until an instance exists.
     */
    public boolean isRewardedAdLoaded(@NonNull Activity context) {
        RewardedVideoAd rewardedVideoAd = getRewardedVideoAd(context, false);
        return rewardedVideoAd == null ? false : rewardedVideoAd.isLoaded();
    }

    public void showRewardedAd(@NonNull Activity context, boolean force) {
        if (!force && !AdConfig2.isAdEnabled()) {
            return;
        }

        RewardedVideoAd rewardedVideoAd = getRewardedVideoAd(context, false);
        if (rewardedVideoAd != null) {
            rewardedVideoAd.show();
        }
    }

    public void showRewardedAd(@NonNull Activity context) {
        showRewardedAd(context, false);
    }

    /**
     * Passes an AdChoices placement value of 3 and force false on to the fuller overloads.
     */
    public void loadNativeAd(Context mContext, String placement_id, final AdCallback mCallback,
                             boolean reloadOnImpression) {
        loadNativeAd(mContext, placement_id, mCallback, reloadOnImpression, 3);
    }

    public void loadNativeAd(Context mContext, String placement_id, final AdCallback mCallback,
                             boolean reloadOnImpression, int adChoicesPosition) {
        loadNativeAd(mContext, placement_id, mCallback, reloadOnImpression, adChoicesPosition, false);
    }

    /**
     * Results come back through callback; with reloadOnImpression, each impression asks for the
     * next ad for the same unit.
     */
    public void loadNativeAd(final Context mContext, final String placement_id,
                             final AdCallback callback, final boolean reloadOnImpression, final int adChoicesPosition,
                             final boolean force) {
        // Disabled and not forced: every cache and state is wiped, not only this unit's, before
        // the callback hears the failure.
        if (!force && !AdConfig2.isAdEnabled()) {
            clearAds();
            if (callback != null) {
                callback.onAdFailed("Ad Not Enabled");
            }
            return;
        }

        // This failure leaves adStates untouched, so it does not block a later valid call.
        if (mContext == null || TextUtils.isEmpty(placement_id)) {
            if (callback != null) {
                callback.onAdFailed("context is null or admob_ad_unit_id is't exist");
            }
            return;
        }

        AdState state;

        // The check and the LOADING mark share one lock hold, so two concurrent callers cannot
        // both start a request; the second one sees LOADING.
        synchronized (lock) {
            state = adStates.get(placement_id);
            if (state == null) {
                adStates.put(placement_id, AdState.LOADING);
            }
        }

        // LOADED hands back the cached ad without removing it; LOADING returns with no callback at
        // all, so a caller arriving during a load never hears the result. A LOADED state whose
        // cache entry is gone yields onAdLoaded with null.
        if (state != null) {
            switch (state) {
                case LOADED:
                    if (callback != null) {
                        callback.onAdLoaded(nativeAds.get(placement_id));
                    }
                    break;
            }
            return;
        }

        // Either format may arrive; whichever does is cached under the same id, and the state gate
        // has allowed only one request for it.
        AdLoader.Builder builder = new AdLoader.Builder(mContext.getApplicationContext(), placement_id)
                .forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                    @Override
                    public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
                        // The switch is checked again on arrival, since it may have been turned
                        // off while the request was in flight; the ad is then not cached, and
                        // clearAds also drops the LOADING mark.
                        if (!force && !AdConfig2.isAdEnabled()) {
                            clearAds();
                            if (callback != null) {
                                callback.onAdFailed("Ad Not Enabled");
                            }
                            return;
                        }
                        // The cache is filled before the state flips to LOADED, so a caller that
                        // sees LOADED finds the ad.
                        nativeAds.put(placement_id, nativeAppInstallAd);
                        synchronized (lock) {
                            adStates.put(placement_id, AdState.LOADED);
                        }
                        if (callback != null) {
                            callback.onAdLoaded(nativeAppInstallAd);
                        }
                    }
                }).forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                    @Override
                    public void onContentAdLoaded(NativeContentAd nativeContentAd) {
                        if (!force && !AdConfig2.isAdEnabled()) {
                            clearAds();
                            if (callback != null) {
                                callback.onAdFailed("Ad Not Enabled");
                            }
                            return;
                        }
                        nativeAds.put(placement_id, nativeContentAd);
                        synchronized (lock) {
                            adStates.put(placement_id, AdState.LOADED);
                        }
                        if (callback != null) {
                            callback.onAdLoaded(nativeContentAd);
                        }
                    }
                });
        // SDK-level events; load success is reported by the format listeners above, so onAdLoaded
        // here only calls super.
        AdListener adListener = new AdListener() {

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                if (callback != null) {
                    callback.onAdClosed();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                synchronized (lock) {
                    adStates.remove(placement_id);
                }
                if (callback != null) {
                    callback.onAdFailed("admob has Failed, errorCode: " + errorCode);
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                if (callback != null) {
                    callback.onAdOpened();
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                if (callback != null) {
                    callback.onAdClicked();
                }
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
                if (callback != null) {
                    callback.onAdImpression();
                }
                // The reload uses the four-argument overload, so it runs with placement 3, no
                // force and a null callback, not this call's values. If the shown ad is still
                // cached the state is LOADED and the reload does nothing; after takeNativeAd has
                // cleared the state, a new request goes out.
                if (reloadOnImpression) {
                    loadNativeAd(mContext, placement_id, null, reloadOnImpression);
                }
            }
        };
        builder.withAdListener(adListener);
        // Requests a single image, video that starts muted, and the caller's AdChoices placement.
        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setRequestMultipleImages(false)
                .setVideoOptions(new VideoOptions.Builder().setStartMuted(true).build())
                .setAdChoicesPlacement(adChoicesPosition)
                .build();
        // The AdLoader built here is discarded. loadAd builds another loader from the same
        // builder and uses that one.
        builder.withNativeAdOptions(adOptions).build();
        // Passing force through keeps a forced load from being cancelled by the switch check
        // inside loadAd.
        loadAd(builder, AdConfig2.isTestDeviceEnabled(), force);

    }

    /**
     * Same state gate as loadNativeAd, for Facebook native banners; there is no force flag, so the
     * ad switch always applies.
     */
    public void loadNativeBannerAd(final Context context, final String placementId,
                                   final AdCallback callback, final boolean reloadOnImpression) {
        if (!AdConfig2.isAdEnabled()) {
            clearAds();
            if (callback != null) {
                callback.onAdFailed("Ad Not Enabled");
            }
            return;
        }

        if (context == null || TextUtils.isEmpty(placementId)) {
            if (callback != null) {
                callback.onAdFailed("context is null or placement_id is't exist");
            }
            return;
        }

        AdState state;

        synchronized (lock) {
            state = adStates.get(placementId);
            if (state == null) {
                adStates.put(placementId, AdState.LOADING);
            }
        }

        if (state != null) {
            switch (state) {
                case LOADED:
                    if (callback != null) {
                        callback.onAdLoaded(nativeBannerAds.get(placementId));
                    }
                    break;
            }
            return;
        }

        // The SDK object is built with the caller's context as given, unlike the AdMob native
        // path, which passes the application context to its builder.
        final NativeBannerAd banner = new NativeBannerAd(context, placementId);

        banner.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Failure clears the state so a later call can retry.
                synchronized (lock) {
                    adStates.remove(placementId);
                }
                if (callback != null) {
                    callback.onAdFailed("admob has Failed, errorCode: " + adError.getErrorMessage());
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (!AdConfig2.isAdEnabled()) {
                    clearAds();
                    if (callback != null) {
                        callback.onAdFailed("Ad Not Enabled");
                    }
                    return;
                }
                // Cache first, then state, as in the AdMob native path.
                nativeBannerAds.put(placementId, banner);
                synchronized (lock) {
                    adStates.put(placementId, AdState.LOADED);
                }
                if (callback != null) {
                    callback.onAdLoaded(banner);
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                if (callback != null) {
                    callback.onAdClicked();
                }
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                if (callback != null) {
                    callback.onAdImpression();
                }
                // Reloads with a null callback; the state gate makes this a no-op while the shown
                // banner is still cached under LOADED.
                if (reloadOnImpression) {
                    loadNativeBannerAd(context, placementId, null, reloadOnImpression);
                }
            }
        });
        banner.loadAd();
    }

    /**
     * Like loadNativeBannerAd but for a Facebook AdView of the given size; the view itself is what
     * gets cached and handed to the callback.
     */
    public void loadFacebookBanner(final Context context, final String placementId,
                                   final AdCallback callback, final AdSize adSize, final boolean reloadOnImpression) {
        if (!AdConfig2.isAdEnabled()) {
            clearAds();
            if (callback != null) {
                callback.onAdFailed("Ad Not Enabled");
            }
            return;
        }

        if (context == null || TextUtils.isEmpty(placementId)) {
            if (callback != null) {
                callback.onAdFailed("context is null or placement_id is't exist");
            }
            return;
        }

        AdState state;

        synchronized (lock) {
            state = adStates.get(placementId);
            if (state == null) {
                adStates.put(placementId, AdState.LOADING);
            }
        }

        if (state != null) {
            switch (state) {
                case LOADED:
                    if (callback != null) {
                        callback.onAdLoaded(facebookBanners.get(placementId));
                    }
                    break;
            }
            return;
        }

        final com.facebook.ads.AdView banner = new com.facebook.ads.AdView(context, placementId, adSize);

        banner.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                synchronized (lock) {
                    adStates.remove(placementId);
                }
                if (callback != null) {
                    callback.onAdFailed("admob has Failed, errorCode: " + adError.getErrorMessage());
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (!AdConfig2.isAdEnabled()) {
                    clearAds();
                    if (callback != null) {
                        callback.onAdFailed("Ad Not Enabled");
                    }
                    return;
                }
                facebookBanners.put(placementId, banner);
                synchronized (lock) {
                    adStates.put(placementId, AdState.LOADED);
                }
                if (callback != null) {
                    callback.onAdLoaded(banner);
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                if (callback != null) {
                    callback.onAdClicked();
                }
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                if (callback != null) {
                    callback.onAdImpression();
                }
                if (reloadOnImpression) {
                    // The reload keeps the same size and only requests anew once
                    // takeFacebookBanner has cleared the state.
                    loadFacebookBanner(context, placementId, null, adSize, reloadOnImpression);
                }
            }
        });
        banner.loadAd();
    }

    /**
     * Load AdMob Ad.
     *
     * @return true if loading successfully
     */
    public boolean loadAd(@NonNull AdLoader.Builder builder, boolean useTestDevice) {
        return loadAd(builder, useTestDevice, false);
    }

    /**
     * Each call builds a new AdLoader from the builder and sends one request; the result only says
     * whether a request was sent, not whether an ad arrived.
     */
    public boolean loadAd(@NonNull AdLoader.Builder builder, boolean useTestDevice, boolean force) {
        if (!force && !AdConfig2.isAdEnabled()) {
            clearAds();
            return false;
        }

        AdRequest.Builder requestBuilder = new AdRequest.Builder();
        if (useTestDevice) {
            // Marks the request as coming from a registered test device when the caller asks for
            // it.
            requestBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        }
        builder.build().loadAd(requestBuilder.build());
        return true;
    }

    /**
     * Load ad for Google AdX.
     *
     * @param context    context
     * @param adUnitId   ad unit id
     * @param size       AdMob ad size
     * @param callback   ad callback
     * @param extraLabel extra message attached for analysis purpose
     */
    @Deprecated
    public void loadAdMobBanner(@NonNull final Context context, @NonNull final String adUnitId,
                                @NonNull com.google.android.gms.ads.AdSize size, @NonNull final AdCallback callback,
                                @NonNull final String extraLabel) {
        // Reorders the arguments into the varargs overload with a single size.
        loadAdMobBanner(context, adUnitId, callback, extraLabel, size);
    }

    /**
     * Loads a publisher banner view and caches it in publisherBanners once loaded. callback is
     * called without null checks throughout, so it must not be null.
     */
    public void loadAdMobBanner(@NonNull final Context context, @NonNull final String adUnitId,
                                @NonNull final AdCallback callback, @NonNull final String extraLabel,
                                @NonNull com.google.android.gms.ads.AdSize... adSize) {
        if (!AdConfig2.isAdEnabled()) {
            clearAds();
            callback.onAdFailed("Ad Not Enabled");
            return;
        }

        // An empty id fails before any state is recorded.
        if (TextUtils.isEmpty(adUnitId)) {
            callback.onAdFailed("AdUnitId is null, adUnitId: " + adUnitId);
            return;
        }

        AdState state;

        synchronized (lock) {
            state = adStates.get(adUnitId);
            if (state == null) {
                adStates.put(adUnitId, AdState.LOADING);
            }
        }

        // LOADED hands back the cached view without removing it; LOADING returns with no callback.
        if (state != null) {
            switch (state) {
                case LOADED:
                    callback.onAdLoaded(publisherBanners.get(adUnitId));
                    break;
                case LOADING:
                    // do nothing
                    break;
            }
            return;
        }

        // Stored as in flight before any request, so its listener can later check that it is still
        // the current view for the id.
        final PublisherAdView publisherView = new PublisherAdView(context);
        loadingPublisherBanners.put(adUnitId, publisherView);
        publisherView.setAdSizes(adSize);
        publisherView.setAdUnitId(adUnitId);

        publisherView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Analytics events are sent only for the one unit id compared here; this one
                // records the load result as 1.
                if (TextUtils.equals(adUnitId, "YOUR_ADX_BANNER_AD_UNIT_ID")) {
                    Bundle params = new Bundle();
                    params.putString("RESULT", "1");
                    Analytics.logEvent(AppContextHolder.getAppContext(), "AD", "ADX", "FINISH_LOADING", params);
                }

                // If the switch was turned off mid-load, the wipe also drops this view from the
                // in-flight map.
                if (!AdConfig2.isAdEnabled()) {
                    clearAds();
                    callback.onAdFailed("Ad Not Enabled");
                    return;
                }

                // Removing the view from the in-flight map is what allows the promotion. If
                // clearAds or expiry already removed it, or a newer request took its place, the
                // load is ignored and the callback is not invoked.
                PublisherAdView preloadedView = loadingPublisherBanners.remove(adUnitId, publisherView) ? publisherView : null;

                // Any later onAdLoaded from this same view finds it no longer in flight, so the
                // promotion and the callback are both skipped.
                if (preloadedView != null) {
                    if (TextUtils.equals(adUnitId, "YOUR_ADX_BANNER_AD_UNIT_ID")) {
                        boolean isInMap = publisherBanners.containsKey(adUnitId);
                        String sIsInMap = isInMap ? "1" : "0";

                        Bundle params = new Bundle();
                        params.putString("CONTAIN_KEY", sIsInMap);
                        Analytics.logEvent(AppContextHolder.getAppContext(), "AD", "ADX", "PUT_TO_MAP", params);
                    }

                    publisherBanners.put(adUnitId, preloadedView);

                    synchronized (lock) {
                        adStates.put(adUnitId, AdState.LOADED);
                    }

                    callback.onAdLoaded(publisherView);
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (TextUtils.equals(adUnitId, "YOUR_ADX_BANNER_AD_UNIT_ID")) {
                    Bundle params = new Bundle();
                    params.putString("RESULT", "0");
                    Analytics.logEvent(AppContextHolder.getAppContext(), "AD", "ADX", "FINISH_LOADING", params);
                }

                // Only the current in-flight view may reset the state; a stale view's failure
                // still reaches its own callback but leaves a newer request's LOADING mark alone.
                if (loadingPublisherBanners.get(adUnitId) == publisherView) {
                    synchronized (lock) {
                        adStates.remove(adUnitId);
                    }

                    loadingPublisherBanners.remove(adUnitId);
                }

                callback.onAdFailed("Error code: " + errorCode);
            }

            @Override
            public void onAdClicked() {
                callback.onAdClicked();
            }

            @Override
            public void onAdClosed() {
                callback.onAdClosed();
            }

            @Override
            public void onAdLeftApplication() {
                callback.onAdLeftApplication();
            }

            @Override
            public void onAdOpened() {
                callback.onAdOpened();
            }

            @Override
            public void onAdImpression() {
                callback.onAdImpression();
            }
        });

        // Sent with a default request; the request-start analytics event below fires after loadAd
        // returns and carries extraLabel as its reason.
        publisherView.loadAd(new PublisherAdRequest.Builder().build());

        if (TextUtils.equals(adUnitId, "YOUR_ADX_BANNER_AD_UNIT_ID")) {
            Bundle params = new Bundle();
            params.putString("REASON", extraLabel);
            Analytics.logEvent(AppContextHolder.getAppContext(), "AD", "ADX", "REQUEST_LOAD_AD", params);
        }
    }

    /**
     * Load interstitial ad for Google AdX.
     *
     * @param context  context
     * @param unitId   ad unit id
     * @param callback ad callback
     */
    public void loadPublisherInterstitial(@NonNull final Context context, @NonNull final String unitId, @NonNull final AdCallback callback) {
        // Tracks each unit by presence in publisherInterstitialAds rather than adStates.
        if (!AdConfig2.isAdEnabled()) {
            clearAds();
            if (callback != null) {
                callback.onAdFailed("Ad Not Enabled");
            }
            return;
        }

        // Unlike the other loaders, this failure only logs; the callback is not called.
        if (TextUtils.isEmpty(unitId) || context == null) {
            Log.e(logTag, "preLoadInterstitialAd: " + unitId);
            return;
        }

        // Any cached entry, loaded or still loading, blocks a new request. A failed one is
        // dropped, so the unit can load again.
        PublisherInterstitialAd preloaded = publisherInterstitialAds.get(unitId);
        if (preloaded != null) {
            return;
        }

        final PublisherInterstitialAd interstitial = new PublisherInterstitialAd(context);
        // Cached before loadAd, so the check above sees the unit as busy for the whole request;
        // onAdFailedToLoad removes it again.
        publisherInterstitialAds.put(unitId, interstitial);
        interstitial.setAdUnitId(unitId);

        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (!AdConfig2.isAdEnabled()) {
                    clearAds();
                    callback.onAdFailed("Ad Not Enabled");
                    return;
                }
                // Delivers what is cached under the unit at this moment, which is null if clearAds
                // or a take has already removed it.
                callback.onAdLoaded(publisherInterstitialAds.get(unitId));
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // The two-argument remove drops the entry only if it is still this instance, so a
                // failure cannot evict a newer request.
                publisherInterstitialAds.remove(unitId, interstitial);
                callback.onAdFailed("Error code: " + errorCode);
            }

            @Override
            public void onAdClicked() {
                callback.onAdClicked();
            }

            @Override
            public void onAdClosed() {
                callback.onAdClosed();
            }

            @Override
            public void onAdLeftApplication() {
                callback.onAdLeftApplication();
            }

            @Override
            public void onAdOpened() {
                callback.onAdOpened();
            }

            @Override
            public void onAdImpression() {
                callback.onAdImpression();
            }
        });

        interstitial.loadAd(new PublisherAdRequest.Builder().build());
    }

    /**
     * Looks only at the cache; a missing or still-loading instance reads as false.
     */
    public boolean isPublisherInterstitialLoaded(String adUnitId) {
        if (TextUtils.isEmpty(adUnitId)) {
            return false;
        }

        PublisherInterstitialAd ad = publisherInterstitialAds.get(adUnitId);

        if (ad == null) {
            return false;
        }

        return ad.isLoaded();
    }

    /**
     * Reads adStates, so it answers for the native, native banner, Facebook banner and publisher
     * banner paths, and is false for interstitial units, which never set a state.
     */
    public boolean isAdLoading(String adUnitId) {
        if (TextUtils.isEmpty(adUnitId)) {
            return false;
        }

        return adStates.get(adUnitId) == AdState.LOADING;
    }

    /**
     * Removing the loaded instance hands it to the caller and frees the unit, so the next
     * loadPublisherInterstitial call requests again.
     */
    @Nullable
    public PublisherInterstitialAd takePublisherInterstitial(String adUnitId) {
        if (!isPublisherInterstitialLoaded(adUnitId)) {
            return null;
        }

        return publisherInterstitialAds.remove(adUnitId);
    }

    /**
     * Loads with no callback, so the result is visible only through the cache and
     * isInterstitialLoaded.
     */
    public void preloadInterstitialAd(final Context context, @NonNull String unitId, final boolean reloadOnImpression) {
        if (TextUtils.isEmpty(unitId) || context == null) {
            Log.e(logTag, "preLoadInterstitialAd: " + unitId);
            return;
        }

        loadInterstitialAd(context, unitId, reloadOnImpression, null);
    }

    /**
     * Fills nativeAds for a later take without telling any caller; it passes the caller's context
     * directly and a fixed AdChoices placement of 3.
     */
    public void preloadNativeAd(final Context context, @NonNull final String adUnitId) {
        if (!AdConfig2.isAdEnabled()) {
            clearAds();
            return;
        }

        if (TextUtils.isEmpty(adUnitId) || context == null) {
            Log.e(logTag, "preLoadInterstitialAd: " + adUnitId);
            return;
        }


        // Any existing state, loading or loaded, ends the preload.
        synchronized (lock) {
            AdState state = adStates.get(adUnitId);
            if (state != null) {
                return;
            }
            adStates.put(adUnitId, AdState.LOADING);
        }

        AdLoader.Builder builder = new AdLoader.Builder(context, adUnitId)
                .forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                    @Override
                    public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
                        // Ads turned off during the request: the ad is dropped and every cache and
                        // state is wiped.
                        if (!AdConfig2.isAdEnabled()) {
                            clearAds();
                            return;
                        }

                        nativeAds.put(adUnitId, nativeAppInstallAd);
                        synchronized (lock) {
                            adStates.put(adUnitId, AdState.LOADED);
                        }
                    }
                }).forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                    @Override
                    public void onContentAdLoaded(NativeContentAd nativeContentAd) {
                        if (!AdConfig2.isAdEnabled()) {
                            clearAds();
                            return;
                        }

                        nativeAds.put(adUnitId, nativeContentAd);
                        synchronized (lock) {
                            adStates.put(adUnitId, AdState.LOADED);
                        }
                    }
                });
        // On failure the key goes back to absent, so that a later load or preload can retry.
        builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.e(logTag, "preload onAdFailedToLoad! errorCode:: " + errorCode + " ");
                synchronized (lock) {
                    adStates.remove(adUnitId);
                }
            }

            @Override
            public void onAdLoaded() {
                Log.e(logTag, "onAdLoaded");

            }

            // After a close the preload runs again; it only requests if the state was cleared
            // meanwhile, for instance by a take.
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                Log.e(logTag, "AdColose");
                preloadNativeAd(context, adUnitId);
            }
        });
        NativeAdOptions nativeAdOptions = new NativeAdOptions.Builder()
                .setAdChoicesPlacement(3).build();
        builder.withNativeAdOptions(nativeAdOptions);
        // The two-argument loadAd is not forced, so disabled ads clear all caches instead of
        // loading.
        loadAd(builder, AdConfig2.isTestDeviceEnabled());
    }

    /**
     * Receives entries leaving the caches through onEntryRemoved, with the value already destroyed
     * where its type allows; called on the worker thread.
     */
    public interface AdResultListener {
        @WorkerThread
        void onAdEvent(@NonNull final String adUnitId, @Nullable Object ad);
    }

    /**
     * These checks return false while ads are off or only interstitials are allowed, even if an ad
     * sits in the cache.
     */
    public boolean hasNativeAd(@NonNull String adUnitId) {
        return isAdAvailable(adUnitId, nativeAds);
    }

    public boolean hasFacebookBanner(@NonNull String adUnitId) {
        return isAdAvailable(adUnitId, facebookBanners);
    }

    public boolean hasNativeBanner(@NonNull String adUnitId) {
        return isAdAvailable(adUnitId, nativeBannerAds);
    }

    public boolean hasPublisherBanner(@NonNull String adUnitId) {
        return isAdAvailable(adUnitId, publisherBanners);
    }

    /**
     * The maps passed here are ConcurrentHashMaps, which reject null values, so a non-null get
     * means the key is present.
     */
    private boolean isAdAvailable(@NonNull String adUnitId, @NonNull Map ads) {
        return AdConfig2.isAdEnabled()
                && !AdConfig2.isInterstitialOnly()
                && ads.get(adUnitId) != null;
    }

    public NativeAd takeNativeAd(String placement_id) {
        return takeNativeAd(placement_id, false);
    }

    /**
     * Forced takes ignore the ad switch but still return null in interstitial-only mode. On
     * success the state is cleared before the ad is removed and returned, so the next load for the
     * unit sends a new request.
     */
    public NativeAd takeNativeAd(String placement_id, boolean force) {
        if (!force && !AdConfig2.isAdEnabled()) {
            return null;
        }

        if (TextUtils.isEmpty(placement_id) || AdConfig2.isInterstitialOnly()) {
            return null;
        }
        if (nativeAds != null && nativeAds.containsKey(placement_id) && nativeAds.get(placement_id) != null) {
            synchronized (lock) {
                adStates.remove(placement_id);
            }

            return nativeAds.remove(placement_id);
        }
        return null;
    }

    /**
     * Same take pattern as takeNativeAd for Facebook banners, with no force option.
     */
    public com.facebook.ads.AdView takeFacebookBanner(String placement_id) {
        if (!AdConfig2.isAdEnabled()) {
            return null;
        }

        if (TextUtils.isEmpty(placement_id) || AdConfig2.isInterstitialOnly()) {
            return null;
        }
        if (facebookBanners != null && facebookBanners.containsKey(placement_id) && facebookBanners.get(placement_id) != null) {
            synchronized (lock) {
                adStates.remove(placement_id);
            }

            return facebookBanners.remove(placement_id);
        }
        return null;
    }

    /**
     * Same take pattern for Facebook native banners.
     */
    public NativeBannerAd takeNativeBanner(String placement_id) {
        if (!AdConfig2.isAdEnabled()) {
            return null;
        }

        if (TextUtils.isEmpty(placement_id) || AdConfig2.isInterstitialOnly()) {
            return null;
        }
        if (nativeBannerAds != null && nativeBannerAds.containsKey(placement_id) && nativeBannerAds.get(placement_id) != null) {
            synchronized (lock) {
                adStates.remove(placement_id);
            }

            return nativeBannerAds.remove(placement_id);
        }
        return null;
    }

    /**
     * Same take pattern for publisher banners, with one analytics event before the removal for the
     * unit compared here.
     */
    @Nullable
    public PublisherAdView takePublisherBanner(@NonNull String adUnitId) {
        if (!AdConfig2.isAdEnabled() || TextUtils.isEmpty(adUnitId) || AdConfig2.isInterstitialOnly()) {
            return null;
        }
        if (publisherBanners != null && publisherBanners.containsKey(adUnitId) && publisherBanners.get(adUnitId) != null) {
            synchronized (lock) {
                adStates.remove(adUnitId);
            }

            if (TextUtils.equals(adUnitId, "YOUR_ADX_BANNER_AD_UNIT_ID")) {
                boolean isInMap = publisherBanners.containsKey(adUnitId);
                String sIsInMap = isInMap ? "1" : "0";

                Bundle params = new Bundle();
                params.putString("CONTAIN_KEY", sIsInMap);
                Analytics.logEvent(AppContextHolder.getAppContext(), "AD", "ADX", "REMOVE_FROM_MAP", params);
            }

            return publisherBanners.remove(adUnitId);
        }
        return null;
    }

    /**
     * Checks presence only, not whether the cached view still holds a loaded ad.
     */
    public boolean isPublisherBannerReady(@NonNull String adUnitId) {
        return AdConfig2.isAdEnabled()
                && !TextUtils.isEmpty(adUnitId)
                && !AdConfig2.isInterstitialOnly()
                && (publisherBanners != null && publisherBanners.containsKey(adUnitId));
    }

    public boolean hasLoadingState(@NonNull String adUnitId) {
        return hasState(adUnitId, AdState.LOADING);
    }

    public boolean hasLoadedState(@NonNull String adUnitId) {
        return hasState(adUnitId, AdState.LOADED);
    }

    /**
     * The ad switch, an empty id and interstitial-only mode make both state checks false whatever
     * state is stored.
     */
    private boolean hasState(@NonNull String adUnitId, @NonNull AdState state) {
        if (!AdConfig2.isAdEnabled() || TextUtils.isEmpty(adUnitId) || AdConfig2.isInterstitialOnly()) {
            return false;
        }

        synchronized (lock) {
            return state == adStates.get(adUnitId);
        }
    }

    /**
     * Creates a new InterstitialAd on every call, with no state gate, and caches it only once it
     * has loaded.
     */
    public void loadInterstitialAd(final Context context, @NonNull final String adUnitId,
                                   final boolean reloadOnImpression, final AdCallback callback) {
        if (!AdConfig2.isAdEnabled()) {
            clearAds();
            if (callback != null) {
                callback.onAdFailed("Ad Not Enabled");
            }
            return;
        }

        if (TextUtils.isEmpty(adUnitId) || context == null) {
            if (callback != null) {
                callback.onAdFailed("context or admob_ad_unit_id is null");
            }
            return;
        }

        final InterstitialAd interstitial = new InterstitialAd(context.getApplicationContext());
        interstitial.setAdUnitId(adUnitId);
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                if (callback != null) {
                    callback.onAdClosed();
                }

                if (reloadOnImpression) {
                    // showInterstitialAd took the shown instance out; it goes back for the reload.
                    interstitialAds.putIfAbsent(adUnitId, interstitial);
                    // Example: showInterstitialAd removed instance A and A closes; the cache is
                    // empty, so A goes back and, being neither loaded nor loading, is asked for a
                    // new ad. If instance B loaded meanwhile, putIfAbsent keeps B and, B being
                    // loaded, nothing is requested.
                    reloadInterstitial(adUnitId);
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                String errorMsg;
                // Codes 0 to 3 map to names and anything else to UNKNOWN; the name, not the
                // number, reaches the callback.
                switch (errorCode) {
                    case 0:
                        errorMsg = "INTERNAL_ERROR";
                        break;
                    case 1:
                        errorMsg = "NVALID_REQUEST";
                        break;
                    case 2:
                        errorMsg = "NETWORK_ERROR";
                        break;
                    case 3:
                        errorMsg = "NO_FILL";
                        break;
                    default:
                        errorMsg = "UNKNOWN";
                        break;
                }
                Log.e(logTag, "AdFailedToLoad errorCode: " + errorCode + " errorMsg: "
                        + errorMsg);
                if (callback != null) {
                    callback.onAdFailed(errorMsg);
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (callback != null) {
                    // The callback hears about the load before the interstitial is cached. A
                    // showInterstitialAd call made from inside onAdLoaded will not find it yet.
                    callback.onAdLoaded(interstitial);
                }
                if (interstitialAds != null) {
                    // put replaces an earlier instance for the unit, so the newest loaded one is
                    // what showInterstitialAd finds.
                    interstitialAds.put(adUnitId, interstitial);
                }
            }
        });

        if (!interstitial.isLoading() && !interstitial.isLoaded()) {
            interstitial.loadAd(new AdRequest.Builder().build());
            if (callback != null) {
                // onAdLeftApplication is used here to signal that a request has started.
                // createAdCallback maps it to onAdStart.
                callback.onAdLeftApplication();
            }
            Log.d(logTag, "mInterstitialAd init");
        } else {
            if (callback != null) {
                callback.onAdFailed("InterstitialAd is not init");
            }
        }
    }

    /**
     * Load a native ad; if it fails, load the default interstitial ad instead.
     *
     * @param context    the context
     * @param adUnitId   native ad unit id
     * @param adCallback callback
     */
    public void loadNativeAdWithFallback(final Context context, @Nullable final String adUnitId,
                                         final AdShowCallback adCallback) {
        loadNativeAdWithFallback(context, adUnitId, adCallback, 3);
    }

    /**
     * Null context, null adCallback or an empty id return without calling adCallback. The native
     * load is not forced and does not reload on impression.
     */
    public void loadNativeAdWithFallback(final Context context, @Nullable final String adUnitId,
                                         final AdShowCallback adCallback, final int choicePos) {
        if (context == null || adCallback == null || TextUtils.isEmpty(adUnitId)) {
            return;
        }

        loadNativeAd(context, adUnitId, new AdCallback() {
            @Override
            public void onAdLeftApplication() {
                adCallback.onAdLeftApplication();
            }

            @Override
            public void onAdLoaded(Object object) {
                adCallback.onAdLoaded(object);
            }

            @Override
            public void onAdFailed(String errMsg) {
                // Example: with ads off, the native load fails with Ad Not Enabled, adCallback
                // hears that, and the fallback interstitial fails the same way, so adCallback
                // receives onAdFailed twice. After a real native failure it may instead receive
                // onAdFailed followed by onAdLoaded carrying an InterstitialAd.
                adCallback.onAdFailed(errMsg);

                // Only loaded and failed are forwarded from the fallback; its start, open, close,
                // click and impression events are not passed on.
                loadInterstitialAd(context, AdConfig2.getInterstitialAdUnitId(), false, new AdCallback() {

                    @Override
                    public void onAdLoaded(Object object) {
                        adCallback.onAdLoaded(object);
                    }

                    @Override
                    public void onAdFailed(String errMsg) {
                        adCallback.onAdFailed(errMsg);
                    }
                });
            }

            @Override
            public void onAdClosed() {
                adCallback.onAdClosed();
            }

            @Override
            public void onAdOpened() {
                adCallback.onAdOpened();
            }

            @Override
            public void onAdClicked() {
                adCallback.onAdClicked();
            }

            @Override
            public void onAdImpression() {
                adCallback.onAdImpression();
            }

        }, false, choicePos);
    }

    /**
     * The instance leaves the cache before show, so isInterstitialLoaded turns false at once and a
     * second call cannot show it again. Returns true once show is called, not once the ad is seen.
     */
    public boolean showInterstitialAd(@NonNull String adUnitId) {
        if (!AdConfig2.isAdEnabled()) {
            return false;
        }

        if (TextUtils.isEmpty(adUnitId)) {
            return false;
        }

        if (isInterstitialLoaded(adUnitId)) {
            interstitialAds.remove(adUnitId).show();
            return true;
        } else {
            return false;
        }
    }

    /**
     * The answer comes from the SDK's isLoaded on the cached instance, so a cached instance that
     * is reloading reads as false.
     */
    public boolean isInterstitialLoaded(@NonNull String adUnitId) {
        if (!AdConfig2.isAdEnabled()) {
            return false;
        }

        if (TextUtils.isEmpty(adUnitId)) {
            return false;
        }

        if (interstitialAds != null && interstitialAds.containsKey(adUnitId) && interstitialAds.get(adUnitId) != null) {

            return interstitialAds.get(adUnitId).isLoaded();
        } else {
            return false;
        }
    }

    /**
     * This re-requests only an instance that is still cached and idle. An interstitial loaded
     * with reload on close is put back into the cache when it closes, so that it is found here.
     */
    public static void reloadInterstitial(String adUnitId) {
        // With ads off this wipes every cache through the singleton instead of reloading.
        if (!AdConfig2.isAdEnabled()) {
            AdController.getInstance().clearAds();
            return;
        }

        if (AdController.getInstance().interstitialAds != null && AdController.getInstance().interstitialAds.containsKey(adUnitId) && AdController.getInstance().interstitialAds.get(adUnitId) != null && !AdController.getInstance().interstitialAds.get(adUnitId).isLoaded() && !AdController.getInstance().interstitialAds.get(adUnitId).isLoading()) {
            AdController.getInstance().interstitialAds.get(adUnitId).loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * With a native ad cached, the intent is started with the branding extra and the ad is not
     * taken here; otherwise the default interstitial is tried.
     */
    public boolean showNativeAdForResult(@NonNull Activity activity, String placementId, Intent intent, boolean showAdBtn, int requestCode) {
        if (!AdConfig2.isAdEnabled()) {
            return false;
        }

        // In interstitial-only mode the secondary interstitial is tried and false comes back even
        // if it showed.
        if (AdConfig2.isInterstitialOnly()) {
            showInterstitialAd(AdConfig2.getSecondaryInterstitialAdUnitId());
            return false;
        }

        if (TextUtils.isEmpty(placementId) || intent == null) {
            return false;
        }

        if (nativeAds.containsKey(placementId)
                && nativeAds.get(placementId) != null) {

            intent.putExtra("extra_show_brand", showAdBtn);

            activity.startActivityForResult(intent, requestCode);
            return true;
        }
        return showInterstitialAd(AdConfig2.getInterstitialAdUnitId());
    }

    /**
     * Same decision as showNativeAdForResult, but starts the intent from any context with no
     * result expected.
     */
    public boolean startNativeAdActivity(Context context, String placement_id, Intent intent, boolean showAdBranding) {
        if (!AdConfig2.isAdEnabled()) {
            return false;
        }

        if (AdConfig2.isInterstitialOnly()) {
            showInterstitialAd(AdConfig2.getSecondaryInterstitialAdUnitId());
            return false;
        }

        if (context == null || TextUtils.isEmpty(placement_id) || intent == null) {
            return false;
        }

        if (nativeAds.containsKey(placement_id)
                && nativeAds.get(placement_id) != null) {

            intent.putExtra("extra_show_brand", showAdBranding);
            // The new-task flag lets a context that is not an Activity start the screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intent);
            return true;
        }

        return showInterstitialAd(AdConfig2.getInterstitialAdUnitId());
    }

    /**
     * Always asks for ad branding; the switch check is repeated inside startNativeAdActivity.
     */
    public boolean openNativeAd(Context context, String placement_id, Intent intent) {
        if (!AdConfig2.isAdEnabled()) {
            return false;
        }
        return startNativeAdActivity(context, placement_id, intent, true);
    }

    /**
     * Builds a view for an AdMob app-install or content ad from fixed layouts; any other object,
     * or any exception while binding, yields null.
     */
    public View createAdView(Context context, Object ad) {
        try {
            if (ad instanceof NativeAppInstallAd) {
                NativeAppInstallAdView unifiedAdView;
                unifiedAdView = (NativeAppInstallAdView) LayoutInflater.from(context).
                        inflate(R.layout.mad_splash_ad_admob_app_install_ad_view, null, false);

                TextView nativeAdTitle = unifiedAdView.findViewById(R.id.nativeAdTitle);
                ImageView nativeAdIcon = unifiedAdView.findViewById(R.id.nativeAdIcon);
                TextView nativeAdCallToAction = unifiedAdView.findViewById(R.id.nativeAdCallToAction);
                TextView nativeAdBody = unifiedAdView.findViewById(R.id.nativeAdBody);
                MediaView mediaView = unifiedAdView.findViewById(R.id.nativeAdMedia);

                NativeAd.Image icon = ((NativeAppInstallAd) ad).getIcon();
                // A missing icon leaves the image view as inflated; a missing text view throws on
                // setText and ends in the null return.
                if (icon != null && nativeAdIcon != null) {
                    nativeAdIcon.setImageDrawable(icon.getDrawable());
                }
                nativeAdTitle.setText(((NativeAppInstallAd) ad).getHeadline());
                nativeAdCallToAction.setText(((NativeAppInstallAd) ad).getCallToAction());
                nativeAdBody.setText(((NativeAppInstallAd) ad).getBody());

                ViewUtils.applyStyle(nativeAdCallToAction, true);

                unifiedAdView.setHeadlineView(nativeAdTitle);
                unifiedAdView.setIconView(nativeAdIcon);
                unifiedAdView.setCallToActionView(nativeAdCallToAction);
                unifiedAdView.setBodyView(nativeAdBody);
                unifiedAdView.setMediaView(mediaView);
                // The asset views are registered on the ad view before the ad is attached.
                unifiedAdView.setNativeAd((NativeAppInstallAd) ad);

                return unifiedAdView;
            } else if (ad instanceof NativeContentAd) {
                NativeContentAdView unifiedAdView;
                unifiedAdView = (NativeContentAdView) LayoutInflater.from(context).
                        inflate(R.layout.mad_splash_ad_admob_app_content_ad_view, null, false);

                TextView nativeAdTitle = unifiedAdView.findViewById(R.id.nativeAdTitle);
                ImageView nativeAdIcon = unifiedAdView.findViewById(R.id.nativeAdIcon);
                // Content ads are read for their logo, not an icon; it fills the same image view
                // and is registered as the logo view.
                NativeAd.Image logo = ((NativeContentAd) ad).getLogo();
                TextView nativeAdCallToAction = unifiedAdView.findViewById(R.id.nativeAdCallToAction);
                TextView nativeAdBody = unifiedAdView.findViewById(R.id.nativeAdBody);
                MediaView mediaView = unifiedAdView.findViewById(R.id.nativeAdMedia);


                if (logo != null && nativeAdIcon != null) {
                    nativeAdIcon.setImageDrawable(logo.getDrawable());
                }
                nativeAdTitle.setText(((NativeContentAd) ad).getHeadline());
                nativeAdCallToAction.setText(((NativeContentAd) ad).getCallToAction());
                nativeAdBody.setText(((NativeContentAd) ad).getBody());
                ViewUtils.applyStyle(nativeAdCallToAction, true);
                unifiedAdView.setHeadlineView(nativeAdTitle);
                unifiedAdView.setLogoView(nativeAdIcon);
                unifiedAdView.setCallToActionView(nativeAdCallToAction);
                unifiedAdView.setBodyView(nativeAdBody);
                unifiedAdView.setMediaView(mediaView);
                unifiedAdView.setNativeAd((NativeContentAd) ad);
                return unifiedAdView;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }


        return null;
    }

    /**
     * Raw state read without the lock or the switch checks used by hasState.
     */
    public AdState getAdState(String adUnitId) {
        return adStates.get(adUnitId);
    }

    /**
     * Wipes every cache and all states; the disabled branches throughout this class call it.
     */
    public void clearAds() {
        if (interstitialAds != null && !interstitialAds.isEmpty()) {
            Collection<InterstitialAd> collection = interstitialAds.values();
            for (InterstitialAd interstitialAd : collection) {
                if (interstitialAd != null) {
                    // Interstitials are not destroyed; their listeners are detached instead, which
                    // also stops reload on close for a shown one still cached.
                    interstitialAd.setAdListener(null);
                }
            }

            interstitialAds.clear();
        }

        if (nativeAds != null && !nativeAds.isEmpty()) {
            Collection<NativeAd> collection = nativeAds.values();
            for (NativeAd nativeAd : collection) {
                // Anything that is not an app-install ad is treated as a content ad.
                if (nativeAd instanceof NativeAppInstallAd) {
                    ((NativeAppInstallAd) nativeAd).destroy();
                } else {
                    ((NativeContentAd) nativeAd).destroy();
                }
            }

            nativeAds.clear();
        }

        if (nativeBannerAds != null && !nativeBannerAds.isEmpty()) {
            Collection<NativeBannerAd> collection = nativeBannerAds.values();
            for (NativeBannerAd nativeAd : collection) {
                if (nativeAd != null) {
                    nativeAd.destroy();
                }
            }

            nativeBannerAds.clear();
        }

        if (facebookBanners != null && !facebookBanners.isEmpty()) {
            Collection<com.facebook.ads.AdView> collection = facebookBanners.values();
            for (com.facebook.ads.AdView adView : collection) {
                if (adView != null) {
                    adView.destroy();
                }
            }

            facebookBanners.clear();
        }

        if (publisherBanners != null && !publisherBanners.isEmpty()) {
            // One analytics event records whether the compared unit was cached before the wipe.
            boolean isInMap = publisherBanners.containsKey("YOUR_ADX_BANNER_AD_UNIT_ID");
            String sIsInMap = isInMap ? "1" : "0";

            Bundle params = new Bundle();
            params.putString("CONTAIN_KEY", sIsInMap);
            Analytics.logEvent(AppContextHolder.getAppContext(), "AD", "ADX", "CLEAR_MAP", params);

            Collection<PublisherAdView> collection = publisherBanners.values();
            for (PublisherAdView adView : collection) {
                if (adView != null) {
                    adView.destroy();
                }
            }

            publisherBanners.clear();
        }

        if (publisherInterstitialAds != null && !publisherInterstitialAds.isEmpty()) {
            for (PublisherInterstitialAd ad : publisherInterstitialAds.values()) {
                ad.setAdListener(null);
            }

            publisherInterstitialAds.clear();
        }

        // In-flight publisher banners are destroyed and dropped, so their later onAdLoaded finds
        // nothing to promote.
        if (loadingPublisherBanners != null && !loadingPublisherBanners.isEmpty()) {
            Collection<PublisherAdView> collection = loadingPublisherBanners.values();
            for (PublisherAdView adView : collection) {
                if (adView != null) {
                    adView.destroy();
                }
            }

            loadingPublisherBanners.clear();
        }

        // After this every unit reads as never requested, so the next load call for any unit sends
        // a new request.
        synchronized (lock) {
            adStates.clear();
        }
    }

    /**
     * Opens the native ad whose unit id came back in the result's ExtraAdId extra, starting the
     * given intent; missing extras or an empty id end silently.
     */
    public static void handleAdResult(Context context, Intent intent, Intent adResult) {
        if (!AdConfig2.isAdEnabled()) {
            return;
        }
        if (adResult == null || adResult.getExtras() == null) {
            return;
        }

        if (!adResult.hasExtra("ExtraAdId")) {
            return;
        }

        String placementId = adResult.getStringExtra("ExtraAdId");
        if (TextUtils.isEmpty(placementId)) {
            return;
        }
        getInstance().openNativeAd(context, placementId, intent);
    }

    /**
     * Put the package to launch into the intent and open the launch native ad.
     *
     * @param context     the context
     * @param intent      intent to start
     * @param packageName package to launch
     */

    public static void launchAdWithPackage(Context context, Intent intent,
                                           String packageName) {
        // The package rides in the launchPackage extra, and the native ad unit comes from
        // AdConfig2.
        if (!AdConfig2.isAdEnabled()) {
            return;
        }

        intent.putExtra("launchPackage", packageName);

        getInstance().openNativeAd(context, AdConfig2.getLaunchNativeAdUnitId(), intent);
    }

    /**
     * Binds with only the call-to-action view clickable.
     */
    public static void bindAppInstallAd(NativeAppInstallAd ad,
                                        NativeAppInstallAdView view) {
        bindAppInstallAd(ad, view, false);
    }

    /**
     * Fills a Facebook native banner into a frame that holds the native ad container and its child
     * views. The ad is unregistered from any earlier view first, so the same ad can be bound
     * again.
     */
    public static void bindNativeBannerAd(NativeBannerAd ad, FrameLayout view, boolean allowCTAFirst) {
            ad.unregisterView();

            NativeAdLayout adLayout = view.findViewById(R.id.native_ad_container);
            TextView nativeAdTitle = adLayout.findViewById(R.id.mad_native_ad_title);
            TextView nativeAdSubtitle = adLayout.findViewById(R.id.mad_native_ad_subtitle);
            TextView nativeAdCallToAction = adLayout.findViewById(R.id.mad_native_ad_call_to_action);
            AdIconView nativeAdIconView = adLayout.findViewById(R.id.mad_native_ad_icon);
            LinearLayout adChoicesContainer = adLayout.findViewById(R.id.ad_choices_container);

            // Add the AdOptionsView
            AdOptionsView adOptionsView = new AdOptionsView(AppContextHolder.getAppContext(), ad, adLayout, AdOptionsView.Orientation.VERTICAL, 6);
            adOptionsView.setSingleIcon(true);
            adOptionsView.setIconColor(Color.parseColor("#00afce"));
            adOptionsView.setIconSizeDp(6);
            // The container is emptied first so that rebinding does not stack AdOptionsViews.
            adChoicesContainer.removeAllViews();
            adChoicesContainer.addView(adOptionsView, 0);

            // Setting the Text
            nativeAdTitle.setText(ad.getAdvertiserName());
            nativeAdSubtitle.setText(ad.getAdBodyText());

            // INVISIBLE rather than GONE keeps the button's space in the layout when there is no
            // call to action.
            nativeAdCallToAction.setVisibility(ad.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
            nativeAdCallToAction.setText(ad.getAdCallToAction());

            // Register the title, subtitle, CTA button and icon to listen for clicks.
            List<View> clickableViews = new ArrayList<>();
            clickableViews.add(nativeAdTitle);
            clickableViews.add(nativeAdSubtitle);
            clickableViews.add(nativeAdCallToAction);
            clickableViews.add(nativeAdIconView);
            // The whole frame is registered as the ad view, the icon as the media icon, and the
            // four listed views as the clickable ones.
            ad.registerViewForInteraction(view, nativeAdIconView, clickableViews);
    }
    /**
     * activeEntireView makes the root view the call-to-action, so a tap anywhere counts; without a
     * root view it falls back to the button.
     */
    public static void bindAppInstallAd(NativeAppInstallAd ad, NativeAppInstallAdView view,
                                        boolean activeEntireView) {

        View rootView = view.findViewById(R.id.mad_ad_root);
        TextView tvTitle = view.findViewById(R.id.mad_native_ad_title);
        TextView tvContent = view.findViewById(R.id.mad_native_ad_subtitle);
        TextView tvAction = view.findViewById(R.id.mad_native_ad_call_to_action);
        ImageView ivIcon = view.findViewById(R.id.mad_native_ad_icon);
        MediaView ivImage = view.findViewById(R.id.mad_native_ad_media);
        NativeAd.Image adLogo = ad.getIcon();

        tvTitle.setText(ad.getHeadline());
        tvContent.setText(ad.getBody());
        tvAction.setText(ad.getCallToAction());
        if (adLogo != null) {
            ivIcon.setImageDrawable(adLogo.getDrawable());
        }

        if (!activeEntireView || rootView == null) {
            view.setCallToActionView(tvAction);
        } else {
            view.setCallToActionView(rootView);
        }

        view.setHeadlineView(tvTitle);
        view.setBodyView(tvContent);
        view.setIconView(ivIcon);
        view.setMediaView(ivImage);
        // The ad is attached after all asset views are set.
        view.setNativeAd(ad);
    }

    public static void bindContentAd(NativeContentAd ad, NativeContentAdView view) {
        bindContentAd(ad, view, false);
    }

    /**
     * Same as bindAppInstallAd for content ads, with the logo shown in the icon slot and
     * registered as the logo view.
     */
    public static void bindContentAd(NativeContentAd ad, NativeContentAdView view,
                                     boolean activeEntireView) {

        View rootView = view.findViewById(R.id.mad_ad_root);
        TextView tvTitle = view.findViewById(R.id.mad_native_ad_title);
        TextView tvContent = view.findViewById(R.id.mad_native_ad_subtitle);
        TextView tvAction = view.findViewById(R.id.mad_native_ad_call_to_action);
        ImageView ivIcon = view.findViewById(R.id.mad_native_ad_icon);
        MediaView ivImage = view.findViewById(R.id.mad_native_ad_media);
        NativeAd.Image adLogo = ad.getLogo();

        tvTitle.setText(ad.getHeadline());
        tvContent.setText(ad.getBody());
        tvAction.setText(ad.getCallToAction());
        if (adLogo != null) {
            ivIcon.setImageDrawable(adLogo.getDrawable());
        }

        if (!activeEntireView || rootView == null) {
            view.setCallToActionView(tvAction);
        } else {
            view.setCallToActionView(rootView);
        }

        view.setHeadlineView(tvTitle);
        view.setBodyView(tvContent);
        view.setLogoView(ivIcon);
        view.setMediaView(ivImage);
        view.setNativeAd(ad);
    }

    /**
     * Adapts AdCallback events to an AdEventHandler and logs each one with the unit id; handler is
     * called without a null check in every method.
     */
    public AdCallback createAdCallback(
            final AdEventHandler handler,
            final String adUnitId,
            final String placement) {
        return new AdCallback() {
            @Override
            public void onAdLeftApplication() {
                // The request-start signal from loadInterstitialAd arrives here and becomes
                // onAdStart.
                super.onAdLeftApplication();
                handler.onAdStart();

                AdLogger.log(logTag, "on ad start: " + adUnitId);
            }

            @Override
            public void onAdLoaded(Object ad) {
                super.onAdLoaded(ad);

                handler.onAdLoaded();

                AdLogger.log(logTag, "on ad loaded: " + adUnitId);
            }

            @Override
            public void onAdFailed(String errMsg) {
                super.onAdFailed(errMsg);

                handler.onAdFailed(errMsg);

                AdLogger.log(logTag, "on ad failed: " + adUnitId);
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();

                handler.onAdClosed();

                AdLogger.log(logTag, "on ad closed: " + adUnitId);
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();

                handler.onAdClicked();

                // Clicks and impressions also send analytics events under the placement name.
                Analytics.logEvent(AppContextHolder.getAppContext(), "ad", placement, "click", null);

                AdLogger.log(logTag, "on ad clicked: " + adUnitId);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();

                handler.onAdOpened();

                AdLogger.log(logTag, "on ad opened: " + adUnitId);
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();

                handler.onAdImpression();

                Analytics.logEvent(AppContextHolder.getAppContext(), "ad", placement, "show", null);

                AdLogger.log(logTag, "on ad impression: " + adUnitId);
            }
        };
    }

    /**
     * Every method is an empty default, so callers override only the events they need, and a super
     * call has no effect.
     */
    public static class AdCallback {
        public void onAdLeftApplication() {
        }

        public void onAdLoaded(Object ad) {
        }

        public void onAdFailed(String errMsg) {
        }

        public void onAdClosed() {
        }

        public void onAdOpened() {
        }

        public void onAdClicked() {
        }

        public void onAdImpression() {
        }
    }

    /**
     * Same shape as AdCallback but a separate type, used as the outward callback of
     * loadNativeAdWithFallback.
     */
    public static class AdShowCallback {
        public void onAdLeftApplication() {
        }

        public void onAdLoaded(Object ad) {
        }

        public void onAdFailed(String errMsg) {
        }

        public void onAdClosed() {
        }

        public void onAdOpened() {
        }

        public void onAdClicked() {
        }

        public void onAdImpression() {
        }
    }

    /**
     * Lazy instantiation idiom for singleton.
     */
    static class SingletonHolder {

        /**
         * Built during this holder's class initialization, which the JVM runs once under its own
         * lock, so concurrent first calls still share one instance.
         */
        private static final AdController INSTANCE = new AdController();

        private SingletonHolder() {
        }
    }

}
