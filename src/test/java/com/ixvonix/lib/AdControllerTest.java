/*
 * Robolectric tests that drive the AdController singleton through native ads, publisher banners
 * and interstitials, Facebook native banners and banners, rewarded video, ad screen starts and
 * callback wrapping. A test makes requests fail by clearing the active network through the shadow
 * ConnectivityManager. It then idles the main looper, because load results reach the callbacks
 * only there. setUp and tearDown both reset the singleton's caches, listeners and cache duration,
 * since its state outlives each test. Rec writes callback events into one space-separated string,
 * so each assertion checks their exact order.
 */
package com.ixvonix.lib;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.AdIconView;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeBannerAd;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.norrilin.effect.name.avatar.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AdController (native ads and the other formats) through the ad stand-ins in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class AdControllerTest {

    // Unit ids whose stand-in fill is an app-install ad ("unit") or a content ad ("content").
    private static final String UNIT = "unit";
    private static final String CONTENT = "content";
    /**
     * The interstitial unit configured in AdConfig2. This is the unit that
     * loadNativeAdWithFallback and startNativeAdActivity fall back to in the tests below.
     */
    private static final String INTERSTITIAL = AdConfig2.getInterstitialAdUnitId();

    /**
     * One shared instance for every test, which is why setUp and tearDown both reset it.
     */
    private final AdController ads = AdController.getInstance();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A blocking queue, so a test can wait for a listener notification with poll and a timeout
     * rather than assume it has already arrived.
     */
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    // Held here: AdController keeps its listeners weakly.
    private final AdController.AdResultListener unitListener = (key, ad) -> heard.add("unit:" + key + ":" + ad);
    /**
     * The "global:" prefix shows which of the two listeners heard an expiry.
     */
    private final AdController.AdResultListener globalListener = (key, ad) -> heard.add("global:" + key + ":" + ad);
    /**
     * The active network captured in setUp; online(true) puts it back.
     */
    private NetworkInfo network;

    /** Records the AdCallback events in order. */
    static class Rec extends AdController.AdCallback {
        final StringBuilder ev = new StringBuilder();
        /**
         * Every ad handed to onAdLoaded, in order; loadNative returns the last one.
         */
        final List<Object> loaded = new ArrayList<>();

        @Override public void onAdLeftApplication() { ev.append("left "); }
        @Override public void onAdLoaded(Object ad) { loaded.add(ad); ev.append("loaded "); }
        @Override public void onAdFailed(String errMsg) { ev.append("failed:").append(errMsg).append(' '); }
        @Override public void onAdClosed() { ev.append("closed "); }
        @Override public void onAdOpened() { ev.append("opened "); }
        @Override public void onAdClicked() { ev.append("clicked "); }
        @Override public void onAdImpression() { ev.append("impression "); }
    }

    @Before
    public void setUp() {
        // The network is captured before any test goes offline, and must not be null, because
        // online(true) restores exactly this value.
        network = cm().getActiveNetworkInfo();
        assertNotNull(network);
        tearDown(); // the singleton may hold state from other tests
    }

    @After
    public void tearDown() {
        ads.clearAds();
        ads.unregisterListener(UNIT);
        ads.setGlobalListener(false, null);
        // Expiry tests shorten the duration, so it goes back to one hour, the same lifetime
        // ModuleCachedAdTaskCompat gives a loaded ad.
        ads.setCacheDuration(TimeUnit.HOURS.toMillis(1));
    }

    private ConnectivityManager cm() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void online(boolean on) {
        // Passing null leaves no active network, so requests made next fail (error code 2 or
        // NETWORK_ERROR below); true restores the captured network.
        shadowOf(cm()).setActiveNetworkInfo(on ? network : null);
    }

    private static void idle() {
        // Runs every task queued on the main looper, which is when load results and later events
        // reach the callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Object loadNative(String unitId, Rec rec) {
        ads.loadNativeAd(app, unitId, rec, false);
        idle();
        // When the load fails, loaded is empty and get(-1) throws, which fails the test.
        return rec.loaded.get(rec.loaded.size() - 1);
    }

    private static <T extends View> T add(ViewGroup parent, T child, int id) {
        // The id is set before the view is added, so findViewById from the parent finds it.
        child.setId(id);
        parent.addView(child);
        return child;
    }

    /** The view tree the bind* helpers look up, under the given ad view. */
    private <T extends ViewGroup> T tree(T view) {
        // These are the ids the bind* helpers fill in. The root is the view that activeEntireView
        // makes clickable.
        LinearLayout root = add(view, new LinearLayout(app), R.id.mad_ad_root);
        add(root, new TextView(app), R.id.mad_native_ad_title);
        add(root, new TextView(app), R.id.mad_native_ad_subtitle);
        add(root, new TextView(app), R.id.mad_native_ad_call_to_action);
        add(root, new ImageView(app), R.id.mad_native_ad_icon);
        add(root, new MediaView(app), R.id.mad_native_ad_media);
        return view;
    }

    private static String text(View parent, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    // A load caches the ad; a second call while loading is silent; take clears the state.
    @Test
    public void nativeLoadCachesOnceAndTakeClearsState() {
        Rec first = new Rec();
        Rec second = new Rec();
        ads.loadNativeAd(app, UNIT, first, false);
        // The loading state is set at once, before the main looper delivers anything.
        assertTrue(ads.hasLoadingState(UNIT));
        ads.loadNativeAd(app, UNIT, second, false);
        idle();
        assertEquals("loaded ", first.ev.toString());
        // The second callback is dropped rather than queued: it hears nothing even after the load
        // completes.
        assertEquals("", second.ev.toString());
        assertTrue(ads.hasLoadedState(UNIT));
        assertTrue(ads.hasNativeAd(UNIT));
        assertTrue(first.loaded.get(0) instanceof NativeAppInstallAd);

        // While LOADED a call hands on the cached ad and issues no request.
        assertSame(first.loaded.get(0), loadNative(UNIT, new Rec()));
        assertSame(first.loaded.get(0), ads.takeNativeAd(UNIT));
        // Taking the ad removes both the ad and its unit's state, so a second take returns null.
        assertNull(ads.getAdState(UNIT));
        assertFalse(ads.hasNativeAd(UNIT));
        assertNull(ads.takeNativeAd(UNIT));

        // Once taken, a preload requests a fresh ad.
        ads.preloadNativeAd(app, UNIT);
        // A preload needs no callback, but it marks the unit as loading at once, just as
        // loadNativeAd does.
        assertTrue(ads.isAdLoading(UNIT));
        idle();
        assertTrue(ads.hasLoadedState(UNIT));
        Object fresh = ads.takeNativeAd(UNIT);
        assertNotNull(fresh);
        assertNotSame(first.loaded.get(0), fresh);
    }

    // createAdView for both native formats, the bind* helpers, and reload on impression.
    @Test
    public void createAdViewAndBindHelpersShowTheAdAndReportItsEvents() {
        Rec rec = new Rec();
        // This load passes true, unlike the others. In this test, the impression below puts the
        // unit back into loading.
        ads.loadNativeAd(app, UNIT, rec, true);
        idle();
        NativeAppInstallAd install = (NativeAppInstallAd) ads.takeNativeAd(UNIT);
        View view = ads.createAdView(app, install);
        assertTrue(view instanceof NativeAppInstallAdView);
        // The fill text comes from the unit id: unit "unit" gives the title "Ad unit" and the body
        // "About unit", and "x" gives "Ad x".
        assertEquals("Ad unit", text(view, R.id.nativeAdTitle));
        assertEquals("About unit", text(view, R.id.nativeAdBody));
        TextView cta = view.findViewById(R.id.nativeAdCallToAction);
        assertEquals("Install", cta.getText().toString());
        assertTrue(cta.isAllCaps());
        // The style is masked with BOLD because the typeface may carry other style bits; only
        // boldness and all-caps show that the call-to-action is emphasized.
        assertEquals(Typeface.BOLD, cta.getTypeface().getStyle() & Typeface.BOLD);
        assertSame(install.getIcon().getDrawable(),
                ((ImageView) view.findViewById(R.id.nativeAdIcon)).getDrawable());
        // Showing the taken ad is its impression, which reloads the unit silently.
        assertEquals("loaded impression ", rec.ev.toString());
        // Straight after the impression the unit is loading again. Only the idle that follows
        // fills it.
        assertTrue(ads.hasLoadingState(UNIT));
        idle();
        assertTrue(ads.hasNativeAd(UNIT));
        cta.performClick();
        idle();
        // A click reports clicked, then opened; closed arrives only after the main looper is
        // idled.
        assertEquals("loaded impression clicked opened closed ", rec.ev.toString());

        NativeContentAd content = (NativeContentAd) loadNative(CONTENT, new Rec());
        View contentView = ads.createAdView(app, content);
        assertTrue(contentView instanceof NativeContentAdView);
        // A content ad's call-to-action reads "Open", where an app-install ad reads "Install".
        assertEquals("Open", text(contentView, R.id.nativeAdCallToAction));
        // An object that is not a native ad gives no view.
        assertNull(ads.createAdView(app, "not an ad"));

        // With activeEntireView the whole root reports clicks; by default only the action does.
        Rec installRec = new Rec();
        NativeAppInstallAdView installView = tree(new NativeAppInstallAdView(app));
        // With true, clicks on the whole root are reported. performClick returns true because a
        // click listener ran.
        AdController.bindAppInstallAd((NativeAppInstallAd) loadNative("x", installRec), installView, true);
        assertEquals("Ad x", text(installView, R.id.mad_native_ad_title));
        assertEquals("About x", text(installView, R.id.mad_native_ad_subtitle));
        assertNotNull(((ImageView) installView.findViewById(R.id.mad_native_ad_icon)).getDrawable());
        assertTrue(installView.findViewById(R.id.mad_ad_root).performClick());

        Rec contentRec = new Rec();
        NativeContentAdView contentAdView = tree(new NativeContentAdView(app));
        AdController.bindContentAd((NativeContentAd) loadNative("y", contentRec), contentAdView);
        assertEquals("Open", text(contentAdView, R.id.mad_native_ad_call_to_action));
        // With the default binding the root has no click listener, so performClick returns false;
        // only the call-to-action reports.
        assertFalse(contentAdView.findViewById(R.id.mad_ad_root).performClick());
        assertTrue(contentAdView.findViewById(R.id.mad_native_ad_call_to_action).performClick());
        assertEquals("loaded impression clicked opened closed ", installRec.ev.toString());
        // Only installRec has closed. Its click was followed by the idle inside the later
        // loadNative call, while contentRec's click has had no idle since.
        assertEquals("loaded impression clicked opened ", contentRec.ev.toString());
    }

    // setCacheDuration also shortens held entries; an expired ad is destroyed, its state
    // cleared, and its registered listener (or the global one when set) hears it.
    @Test
    public void expiredNativeAdIsDestroyedAndListenerHearsIt() throws Exception {
        assertTrue(ads.registerListener(UNIT, unitListener));
        // An empty unit key is refused.
        assertFalse(ads.registerListener("", unitListener));
        Rec rec = new Rec();
        Object ad = loadNative(UNIT, rec);
        // The duration is set after the load but is counted from when the ad was cached. After 999
        // ms the ad is still held (999 < 1000); after 1 ms more it has expired (1000 is not below
        // 1000).
        ads.setCacheDuration(1000);
        ShadowLooper.idleMainLooper(999, TimeUnit.MILLISECONDS);
        assertTrue(ads.hasNativeAd(UNIT));
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertFalse(ads.hasNativeAd(UNIT));
        assertNull(ads.getAdState(UNIT));
        // The notification carries the unit key and the expired ad's toString.
        assertEquals("unit:" + UNIT + ":" + ad, heard.poll(5, TimeUnit.SECONDS));
        // Destroyed: showing it reports no impression.
        ads.createAdView(app, ad);
        // An expired ad is destroyed, so showing it adds no impression to rec.
        assertEquals("loaded ", rec.ev.toString());

        ads.setGlobalListener(true, globalListener);
        Object next = loadNative(UNIT, new Rec());
        assertNotSame(ad, next);
        // One second equals the 1000 ms duration, so the new ad expires at exactly this point.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(ads.takeNativeAd(UNIT));
        assertEquals("global:" + UNIT + ":" + next, heard.poll(5, TimeUnit.SECONDS));
        // Once the global listener is set, it alone hears the expiry: unitListener, still
        // registered, adds nothing within 100 ms.
        assertNull(heard.poll(100, TimeUnit.MILLISECONDS));
    }

    // With no listener set, an expired ad still frees its unit, so the next load requests
    // a fresh ad.
    @Test
    public void expiredNativeAdWithoutListenerLoadsAfresh() {
        Rec rec = new Rec();
        Object ad = loadNative(UNIT, rec);
        ads.setCacheDuration(1000);
        // Exactly the duration, so reading the unit finds the ad expired.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(ads.hasNativeAd(UNIT));
        ads.createAdView(app, ad); // destroyed: no impression
        assertEquals("loaded ", rec.ev.toString());
        // Expiry freed the unit, so this load issues a new request instead of handing back the old
        // ad.
        Object fresh = loadNative(UNIT, new Rec());
        assertNotNull(fresh);
        assertNotSame(ad, fresh);
    }

    // Native with fallback: online its events are handed on; when it fails offline the
    // interstitial loads instead, and shows only once loaded, and only once.
    @Test
    public void nativeFailureFallsBackToInterstitialThatShowsOnce() {
        final StringBuilder ev = new StringBuilder();
        final List<Object> got = new ArrayList<>();
        AdController.AdShowCallback cb = new AdController.AdShowCallback() {
            @Override public void onAdLoaded(Object ad) { got.add(ad); ev.append("loaded "); }
            @Override public void onAdFailed(String errMsg) { ev.append("failed:").append(errMsg).append(' '); }
            @Override public void onAdImpression() { ev.append("impression "); }
            @Override public void onAdClicked() { ev.append("clicked "); }
            @Override public void onAdOpened() { ev.append("opened "); }
            @Override public void onAdClosed() { ev.append("closed "); }
        };
        // Online the native ad loads, and each of its events reaches its own counterpart.
        ads.loadNativeAdWithFallback(app, UNIT, cb);
        idle();
        assertSame(got.get(0), ads.takeNativeAd(UNIT));
        ads.createAdView(app, got.remove(0)).findViewById(R.id.nativeAdCallToAction).performClick();
        idle();
        // Each native event reaches its own AdShowCallback method, in the same order as with
        // AdCallback.
        assertEquals("loaded impression clicked opened closed ", ev.toString());
        ev.setLength(0);

        online(false);
        ads.loadNativeAdWithFallback(app, UNIT, cb);
        online(true); // the native request went out offline; the fallback goes out online
        // The fallback interstitial is still in flight, so there is nothing to show yet.
        assertFalse(ads.showInterstitialAd(INTERSTITIAL));
        idle();
        // The same callback first hears the native failure and then the interstitial's load.
        assertEquals("failed:admob has Failed, errorCode: 2 loaded ", ev.toString());
        assertTrue(got.get(0) instanceof InterstitialAd);
        // The failed native load leaves no state behind for its unit.
        assertNull(ads.getAdState(UNIT));
        assertTrue(ads.isInterstitialLoaded(INTERSTITIAL));
        assertTrue(ads.showInterstitialAd(INTERSTITIAL));
        assertFalse(ads.isInterstitialLoaded(INTERSTITIAL));
        // Showing consumes the interstitial, so a second show finds nothing.
        assertFalse(ads.showInterstitialAd(INTERSTITIAL));

        online(false);
        ev.setLength(0);
        ads.loadNativeAdWithFallback(app, UNIT, cb);
        idle();
        // Offline for both requests: the native fails with error code 2 and the fallback
        // interstitial with NETWORK_ERROR.
        assertEquals("failed:admob has Failed, errorCode: 2 failed:NETWORK_ERROR ", ev.toString());
        assertFalse(ads.isInterstitialLoaded(INTERSTITIAL));
    }

    // startNativeAdActivity, showNativeAdForResult, handleAdResult, launchAdWithPackage.
    @Test
    public void nativeAdScreenStartsWhenCachedElseInterstitialShows() {
        Intent intent = new Intent(app, Activity.class);
        // With neither a native ad nor an interstitial cached, nothing starts and the call returns
        // false.
        assertFalse(ads.startNativeAdActivity(app, UNIT, intent, false));
        ads.loadInterstitialAd(app, INTERSTITIAL, false, null);
        idle();
        // With only the interstitial cached, the call shows that interstitial (consuming it) and
        // starts no activity.
        assertTrue(ads.startNativeAdActivity(app, UNIT, intent, false));
        assertFalse(ads.isInterstitialLoaded(INTERSTITIAL));
        assertNull(shadowOf(app).getNextStartedActivity());

        loadNative(UNIT, new Rec());
        assertTrue(ads.startNativeAdActivity(app, UNIT, intent, false));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertFalse(started.getBooleanExtra("extra_show_brand", true));
        // The start goes through the application context, not an Activity, and the intent carries
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(ads.hasNativeAd(UNIT)); // left for the ad screen to take

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // From an Activity the screen starts for a result: request code 7, with the brand flag set
        // to true.
        assertTrue(ads.showNativeAdForResult(activity, UNIT, new Intent(intent), true, 7));
        ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7, forResult.requestCode);
        assertTrue(forResult.intent.getBooleanExtra("extra_show_brand", false));
        shadowOf(app).getNextStartedActivity(); // the same start, as the app records it
        // The CONTENT unit has nothing cached, so no screen starts.
        assertFalse(ads.showNativeAdForResult(activity, CONTENT, new Intent(intent), true, 7));

        AdController.handleAdResult(app, new Intent(intent), new Intent().putExtra("other", 1));
        assertNull(shadowOf(app).getNextStartedActivity());
        // Result data without ExtraAdId starts nothing. With ExtraAdId set to UNIT, whose ad is
        // still cached, the intent starts with the brand shown.
        AdController.handleAdResult(app, new Intent(intent), new Intent().putExtra("ExtraAdId", UNIT));
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("extra_show_brand", false));

        Intent launch = new Intent(intent);
        AdController.launchAdWithPackage(app, launch, "com.example.font");
        // No ad is cached yet for the launch native unit, so nothing starts.
        assertNull(shadowOf(app).getNextStartedActivity());
        loadNative(AdConfig2.getLaunchNativeAdUnitId(), new Rec());
        AdController.launchAdWithPackage(app, launch, "com.example.font");
        // The started intent carries the package as the launchPackage extra.
        assertEquals("com.example.font", shadowOf(app).getNextStartedActivity().getStringExtra("launchPackage"));
    }

    // createAdCallback hands each event to its handler method; an interstitial shown by its
    // holder reloads on close.
    @Test
    public void createAdCallbackHandsOnEveryEventAndInterstitialReloadsOnClose() {
        final StringBuilder h = new StringBuilder();
        AdEventHandler handler = new AdEventHandler() {
            @Override public void onAdStart() { h.append("start "); }
            @Override public void onAdLoaded() { h.append("loaded "); }
            @Override public void onAdFailed(String errMsg) { h.append("failed:").append(errMsg).append(' '); }
            @Override public void onAdClosed() { h.append("closed "); }
            @Override public void onAdClicked() { h.append("clicked "); }
            @Override public void onAdOpened() { h.append("opened "); }
            @Override public void onAdImpression() { h.append("impression "); }
        };
        Rec rec = new Rec();
        // This interstitial is shown through the ad object itself rather than through the
        // controller.
        ads.loadInterstitialAd(app, "inter", true, rec);
        idle();
        ((InterstitialAd) rec.loaded.get(0)).show();
        // Showing takes the ad out of the cache. After the idle, the unit is loaded again.
        assertFalse(ads.isInterstitialLoaded("inter"));
        idle();
        assertTrue(ads.isInterstitialLoaded("inter"));
        // The final loaded is the reload that follows the close.
        assertEquals("left loaded closed loaded ", rec.ev.toString());
        assertTrue(ads.showInterstitialAd("inter")); // shown from the cache, it reloads too
        idle();
        assertTrue(ads.isInterstitialLoaded("inter"));

        // createAdCallback adapts AdController's events onto the AdEventHandler methods for this
        // unit and category.
        ads.loadInterstitialAd(app, "inter2", false, ads.createAdCallback(handler, "inter2", "create"));
        idle();
        ads.showInterstitialAd("inter2");
        idle();
        online(false);
        ads.loadInterstitialAd(app, "inter2", false, ads.createAdCallback(handler, "inter2", "create"));
        idle();
        online(true);
        ads.loadNativeAd(app, UNIT, ads.createAdCallback(handler, UNIT, "corner"), false);
        idle();
        View view = ads.createAdView(app, ads.takeNativeAd(UNIT));
        view.findViewById(R.id.nativeAdCallToAction).performClick();
        // Trace: the first inter2 load gives "start loaded", and its show gives "closed". The
        // offline reload gives "start failed:NETWORK_ERROR". The native load gives "loaded", with
        // no start, then "impression" when shown, then "clicked opened"; no "closed" comes,
        // because there is no idle after the click.
        assertEquals("start loaded closed start failed:NETWORK_ERROR loaded impression clicked opened ",
                h.toString());
    }

    // Publisher banner (take clears its state; a failure frees the unit) and publisher
    // interstitial (a failed one is dropped by clearAds, so the unit loads again).
    @Test
    public void publisherBannerAndInterstitial() {
        com.google.android.gms.ads.AdSize size = new com.google.android.gms.ads.AdSize();
        Rec banner = new Rec();
        ads.loadAdMobBanner(app, "adx", banner, "test", size);
        // The banner is marked loading at once but is not ready until the main looper delivers it.
        assertTrue(ads.isAdLoading("adx"));
        assertFalse(ads.isPublisherBannerReady("adx"));
        idle();
        PublisherAdView view = (PublisherAdView) banner.loaded.get(0);
        assertTrue(ads.hasPublisherBanner("adx"));
        assertTrue(ads.isPublisherBannerReady("adx"));
        assertSame(view, ads.takePublisherBanner("adx"));
        assertNull(ads.getAdState("adx"));
        // Taking the banner clears its state, so the next take returns null.
        assertNull(ads.takePublisherBanner("adx"));
        view.performClick();
        idle();
        // The taken view still reports through the Rec it was loaded with. Its click gives
        // clicked, opened, left and closed.
        assertEquals("loaded impression clicked opened left closed ", banner.ev.toString());

        online(false);
        Rec failed = new Rec();
        ads.loadAdMobBanner(app, "adx", failed, "test", size);
        idle();
        assertEquals("failed:Error code: 2 ", failed.ev.toString());
        // Offline, the banner fails with "Error code: 2", and its unit is left free.
        assertNull(ads.getAdState("adx"));

        Rec inter = new Rec();
        ads.loadPublisherInterstitial(app, "pub", inter);
        idle();
        online(true);
        ads.clearAds();
        ads.loadPublisherInterstitial(app, "pub", inter);
        // The reload is in flight, so the interstitial is neither loaded nor takeable until the
        // idle below.
        assertFalse(ads.isPublisherInterstitialLoaded("pub"));
        assertNull(ads.takePublisherInterstitial("pub"));
        idle();
        assertEquals("failed:Error code: 2 loaded ", inter.ev.toString());
        PublisherInterstitialAd pub = ads.takePublisherInterstitial("pub");
        assertNotNull(pub);
        assertSame(inter.loaded.get(0), pub);
        // Taking the interstitial is one-shot.
        assertNull(ads.takePublisherInterstitial("pub"));
    }

    // A publisher interstitial that fails offline frees its unit: a retry online loads.
    @Test
    public void failedPublisherInterstitialLeavesUnitFreeToRetry() {
        Rec rec = new Rec();
        online(false);
        ads.loadPublisherInterstitial(app, "pub", rec);
        idle();
        online(true);
        ads.loadPublisherInterstitial(app, "pub", rec);
        idle();
        // The same Rec hears both attempts: the offline failure, then the online load.
        assertEquals("failed:Error code: 2 loaded ", rec.ev.toString());
    }

    // Facebook native banner (bindNativeBannerAd) and banner; an error frees the unit.
    @Test
    public void facebookNativeBannerAndBanner() {
        Rec rec = new Rec();
        ads.loadNativeBannerAd(app, "fbn", rec, false);
        idle();
        NativeBannerAd ad = (NativeBannerAd) rec.loaded.get(0);
        assertTrue(ads.hasNativeBanner("fbn"));
        assertSame(ad, ads.takeNativeBanner("fbn"));
        assertFalse(ads.hasNativeBanner("fbn"));
        assertNull(ads.getAdState("fbn"));

        FrameLayout view = new FrameLayout(app);
        // bindNativeBannerAd looks up the layout by native_ad_container and the fields inside it
        // by the mad_native_ad ids.
        NativeAdLayout layout = add(view, new NativeAdLayout(app), R.id.native_ad_container);
        TextView title = add(layout, new TextView(app), R.id.mad_native_ad_title);
        add(layout, new TextView(app), R.id.mad_native_ad_subtitle);
        add(layout, new TextView(app), R.id.mad_native_ad_call_to_action);
        add(layout, new AdIconView(app), R.id.mad_native_ad_icon);
        LinearLayout choices = add(layout, new LinearLayout(app), R.id.ad_choices_container);
        AdController.bindNativeBannerAd(ad, view, false);
        assertEquals("Ad fbn", title.getText().toString());
        assertEquals("About fbn", text(view, R.id.mad_native_ad_subtitle));
        assertEquals(View.VISIBLE, view.findViewById(R.id.mad_native_ad_call_to_action).getVisibility());
        // Binding puts exactly one view into the ad choices container.
        assertEquals(1, choices.getChildCount());
        assertTrue(title.performClick());
        // The impression is reported when the ad is bound, and the title reports the click.
        assertEquals("loaded impression clicked ", rec.ev.toString());

        Rec banner = new Rec();
        ads.loadFacebookBanner(app, "fbb", banner, new com.facebook.ads.AdSize(), false);
        idle();
        assertTrue(ads.hasFacebookBanner("fbb"));
        assertSame(banner.loaded.get(0), ads.takeFacebookBanner("fbb"));
        // A Facebook banner reports its impression together with its load.
        assertEquals("loaded impression ", banner.ev.toString());

        online(false);
        Rec failed = new Rec();
        ads.loadFacebookBanner(app, "fbb", failed, new com.facebook.ads.AdSize(), false);
        ads.loadNativeBannerAd(app, "fbn", failed, false);
        idle();
        // Both Facebook formats fail offline with the same message text, and neither keeps a
        // state.
        assertEquals("failed:admob has Failed, errorCode: Network Error "
                + "failed:admob has Failed, errorCode: Network Error ", failed.ev.toString());
        assertNull(ads.getAdState("fbb"));
        assertNull(ads.getAdState("fbn"));
    }

    // Rewarded video loads, shows once, and fails offline.
    @Test
    public void rewardedVideoLoadsAndShowsOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final StringBuilder ev = new StringBuilder();
        ads.setRewardedListener(activity, new RewardedVideoAdListener() {
            @Override public void onRewardedVideoAdLoaded() { ev.append("loaded "); }
            @Override public void onRewardedVideoAdFailedToLoad(int errorCode) { ev.append("failed:" + errorCode + " "); }
            @Override public void onRewardedVideoAdOpened() { ev.append("opened "); }
            @Override public void onRewardedVideoAdClosed() { ev.append("closed "); }
        });
        online(false);
        ads.loadRewardedAd(activity, "rw");
        idle();
        // Offline, the listener gets error code 2 and nothing is loaded.
        assertFalse(ads.isRewardedAdLoaded(activity));
        online(true);
        ads.loadRewardedAd(activity, "rw");
        idle();
        assertTrue(ads.isRewardedAdLoaded(activity));
        ads.showRewardedAd(activity);
        idle();
        // Showing consumes the ad. The second show below adds no events.
        assertFalse(ads.isRewardedAdLoaded(activity));
        ads.showRewardedAd(activity);
        assertEquals("failed:2 loaded opened closed ", ev.toString());
        ads.destroyRewardedAd(activity);
    }

    // clearAds drops every cached ad (destroying natives), every state, and in-flight banners.
    @Test
    public void clearAdsDropsEveryAdAndState() {
        Rec rec = new Rec();
        Object nativeAd = loadNative(UNIT, rec);
        ads.loadInterstitialAd(app, INTERSTITIAL, false, null);
        ads.loadFacebookBanner(app, "fbb", new Rec(), new com.facebook.ads.AdSize(), false);
        idle();
        Rec pub = new Rec();
        ads.loadAdMobBanner(app, "adx", pub, "test", new com.google.android.gms.ads.AdSize());
        ads.clearAds();
        idle();
        // The publisher banner was still in flight when clearAds ran, so it reports nothing even
        // after the idle.
        assertEquals("", pub.ev.toString());
        assertFalse(ads.hasNativeAd(UNIT));
        assertFalse(ads.isInterstitialLoaded(INTERSTITIAL));
        assertFalse(ads.hasFacebookBanner("fbb"));
        assertFalse(ads.hasPublisherBanner("adx"));
        assertNull(ads.getAdState(UNIT));
        assertNull(ads.getAdState("adx"));
        ads.createAdView(app, nativeAd);
        // clearAds destroyed the native ad, so showing it adds no impression.
        assertEquals("loaded ", rec.ev.toString());
        // The unit is free again, so the next load returns a new ad.
        assertNotSame(nativeAd, loadNative(UNIT, new Rec()));
    }

    // A preload that fails offline frees its unit, so a later preload fills it.
    @Test
    public void failedPreloadLeavesUnitFreeToRetry() {
        online(false);
        ads.preloadNativeAd(app, UNIT);
        idle();
        // The failed preload leaves the unit not loading, so the second preload goes out.
        assertFalse(ads.isAdLoading(UNIT));
        online(true);
        ads.preloadNativeAd(app, UNIT);
        idle();
        assertTrue(ads.hasNativeAd(UNIT));
    }

    // AdConfig2 is constants (ads on, not interstitial-only): bad input fails at once, leaves no
    // state, and opens nothing.
    @Test
    public void badInputFailsAtOnceWithoutState() {
        Rec rec = new Rec();
        ads.loadNativeAd(null, UNIT, rec, false);
        ads.loadInterstitialAd(app, "", false, rec);
        ads.loadNativeBannerAd(app, "", rec, false);
        ads.loadAdMobBanner(app, "", rec, "test");
        // All four failures are reported synchronously, before any idle: a null context or an
        // empty unit id is refused at once.
        assertEquals("failed:context is null or admob_ad_unit_id is't exist failed:context or admob_ad_unit_id is null "
                + "failed:context is null or placement_id is't exist failed:AdUnitId is null, adUnitId:  ",
                rec.ev.toString());
        assertNull(ads.getAdState(UNIT));
        // A null unit id with the fallback loader throws nothing, even after the idle.
        ads.loadNativeAdWithFallback(app, null, new AdController.AdShowCallback());
        idle();
        // A null intent means there is no screen to start.
        assertFalse(ads.startNativeAdActivity(app, UNIT, null, false));
        assertFalse(ads.showNativeAdForResult(Robolectric.buildActivity(Activity.class).get(), "", new Intent(), true, 1));
        assertNull(ads.takeNativeAd(""));
        // None of the refused calls started an activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
