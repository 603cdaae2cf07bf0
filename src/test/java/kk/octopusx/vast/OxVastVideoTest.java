/*
 * Exercises AdManager's VAST flow under Robolectric, with the ad loaded either from a bundled
 * asset or from a local OXAdServer. A shared Heard listener records the callbacks. play waits
 * until the ad is ready, then builds VastVideoActivity from the intent the app started. The tests
 * then fire the shadow VideoView's prepared and completion callbacks and advance the main looper's
 * clock. Each test checks the media file chosen, the tracker hits, the close button states and the
 * final image. The error test checks the reported reason strings and that no player was started.
 */
package kk.octopusx.vast;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.ixvonix.lib.AdManager;
import com.ixvonix.lib.OxTesting;
import com.ixvonix.lib.VastAd;
import com.ixvonix.lib.VideoListener;
import com.ixvonix.stub.OXAdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** VAST ads from the test's assets (src/test/assets) and from the server, played by VastVideoActivity. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OxVastVideoTest {

    /**
     * The fields are volatile so that values written by a callback on any thread are seen by the
     * waitFor lambdas polling them; onSkip records nothing.
     */
    static final class Heard implements VideoListener {
        volatile boolean ready;
        volatile boolean complete;
        volatile String error;

        public void onReady() {
            ready = true;
        }

        public void onError(String reason) {
            error = reason;
        }

        public void onSkip() {
        }

        public void onComplete() {
            complete = true;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so every test starts with a fresh listener.
     */
    private final Heard heard = new Heard();

    /** Starts the player the ad asked for, once the listener heard it is ready. */
    private VastVideoActivity play(String title, String duration) throws Exception {
        OxTesting.waitFor(() -> heard.ready);
        VastAd ad = AdManager.getInstance().getVastAd();
        // adTitle is private on VastAd, so it is read by reflection.
        assertEquals(title, ReflectionHelpers.getField(ad, "adTitle"));
        assertEquals(duration, ad.duration);
        // The player is started from the application context, so the intent is taken from the
        // application's shadow.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(VastVideoActivity.class.getName(), started.getComponent().getClassName());
        // Built from the started intent so the activity receives the ad's extras.
        VastVideoActivity player = Robolectric.buildActivity(VastVideoActivity.class, started).setup().get();
        OxTesting.waitFor(() -> player.videoView != null);
        return player;
    }

    @Test
    public void anAssetVastStartsThePlayer() throws Exception {
        AdManager.getInstance().loadAd(app, "ox/vast_inline.xml", heard);
        VastVideoActivity player = play("Asset video", "00:01:05.250");
        // 00:01:05.250 gives 65: 1 minute plus 5 seconds, with the milliseconds dropped.
        assertEquals(65, player.durationSeconds);
        // the portrait screen picks the supported file nearest its width
        assertEquals("file:///tall.3gp", shadowOf(player.videoView).getVideoURIString());
        // The shadow VideoView never plays, so completion is fired by hand; idling the looper lets
        // posted work run before the checks.
        shadowOf(player.videoView).getOnCompletionListener().onCompletion(null);
        ShadowLooper.idleMainLooper();
        assertTrue(heard.complete && player.closeButton.finished);
    }

    @Test
    public void aServerVideoFollowsItsWrapperAndPlays() throws Exception {
        OXAdServer server = OxTesting.start();
        try {
            String base = server.baseUrl();
            AdManager.getInstance().requestVideo(app, "v1", heard);
            VastVideoActivity player = play("Video ad v1", "00:00:12");
            // 00:00:12 gives 12 seconds.
            assertEquals(12, player.durationSeconds);
            assertEquals(base + "/media/v1-640x360.mp4", shadowOf(player.videoView).getVideoURIString());
            // Both the inline ad's impression tracker and the wrapper's own impression tracker
            // must be hit.
            OxTesting.waitFor(() -> server.hits.contains("/track/impression/video/v1")
                    && server.hits.contains("/track/wrapper-impression/video/v1"));
            assertFalse("nothing is complete before the video ends", heard.complete);

            // Firing onPrepared stands in for playback starting; it should hit the start tracker
            // and show the close button.
            shadowOf(player.videoView).getOnPreparedListener().onPrepared(null);
            OxTesting.waitFor(() -> server.hits.contains("/track/start/video/v1"));
            assertEquals(View.VISIBLE, player.closeButton.getVisibility());
            player.closeButton.performClick();
            // While the video plays, a click on the close button neither marks it finished nor
            // finishes the activity.
            assertTrue(!player.closeButton.finished && !player.isFinishing());
            // quartiles are timed while the video plays (the first at 3 of its 12 s)
            OxTesting.waitFor(() -> server.hits.contains("/track/firstQuartile/video/v1"));
            // Advances the main looper's clock by 15 seconds, past the 12 second duration, so the
            // player reaches its end.
            ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
            assertTrue(player.closeButton.finished);
            assertEquals(View.VISIBLE, player.tipView.getVisibility());
            // After the end, one click replaces the video with the image, and the next click
            // finishes the activity.
            player.closeButton.performClick();
            OxTesting.waitFor(() -> player.imageShown);
            assertNull(player.videoView);
            player.closeButton.performClick();
            assertTrue(player.isFinishing());
        } finally {
            OxTesting.stop(server);
        }
    }

    @Test
    public void aBrokenOrMissingVastReachesOnError() throws Exception {
        AdManager.getInstance().loadAd(app, "ox/vast_broken.xml", heard);
        OxTesting.waitFor(() -> heard.error != null);
        assertEquals("sax error", heard.error);
        // A new listener is used so the first test's error cannot satisfy this wait.
        Heard missing = new Heard();
        AdManager.getInstance().loadAd(app, "ox/no_such_vast.xml", missing);
        OxTesting.waitFor(() -> missing.error != null);
        assertEquals("asset file damaged", missing.error);
        // Neither failed load may start the player.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
