/*
 * Runs a configured list of ad tasks one after another as a waterfall to fill a cache, and hands
 * out the first fresh cached ad. Companion.parseCachedAdLoader builds a loader from JSON, setting
 * the trigger bitmask and the task list. checkToLoadCacheAd starts a run only when no run is
 * active and the trigger matches. startLoadingCache copies the list into a queue, and loadNextTask
 * polls it, arming a Handler timeout per task. A run advances on failure or timeout until a task
 * succeeds or the queue is empty. isLoading, currentTask and the queue carry the run's state
 * between these callbacks.
 */
package com.ixvonix.lib;

import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ModuleCachedAdLoader {
    private static final String KEY_CACHE_SWITCH = "cache_switch";
    private static final String KEY_CACHE_TRIGGER = "cache_trigger";
    private static final String KEY_CACHE_WATERFALL = "cache_waterfall";
    private static final String LOG_TAG = "x";
    /**
     * Waterfall order as parsed from cache_waterfall; getCachedAd and getCacheInfo scan it in this
     * order, so earlier tasks take precedence.
     */
    private final List<ModuleCachedAdTaskCompat> adTaskCompatList = new ArrayList<>();
    private final Handler UIHandler = new Handler();
    /**
     * Working copy of adTaskCompatList for the current run, consumed from the head.
     */
    private final LinkedList<ModuleCachedAdTaskCompat> adTaskQueue = new LinkedList<>();
    private @NotNull final ModuleAdName moduleAdName;
    /**
     * Bitmask of triggers allowed to start a run; it stays 0 when cache_switch is absent or 0, and
     * a 0 mask never matches, so such a loader never loads.
     */
    private int cacheTrigger;
    /**
     * True for the whole run; a second trigger during a run is ignored rather than queued.
     */
    private boolean isLoading;
    // The task whose answer the waterfall waits for; one that timed out no longer drives it.
    private ModuleCachedAdTaskCompat currentTask;

    public ModuleCachedAdLoader(@NotNull ModuleAdName moduleAdName) {
        this.moduleAdName = moduleAdName;
        CacheInfoHelper.INSTANCE.register(this);
    }

    @NotNull
    public ModuleAdName getModuleAdName() {
        return moduleAdName;
    }
    
    public void checkToLoadCacheAd(@NotNull ModuleAdCacheTrigger adCacheTrigger, @NotNull final MADAdLoaderCallback adCallback) {
        AdLogger.log(LOG_TAG, "ModuleCachedAdLoader.checkToLoadCacheAd: " + moduleAdName.getName()
                + ", isLoading: " + isLoading + ", adCacheTrigger: " + adCacheTrigger);
        if (isLoading) return;

        // Example: a trigger value of 4 with cacheTrigger 6 gives 4 & 6 = 4 and starts a run,
        // while a value of 1 gives 0 and does nothing.
        if ((adCacheTrigger.getValue() & cacheTrigger) > 0) {
            startLoadingCache(adCallback);
        }
    }

    private void startLoadingCache(MADAdLoaderCallback callback) {
        isLoading = true;
        // Each run restarts from the first task of the waterfall.
        adTaskQueue.clear();
        adTaskQueue.addAll(adTaskCompatList);
        loadNextTask(callback);
    }

    private void loadNextTask(final MADAdLoaderCallback callback) {
        // poll returns null on an empty queue, which ends the run in the else branch without
        // calling the callback. This happens for an empty task list or after the last task times
        // out.
        final ModuleCachedAdTaskCompat task = adTaskQueue.poll();
        currentTask = task;
        AdLogger.log(LOG_TAG, "loadNextTask: " + task);
        if (task != null) {
            // Moves on to the next task when the current one has not finished within its interval
            final Runnable loadNextRunnable = new Runnable() {
                @Override
                public void run() {
                    AdLogger.log(LOG_TAG, "loadNextRunnable.run: " + getModuleAdName().getName());

                    loadNextTask(callback);
                }
            };
            long cacheInterval = task.getCacheInterval();
            // If no result arrives within cacheInterval ms, the next task starts and the earlier
            // request is not cancelled: a late ad is still cached, but its answer moves the
            // waterfall no more. Posted before the load, so that an answer at once drops it.
            UIHandler.postDelayed(loadNextRunnable, cacheInterval);
            task.loadAd(new MADAdLoaderCallback() {
                @Override
                public void onAdLoaded() {
                    AdLogger.log(LOG_TAG, "onAdLoaded: " + task);
                    // Identity check: after a timeout currentTask points at a later task or is
                    // null, so a stale answer is dropped here.
                    if (task != currentTask) return;

                    UIHandler.removeCallbacks(loadNextRunnable);
                    adTaskQueue.clear();
                    isLoading = false;
                    callback.onAdLoaded();
                }

                @Override
                public void onAdFailed(@Nullable String message) {
                    AdLogger.log(LOG_TAG, "onAdFailed: " + task + ", error: " + message);
                    if (task != currentTask) return;

                    UIHandler.removeCallbacks(loadNextRunnable);
                    // Only the last task's failure message reaches the caller; earlier failures
                    // are just logged.
                    if (adTaskQueue.isEmpty()) {
                        isLoading = false;
                        callback.onAdFailed(message);
                    } else {
                        loadNextTask(callback);
                    }
                }

                // Lifecycle events are forwarded from any task, including superseded ones, without
                // the currentTask check.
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

                @Override
                public void onAdExpired() {
                    callback.onAdExpired();
                }

                @Override
                public void onAdRewarded() {
                    callback.onAdRewarded();
                }

                @Override
                public void onAdDestroyed() {
                    callback.onAdDestroyed();
                }
            });
        } else {
            isLoading = false;
        }
    }

    @Nullable
    public Object getCachedAd() {
        // Returns the first loaded, non-stale ad in waterfall order and logs a consume_ad
        // analytics event with that task's ad id. Returns null when no task qualifies.
        for (ModuleCachedAdTaskCompat task : adTaskCompatList) {
            if (task.isAdLoaded() && !task.isAdStale()) {
                Object ad = task.consumeCacheAd();
                Bundle bundle = new Bundle();
                bundle.putString("ad_id", task.getAdId());
                bundle.putString("ad_request_type", "serial");
                bundle.putString("ad_cache_info", CacheInfoHelper.INSTANCE.describe(moduleAdName));
                Analytics.logEvent(AppContextHolder.getAppContext(), "ad", moduleAdName.getTrackingName(), "consume_ad", bundle);
                return ad;
            }
        }

        return null;
    }

    // Bit i is set when the i-th task holds a loaded, non-stale ad
    @NotNull
    public String getCacheInfo() {
        int cacheBitInfo = 0;
        int i = 0;
        for (ModuleCachedAdTaskCompat task : adTaskCompatList) {
            if (task.isAdLoaded() && !task.isAdStale()) {
                cacheBitInfo += 1 << i;
            }
            i++;
        }
        // Example: with three tasks where the first and third hold fresh ads, 1 + 4 = 5 gives
        // "101"; the rightmost digit is the first task and leading zeros drop, so no fresh ads
        // gives "0".
        return Integer.toBinaryString(cacheBitInfo);
    }

    public static final class Companion {
        private Companion() {
        }

        @Nullable
        public ModuleCachedAdLoader parseCachedAdLoader(@NotNull JSONObject adLoaderObj) {
            try {
                ModuleAdName moduleAdName = ModuleAdName.retrieve(adLoaderObj.getString("name"));
                if (moduleAdName == null) return null;

                ModuleCachedAdLoader adLoader = new ModuleCachedAdLoader(moduleAdName);
                int cacheSwitch = adLoaderObj.has(KEY_CACHE_SWITCH) ? adLoaderObj.getInt(KEY_CACHE_SWITCH) : 0;
                if (cacheSwitch == 0) return adLoader;

                adLoader.cacheTrigger = adLoaderObj.has(KEY_CACHE_TRIGGER) ? adLoaderObj.getInt(KEY_CACHE_TRIGGER) : 0;
                if (adLoaderObj.has(KEY_CACHE_WATERFALL)) {
                    JSONArray adTaskObjArray = adLoaderObj.getJSONArray(KEY_CACHE_WATERFALL);
                    for (int i = 0, il = adTaskObjArray.length(); i < il; i ++) {
                        JSONObject adTaskObj = adTaskObjArray.getJSONObject(i);
                        // Entries that parse to null are skipped, so bit positions in getCacheInfo
                        // count kept tasks, not array indexes.
                        ModuleCachedAdTaskCompat adTask = ModuleCachedAdTaskCompat.COMPANION.parseModuleAdTask(adTaskObj, moduleAdName);
                        if (adTask != null) {
                            adLoader.adTaskCompatList.add(adTask);
                        }
                    }
                }

                return adLoader;
            } catch (JSONException ignored) {

            }

            return null;
        }
    }

    public static final ModuleCachedAdLoader.Companion COMPANION = new ModuleCachedAdLoader.Companion();
}
