/*
 * Robolectric tests drive MainActivity's rate-us dialog, opened from the home button and from the
 * result screen, and its promo button. They check which store-page or launch intents each path
 * starts. start() builds the activity, idles the looper and drains the started-intent queue, so
 * the launch made at startup does not show up in later checks. started() renders each intent as
 * "action data-or-component", so it can be compared as plain strings against store(). Every click
 * is followed by idle(), so posted work runs before the assertions.
 */
package com.ixvonix.lib;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.norrilin.effect.name.avatar.R;
import com.norrilin.mysmokeeffect.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Rate us (home screen and result screen) and the promo button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RateAndPromoTest {

    /**
     * Package of the promoted app, used both in the expected store URL and as the installed
     * component's package.
     */
    private static final String FONT_APP = "com.xinmei365.font";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The started() call throws away whatever MainActivity launched at startup, so later started()
     * calls see only intents the test caused.
     */
    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        started();
        return activity;
    }

    private static void idle() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Each getNextStartedActivity call removes one intent, so calling this again without new
     * clicks yields an empty list. Data is shown when present; an explicit intent without data is
     * shown by its component instead.
     */
    private List<String> started() {
        List<String> list = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            list.add(i.getAction() + " " + (i.getData() != null ? i.getData() : i.getComponent()));
        }
        return list;
    }

    /**
     * Single-element list in started()'s format for a view intent on the store details page of the
     * given id; the id may carry an extra query string, as the promo test does.
     */
    private List<String> store(String id) {
        List<String> list = new ArrayList<>();
        list.add(Intent.ACTION_VIEW + " https://play.google.com/store/apps/details?id=" + id);
        return list;
    }

    /**
     * Fails unless the latest dialog is a showing RateUsDialog, so a click that opened nothing or
     * some other dialog stops the test here.
     */
    private static RateUsDialog latestRateDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RateUsDialog);
        assertTrue(dialog.isShowing());
        return (RateUsDialog) dialog;
    }

    private RateUsDialog openFromHome(MainActivity activity) {
        activity.findViewById(R.id.rate_us).performClick();
        idle();
        return latestRateDialog();
    }

    /** Touches the given star; the dialog answers on a Timer thread 200 ms later. */
    private static void rate(Dialog dialog, int stars) throws InterruptedException {
        View bar = dialog.findViewById(R.id.ratingbar);
        // Width the stars share once padding is removed; it must be positive or the bar was never
        // laid out.
        int inner = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        assertTrue(inner > 0);
        // Each star owns a fifth of the inner width, and stars - 0.3 lands 70% into that star's
        // slot. Example: padding 0, inner 200, stars 4 gives x = 200 * 3.7 / 5 = 148, inside the
        // fourth slot (120 to 160).
        float x = bar.getPaddingLeft() + inner * (stars - 0.3f) / 5;
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        // Confirms the touch hit the intended star before waiting on the dialog's answer.
        assertEquals(stars, ((android.widget.RatingBar) bar).getRating(), 0f);
        // Polls up to 300 times 10 ms, about 3 s, idling the main looper so the dismissal posted
        // from the timer thread can run; the loop stops as soon as the dialog hides.
        for (int i = 0; i < 300 && dialog.isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void rateUsOkOpensStoreLaterDismissesAndStarsDecide() throws Exception {
        // Each round reopens the dialog from home because every path closes it. OK and 4 stars
        // open the own package's store page; later and 2 stars only close the dialog.
        MainActivity activity = start();
        String self = app.getPackageName();

        RateUsDialog dialog = openFromHome(activity);
        dialog.findViewById(R.id.ok).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(store(self), started());

        dialog = openFromHome(activity);
        dialog.findViewById(R.id.later).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertTrue(started().isEmpty());

        dialog = openFromHome(activity);
        rate(dialog, 2);
        assertFalse(dialog.isShowing());
        assertTrue(started().isEmpty());

        dialog = openFromHome(activity);
        rate(dialog, 4);
        assertFalse(dialog.isShowing());
        assertEquals(store(self), started());
    }

    @Test
    public void resultScreenShowsRateDialogOnlyOnce() {
        MainActivity activity = start();
        // The flag must start unset, or ResultFragment would have no reason to show the dialog.
        assertFalse(new UserPrefs(app).isRateDlgShown());
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.MainContainer, new ResultFragment()).addToBackStack(null).commitAllowingStateLoss();
        idle();
        RateUsDialog dialog = latestRateDialog();
        // The flag is written at once, not only staged on the editor.
        assertTrue(app.getSharedPreferences(UserPrefs.PREFS_NAME, 0).getBoolean(UserPrefs.KEY_RATE_DLG_SHOWN, false));
        dialog.findViewById(R.id.ok).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(store(app.getPackageName()), started());

        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.MainContainer, new ResultFragment()).addToBackStack(null).commitAllowingStateLoss();
        idle();
        // A second ResultFragment shows no new dialog: the latest dialog is still the first one
        // and only one was ever shown.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void promoOpensFontAppStorePageOrLaunchesInstalledApp() {
        MainActivity activity = start();
        // With the promoted package not installed, the ad mark shows and the click opens its store
        // page with a URL-encoded referrer appended.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_mark).getVisibility());
        activity.findViewById(R.id.ad_button).performClick();
        assertEquals(store(FONT_APP + "&referrer=utm_source%3Dsmokeeffect%26utm_medium%3Dbanner"), started());

        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // Registers an activity with a MAIN/LAUNCHER filter under the promoted package, so the
        // package manager reports it as installed and launchable.
        ComponentName main = new ComponentName(FONT_APP, FONT_APP + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);

        // A fresh activity is built after the registration; its mark is hidden and the click
        // launches the package's main component directly.
        activity = start();
        assertEquals(View.GONE, activity.findViewById(R.id.ad_mark).getVisibility());
        activity.findViewById(R.id.ad_button).performClick();
        List<String> expected = new ArrayList<>();
        expected.add(Intent.ACTION_MAIN + " " + main);
        assertEquals(expected, started());
    }
}
