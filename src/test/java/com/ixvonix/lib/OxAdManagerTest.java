package com.ixvonix.lib;

import android.view.View;

import com.ixvonix.stub.OXAdServer;
import com.norrilin.effect.name.avatar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import kk.octopusx.mraid.OXCacheBannerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** OXAdManager caches one OX banner per ad id (OXCacheBannerView.loadAd / showLoadedAd). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OxAdManagerTest {

    /**
     * Counts the success and failure callbacks for one load; the fields are volatile so the
     * polling in OxTesting.waitFor sees writes made by whichever thread delivers the callback.
     */
    static final class Heard implements OXAdManager.OXRequestCallback {
        volatile int successes;
        volatile int failures;

        public void onSuccess() {
            successes++;
        }

        public void onFail(Throwable error) {
            failures++;
        }

        public void onShow() {
        }

        public void onOpen() {
        }
    }

    /**
     * The manager is a shared singleton whose state is keyed by ad id, so each test uses its own
     * id to keep one test's cached task out of another's assertions.
     */
    private static final OXAdManager ox = OXAdManager.INSTANCE;

    @Test
    public void aLoadedBannerIsHandedOutOnce() throws Exception {
        OXAdServer server = OxTesting.start();
        try {
            Heard heard = new Heard();
            ox.loadOXAd("ox_j20", "home_banner", heard);
            assertTrue(ox.isOXAdLoading("ox_j20"));
            OxTesting.waitFor(() -> heard.successes == 1);
            assertTrue(ox.isOXAdLoaded("ox_j20"));
            // The request count taken here lets the next assertions prove that the second loadOXAd
            // was answered from the cache without posting to the server again.
            int posts = server.requests.size();
            Heard second = new Heard();
            ox.loadOXAd("ox_j20", "home_banner", second);
            assertEquals("a loaded ad answers at once", 1, second.successes);
            assertEquals(posts, server.requests.size());

            View layout = ox.consumeOXAd("ox_j20");
            OXCacheBannerView banner = layout.findViewById(R.id.oxbanner);
            OxTesting.waitFor(() -> banner.getChildCount() == 1);
            MraidWebView web = (MraidWebView) banner.getChildAt(0);
            assertTrue(shadowOf(web).getLastLoadData().data.contains("/click/banner/ox_j20"));
            // Consuming hands the cached view out once; a second consume of the same id returns
            // null and the id no longer counts as loaded.
            assertNull(ox.consumeOXAd("ox_j20"));
            assertFalse(ox.isOXAdLoaded("ox_j20"));
        } finally {
            OxTesting.stop(server);
        }
    }

    @Test
    public void aFailedLoadLetsTheNextCallBuildANewTask() throws Exception {
        OXAdServer gone = new OXAdServer("ox-test-secret");
        AdSdk.getInstance().setApiUrl(gone.start());
        gone.stop();
        Heard failed = new Heard();
        ox.loadOXAd("ox_j20f", "home_banner", failed);
        Heard failedTyped = new Heard();
        ox.loadOXAd(OXAdType.ALL_APPS_BANNER, failedTyped);
        OxTesting.waitFor(() -> failed.failures == 1 && failedTyped.failures == 1);
        // After the failure the id is neither loading nor loaded, which is why the reload below
        // starts a new task instead of reusing the failed one.
        assertFalse(ox.isOXAdLoading("ox_j20f"));
        assertFalse(ox.isOXAdLoaded("ox_j20f"));

        OXAdServer server = OxTesting.start();
        try {
            Heard heard = new Heard();
            ox.loadOXAd("ox_j20f", "home_banner", heard);
            assertTrue(ox.isOXAdLoading("ox_j20f"));
            OxTesting.waitFor(() -> heard.successes == 1);
            ox.destroyOXAd("ox_j20f");
            assertFalse(ox.isOXAdLoaded("ox_j20f"));
            // the deprecated overloads keep their own tasks, keyed on OXAdType, and also replace a failed one
            Heard typed = new Heard();
            ox.loadOXAd(OXAdType.ALL_APPS_BANNER, typed);
            OxTesting.waitFor(() -> typed.successes == 1);
            assertTrue(ox.isOXAdLoaded(OXAdType.ALL_APPS_BANNER));
            assertNotNull(ox.consumeOXAd(OXAdType.ALL_APPS_BANNER));
            assertFalse(ox.isOXAdLoaded(OXAdType.ALL_APPS_BANNER));
        } finally {
            OxTesting.stop(server);
        }
    }
}
