/*
 * Tests the app's start flow: MainActivity's start screen and permission ask, the opening splash,
 * the two ad screens and the home corner-ad slot. AdController's cached ads are cleared around
 * every test. Time is driven by hand: wait() moves the main looper's clock, splash() stops frames
 * from advancing it, and offline() removes the active network so loads fail. next() reads one
 * started activity at a time as a class name, so each call consumes an intent.
 */
package com.norrilin.mysmokeeffect;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvonix.lib.AdController;
import com.ixvonix.lib.StartFragment;
import com.norrilin.effect.name.avatar.R;
import com.norrilin.mysmokeeffect.activity.CornerAdActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Running before and after each test keeps cached ads from leaking across tests in either
     * direction.
     */
    @Before
    @After
    public void reset() {
        AdController.getInstance().clearAds();
    }

    private static void idle() {
        // Runs only tasks that are already due; delayed ones wait until wait() moves the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the clock run in 10 ms steps, so each task reposted on the way runs on time. */
    private static void wait(int ms) {
        // Example: wait(25) idles 10, 10 and then 5 ms.
        for (; ms > 0; ms -= 10) {
            ShadowLooper.idleMainLooper(Math.min(ms, 10), MILLISECONDS);
        }
    }

    private void offline() {
        // A null network info means ConnectivityManager reports no active network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Loads a native ad through AdController as the app does. */
    private void loadAd(String unitId) {
        AdController.getInstance().loadNativeAd(app, unitId, null, false);
        idle();
    }

    /** Frames run only as the clock moves, so the splash's endless rotation does not move it. */
    private static OpeningSplashActivity splash() {
        ShadowChoreographer.setPaused(true);
        return Robolectric.buildActivity(OpeningSplashActivity.class).setup().get();
    }

    /**
     * Returns null when nothing else was started.
     */
    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void startOpensSplashThenAsksForStorageUntilAnswered() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        ShadowActivity shadow = shadowOf(main);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.MainContainer) instanceof StartFragment);
        // The splash is launched first, and the first resume asks for nothing.
        assertEquals(OpeningSplashActivity.class.getName(), next(main));
        assertNull(shadow.getLastRequestedPermission());

        // The next resume asks for storage, including write.
        c.pause().resume();
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        c.pause().resume();
        // Every later resume makes a new request until an answer arrives.
        assertNotSame(asked, shadow.getLastRequestedPermission());

        asked = shadow.getLastRequestedPermission();
        // Answers with both permissions denied.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Cleared so next() sees only launches made after the answer.
        shadow.clearNextStartedActivities();
        c.pause().resume();
        // After the denial, resuming repeats neither the request nor any launch.
        assertSame(asked, shadow.getLastRequestedPermission());
        assertNull(next(main));
        // Destroyed, the home screen no longer holds its close-dialogs receiver.
        c.pause().stop().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)).isEmpty());
    }

    @Test
    public void splashMovesOnWhenTheAdLoadsOrOfflineAfterThreeSeconds() {
        OpeningSplashActivity splash = splash();
        // Online, the ad answers on the first idle; the splash then starts the ad screen with the
        // brand extra and finishes.
        idle();
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(OpeningAdActivity.class.getName(), intent.getComponent().getClassName());
        // The default passed is false, so a missing extra fails.
        assertTrue(intent.getBooleanExtra("extra_show_brand", false));
        assertTrue(splash.isFinishing());
        assertTrue(AdController.getInstance().hasNativeAd("YOUR_OPENING_AD_UNIT_ID"));

        AdController.getInstance().clearAds();
        offline();
        splash = splash();
        // Offline, the splash shows the out-of-network toast at once.
        assertEquals(app.getString(R.string.out_of_network), ShadowToast.getTextOfLatestToast());
        // 2999 ms and then 1 ms pin the move-on to exactly 3000 ms.
        wait(2999);
        assertNull(next(splash));
        assertFalse(splash.isFinishing());
        wait(1);
        assertEquals(OpeningAdActivity.class.getName(), next(splash));
        assertTrue(splash.isFinishing());
        // Offline nothing is cached for the opening unit.
        assertFalse(AdController.getInstance().hasNativeAd("YOUR_OPENING_AD_UNIT_ID"));
    }

    @Test
    public void splashWaitsSevenSecondsOnlineAndChangesStatusOnceAtEachThreshold() {
        // With the opening ad already in flight the splash hears nothing and waits for its timeout.
        AdController.getInstance().loadNativeAd(app, "YOUR_OPENING_AD_UNIT_ID", null, false);
        OpeningSplashActivity splash = splash();
        TextView progress = splash.findViewById(R.id.tv_progress);
        // 700 ms gives 10%, one percent per 70 ms, which reaches 100% at the 7000 ms timeout
        // checked below.
        wait(700);
        assertEquals("10%", progress.getText().toString());
        // 700 + 6299 = 6999 ms with no launch; the next 1 ms, reaching 7000, starts the ad screen.
        wait(6299);
        assertNull(next(splash));
        wait(1);
        assertEquals(OpeningAdActivity.class.getName(), next(splash));

        offline();
        splash = splash();
        TextView status = splash.findViewById(R.id.tv_status);
        progress = splash.findViewById(R.id.tv_progress);
        String last = status.getText().toString();
        // The offline splash starts with the first status text.
        assertEquals(app.getString(R.string.check_progress_1), last);
        List<Integer> changedAt = new ArrayList<>();
        List<String> changedTo = new ArrayList<>();
        // Each 30 ms step adds exactly one percent, so 100% falls at the 3000 ms offline timeout;
        // status changes are logged with the percent they came at.
        for (int p = 1; p <= 99; p++) {
            wait(30);
            assertEquals(p + "%", progress.getText().toString());
            if (!status.getText().toString().equals(last)) {
                last = status.getText().toString();
                changedAt.add(p);
                changedTo.add(last);
            }
        }
        // Exactly two changes, to the second and then the third text, each happening once.
        assertEquals(Arrays.asList(app.getString(R.string.check_progress_2), app.getString(R.string.check_progress_3)),
                changedTo);
        // The first change falls within 20 to 54% and the second within 55 to 79%.
        assertTrue(changedAt.toString(), changedAt.get(0) >= 20 && changedAt.get(0) <= 54
                && changedAt.get(1) >= 55 && changedAt.get(1) <= 79);
    }

    @Test
    public void pausedSplashDropsItsAdAndMovesOnAfterResumeButHomeEndsIt() {
        // Paused before its ad answers: the answer is dropped and the resumed splash waits anew.
        ShadowChoreographer.setPaused(true);
        // The same steps as setup(), ending in pause, so the splash sits paused while its ad
        // answers.
        ActivityController<OpeningSplashActivity> c = Robolectric.buildActivity(OpeningSplashActivity.class)
                .create().start().postCreate(null).resume().pause();
        // 8000 ms, longer than the 7000 ms online wait, passes without a launch while paused.
        wait(8000);
        assertNull(next(c.get()));
        assertFalse(c.get().isFinishing());
        c.resume();
        // After resume the full 7000 ms starts again: nothing at 6990, the launch at 7000.
        wait(6990);
        assertNull(next(c.get()));
        wait(10);
        assertEquals(OpeningAdActivity.class.getName(), next(c.get()));

        // Home sends the system's close-dialogs broadcast: the splash ends without the next screen.
        offline();
        OpeningSplashActivity splash = splash();
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        // 4000 ms passes the 3000 ms offline timeout, yet nothing starts because the broadcast
        // already ended the splash.
        wait(4000);
        assertTrue(splash.isFinishing());
        assertNull(next(splash));
    }

    private static String title(View adScreen) {
        // Text of the native ad's title view inside the given ad screen.
        return ((TextView) adScreen.findViewById(R.id.nativeAdTitle)).getText().toString();
    }

    @Test
    public void adScreensShowTheCachedAdAndClose() {
        loadAd("YOUR_CORNER_AD_UNIT_ID");
        CornerAdActivity corner = Robolectric.buildActivity(CornerAdActivity.class).setup().get();
        assertFalse(corner.isFinishing());
        // Opening the corner screen takes the cached ad, so the cache for that unit is empty
        // afterwards.
        assertFalse(AdController.getInstance().hasNativeAd("YOUR_CORNER_AD_UNIT_ID"));
        ViewGroup root = (ViewGroup) ((ViewGroup) corner.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Ad YOUR_CORNER_AD_UNIT_ID", title(root));
        // The layout root's second child closes the screen when clicked.
        root.getChildAt(1).performClick();
        assertTrue(corner.isFinishing());

        loadAd("YOUR_OPENING_AD_UNIT_ID");
        Intent intent = new Intent(app, OpeningAdActivity.class).putExtra("extra_show_brand", true);
        OpeningAdActivity opening = Robolectric.buildActivity(OpeningAdActivity.class, intent).setup().get();
        root = (ViewGroup) ((ViewGroup) opening.findViewById(android.R.id.content)).getChildAt(0);
        // With the brand extra set, the brand row is the first child of the root's first child,
        // and its second child shows the app name.
        ViewGroup brand = (ViewGroup) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
        assertEquals(app.getString(R.string.app_name), ((TextView) brand.getChildAt(1)).getText().toString());
        assertEquals("Ad YOUR_OPENING_AD_UNIT_ID", title(root));
        assertFalse(opening.isFinishing());
        opening.finish();
        // Finishing the opening ad screen sets RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(opening).getResultCode());

        // No cached ad: the screen finishes at once.
        assertTrue(Robolectric.buildActivity(CornerAdActivity.class).setup().get().isFinishing());
    }

    @Test
    public void cornerSlotShowsAfterLoadAndOpensCornerAdOnce() {
        ShadowChoreographer.setPaused(true);
        // A home screen gone before its corner ad answers takes the late answer without a crash.
        MainActivity gone = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null)
                .resume().pause().stop().destroy().get();
        // Delivers the late corner-ad answer to the destroyed activity; the test only needs this
        // to pass without throwing.
        idle();
        // Drops the launch the gone activity made, so only the new activity's launches are read.
        shadowOf(gone).clearNextStartedActivities();
        // Cleared so the fresh home screen loads its own corner ad.
        AdController.getInstance().clearAds();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        View slot = main.findViewById(R.id.corner_ad);
        // Once loaded, the slot shows and its icon is animated.
        assertEquals(View.VISIBLE, slot.getVisibility());
        assertNotNull(main.findViewById(R.id.ad_icon).getAnimation());
        assertEquals(OpeningSplashActivity.class.getName(), next(main));
        // A click starts CornerAdActivity once; the following next() finds nothing more.
        slot.performClick();
        assertEquals(CornerAdActivity.class.getName(), next(main));
        assertNull(next(main));
        // After the click the slot hides and the icon's animation is cleared.
        assertEquals(View.GONE, slot.getVisibility());
        assertNull(main.findViewById(R.id.ad_icon).getAnimation());

        // Offline the native ad and its interstitial fallback fail: the slot stays hidden.
        AdController.getInstance().clearAds();
        offline();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // With no ad loaded, the slot stays GONE.
        assertEquals(View.GONE, main.findViewById(R.id.corner_ad).getVisibility());
    }
}
