package com.ixvonix.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.NativeAd;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ModuleCachedAdLoader: a waterfall parsed from JSON, loaded through AdController. */
@RunWith(RobolectricTestRunner.class)
public class ModuleCachedAdLoaderTest {

    // Trigger mask 6 = CORNER | CREATE; the "video" entry is skipped, so wf_inter is task 1.
    private static final String JSON = "{name:'create',cache_switch:1,cache_trigger:6,cache_waterfall:["
            + "{ad_id:'wf_native',ad_format:'native',cache_interval:5000},{ad_id:'v',ad_format:'video'},"
            + "{ad_id:'wf_inter',ad_format:'interstitial',cache_interval:5000}]}";

    private final Context app = RuntimeEnvironment.getApplication();
    private final AdController ads = AdController.getInstance();
    /**
     * Each callback appends its name and a space, so the assertions check the exact order and
     * count of events.
     */
    private final StringBuilder ev = new StringBuilder();
    private final MADAdLoaderCallback callback = new MADAdLoaderCallback() {
        @Override public void onAdLoaded() { ev.append("loaded "); }
        @Override public void onAdFailed(String message) { ev.append("failed:").append(message).append(' '); }
        @Override public void onAdClosed() { ev.append("closed "); }
        @Override public void onAdClicked() { ev.append("clicked "); }
        @Override public void onAdImpression() { ev.append("impression "); }
        @Override public void onAdExpired() { ev.append("expired "); }
        @Override public void onAdRewarded() { ev.append("rewarded "); }
        @Override public void onAdDestroyed() { ev.append("destroyed "); }
    };
    /**
     * The network that was active at the start is kept so online(true) can restore it after a
     * spell offline.
     */
    private NetworkInfo network;

    @Before
    public void setUp() {
        network = cm().getActiveNetworkInfo();
        ads.clearAds();
    }

    @After
    public void tearDown() {
        ads.clearAds();
    }

    private ConnectivityManager cm() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void online(boolean on) {
        // With no active network, loads fail with NETWORK_ERROR.
        shadowOf(cm()).setActiveNetworkInfo(on ? network : null);
    }

    private static ModuleCachedAdLoader parse(String json) throws Exception {
        return ModuleCachedAdLoader.COMPANION.parseCachedAdLoader(new JSONObject(json));
    }

    // Only a trigger in the mask starts the waterfall; the first task's ad ends it; the
    // cache bits and getCachedAd hand it out once.
    @Test
    public void triggerInMaskLoadsFirstTaskAndCachedAdIsHandedOutOnce() throws Exception {
        // Without a waterfall, parsing yields no loader.
        assertNull(parse("{name:'nope',cache_switch:1}"));
        // Without cache_switch, even a trigger that is in the mask loads nothing.
        ModuleCachedAdLoader off = parse("{name:'save',cache_trigger:31,"
                + "cache_waterfall:[{ad_id:'s',ad_format:'native',cache_interval:5000}]}");
        off.checkToLoadCacheAd(ModuleAdCacheTrigger.SAVE, callback);
        assertFalse(ads.isAdLoading("s"));

        ModuleCachedAdLoader loader = parse(JSON);
        // OPENING and SAVE are outside mask 6.
        loader.checkToLoadCacheAd(ModuleAdCacheTrigger.OPENING, callback);
        loader.checkToLoadCacheAd(ModuleAdCacheTrigger.SAVE, callback);
        assertFalse(ads.isAdLoading("wf_native"));
        loader.checkToLoadCacheAd(ModuleAdCacheTrigger.CORNER, callback);
        assertTrue(ads.isAdLoading("wf_native"));
        // Ten seconds is well past the 5000 ms interval, yet the interstitial still never loads,
        // because a loaded ad ends the run.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals("loaded ", ev.toString());
        assertFalse(ads.isInterstitialLoaded("wf_inter")); // the next task never started
        // The cache info reads as binary, one bit per task: "1" is task 0 holding an ad, and "10"
        // is task 1.
        assertEquals("1", loader.getCacheInfo());
        assertEquals("1", CacheInfoHelper.INSTANCE.describe(ModuleAdName.CREATE));

        assertTrue(loader.getCachedAd() instanceof NativeAd);
        // Handing out the ad also removes it from AdController.
        assertFalse(ads.hasNativeAd("wf_native"));
        assertEquals("0", loader.getCacheInfo());
        assertNull(loader.getCachedAd());
    }

    // A task that answers at once leaves no timeout behind, so the next run's first task
    // gets its full cache_interval.
    @Test
    public void answerAtOnceLeavesNoTimeoutForTheNextRun() throws Exception {
        ModuleCachedAdLoader loader = parse(JSON);
        // The ad is ready before the trigger, so the task answers inside checkToLoadCacheAd with
        // no idle needed.
        ads.preloadNativeAd(app, "wf_native");
        shadowOf(Looper.getMainLooper()).idle();
        loader.checkToLoadCacheAd(ModuleAdCacheTrigger.CORNER, callback);
        assertEquals("loaded ", ev.toString());
        assertTrue(loader.getCachedAd() instanceof NativeAd);

        // Only 1 s passes, so a timeout left over from the first run would still be pending.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ads.preloadNativeAd(app, "wf_native"); // LOADING, so the next run's first task is silent
        loader.checkToLoadCacheAd(ModuleAdCacheTrigger.CORNER, callback);
        // A leftover 5000 ms timeout would fire about 4000 ms into this run and start wf_inter;
        // the run must stay silent.
        ShadowLooper.idleMainLooper(4999, TimeUnit.MILLISECONDS);
        assertEquals("loaded ", ev.toString());
        assertFalse(ads.isInterstitialLoaded("wf_inter"));
    }

    // A failed task moves on at once; when every task fails the caller hears it, and the
    // next trigger starts the waterfall again.
    @Test
    public void failureMovesOnAtOnceAndFailedRunCanStartAgain() throws Exception {
        ModuleCachedAdLoader loader = parse(JSON);
        online(false);
        loader.checkToLoadCacheAd(ModuleAdCacheTrigger.CREATE, callback);
        online(true); // the native request went out offline; the interstitial goes out online
        // The looper runs with the clock stopped, so the move to the interstitial cannot come from
        // the timeout.
        shadowOf(Looper.getMainLooper()).idle(); // no time passes
        assertEquals("loaded ", ev.toString());
        assertEquals("10", loader.getCacheInfo());
        assertTrue(loader.getCachedAd() instanceof InterstitialAd);

        online(false);
        loader.checkToLoadCacheAd(ModuleAdCacheTrigger.CREATE, callback);
        shadowOf(Looper.getMainLooper()).idle();
        // When every task fails, the caller gets a single failure.
        assertEquals("loaded failed:NETWORK_ERROR ", ev.toString());
        online(true);
        loader.checkToLoadCacheAd(ModuleAdCacheTrigger.CREATE, callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("loaded failed:NETWORK_ERROR loaded ", ev.toString());
        assertEquals("1", loader.getCacheInfo());
    }

    // A task that never answers times out after its cache_interval and the next one loads;
    // a cached ad goes stale after its lifetime.
    @Test
    public void silentTaskTimesOutAndCachedAdGoesStale() throws Exception {
        ModuleCachedAdLoader loader = parse(JSON);
        ads.preloadNativeAd(app, "wf_native"); // the unit is LOADING, so the task's load is silent
        loader.checkToLoadCacheAd(ModuleAdCacheTrigger.CORNER, callback);
        ShadowLooper.idleMainLooper(4999, TimeUnit.MILLISECONDS);
        assertEquals("", ev.toString());
        assertFalse(ads.isInterstitialLoaded("wf_inter"));
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals("loaded ", ev.toString());
        assertEquals("10", loader.getCacheInfo());

        // An hour is longer than the cached ad's lifetime.
        ShadowLooper.idleMainLooper(1, TimeUnit.HOURS);
        assertEquals("0", loader.getCacheInfo());
        assertNull(loader.getCachedAd());

        // A task that times out (interval 0) and then fails leaves the run to the next task.
        ev.setLength(0);
        ads.clearAds();
        // Only the first interval, wf_native's, becomes 0.
        loader = parse(JSON.replaceFirst("5000", "0"));
        online(false);
        loader.checkToLoadCacheAd(ModuleAdCacheTrigger.CORNER, callback);
        online(true);
        // The native task times out at once, and its later failure must neither end the run nor be
        // reported.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("loaded ", ev.toString());
    }
}
