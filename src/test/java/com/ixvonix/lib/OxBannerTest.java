package com.ixvonix.lib;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixvonix.stub.OXAdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import kk.octopusx.mraid.OXBannerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An OX MRAID banner and the bridge its page talks to (density 2, so dp and px differ). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "xhdpi")
public class OxBannerTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final OXBannerView banner = new OXBannerView(activity);

    /**
     * The banner registers its bridge on the web view under the JavaScript interface name
     * "bridge", so the shadow returns the same object the page would call.
     */
    private static MraidWebView.MraidBridge bridge(MraidWebView web) {
        return (MraidWebView.MraidBridge) shadowOf(web).getJavascriptInterface("bridge");
    }

    /**
     * Builds the JSON that mraid.resize passes in, with the width, height and offsets in dp and
     * the close control position as a string.
     */
    private static String resize(int width, int height, int x, int y, boolean offscreen, String close) {
        return String.format("{\"width\":%d,\"height\":%d,\"offsetX\":%d,\"offsetY\":%d,\"allowOffscreen\":%b,"
                + "\"customClosePosition\":\"%s\"}", width, height, x, y, offscreen, close);
    }

    /**
     * The bridge answers the page by loading javascript: URLs, so the last loaded URL is the most
     * recent event or error sent to the creative.
     */
    private static String told(MraidWebView web) {
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void loadsExpandsResizesAndCloses() throws Exception {
        activity.setContentView(banner);
        OXAdServer server = OxTesting.start();
        try {
            boolean[] finished = {false};
            banner.loadAd(AdRequest2.create(activity, "banner", "m1"), new LoadCallback() {
                public void onStart() {
                }

                public void onError(int code, String message) {
                }

                public void onFinish() {
                    finished[0] = true;
                }
            });
            OxTesting.waitFor(() -> banner.getChildCount() == 1);
            MraidWebView web = (MraidWebView) banner.getChildAt(0);
            ShadowWebView page = shadowOf(web);
            assertTrue(page.getLastLoadData().data.contains(server.baseUrl() + "/click/banner/m1"));
            // The creative is 320 dp wide, and at density 2 that gives 640 pixels in the layout
            // params.
            assertEquals(640, web.getLayoutParams().width);
            // Simulating the page finishing is what makes the banner fire the ready event and call
            // onFinish; without it the wait below would time out.
            page.getWebViewClient().onPageFinished(web, null);
            OxTesting.waitFor(() -> finished[0]);
            assertEquals("javascript:mraid.onEvent('ready');", told(web));
            MraidWebView.MraidBridge bridge = bridge(web);
            assertEquals("default", bridge.getState());
            assertEquals("inline", bridge.getPlacementType());
            DisplayMetrics m = Resources.getSystem().getDisplayMetrics();
            assertEquals(2f, m.density, 0);
            // Sizes reported to the page are in dp, so the screen's pixel size is divided by the
            // density of 2.
            assertEquals("{width:" + m.widthPixels / 2 + ",height:" + m.heightPixels / 2 + "}", bridge.getScreenSize());
            View root = activity.getWindow().getDecorView();
            // The max size is the decor view in dp. The width is expected to be exactly 320, and
            // the height is rounded from pixels divided by 2.
            assertEquals("{width:320,height:" + Math.round(root.getHeight() / 2f) + "}", bridge.getMaxSize());
            assertTrue(bridge.getDefaultPosition(), bridge.getDefaultPosition().endsWith(",width:320,height:"
                    + Math.round(banner.getHeight() / 2f) + "}"));

            // An empty URL expands the existing web view into an ExpandDialog, so the same web
            // view moves into the dialog's container.
            bridge.expand("", "{\"width\":320,\"height\":480,\"useCustomClose\":false}");
            OxTesting.waitFor(() -> "expanded".equals(bridge.getState()));
            assertEquals("javascript:mraid.onEvent('stateChange');", told(web));
            ExpandDialog expanded = (ExpandDialog) ShadowDialog.getLatestDialog();
            assertSame(expanded.container, web.getParent());
            // Pressing the dialog's own close button returns the state to default, dismisses the
            // dialog and puts the web view back into the banner.
            expanded.closeButton.performClick();
            OxTesting.waitFor(() -> "default".equals(bridge.getState()));
            assertFalse(expanded.isShowing());
            assertSame(banner, web.getParent());
            assertEquals("javascript:mraid.onEvent('stateChange');", told(web));

            // The resize is 100 x 40 dp at offset 10, 30 with the close control at bottom-left.
            // The web view moves into a RelativeLayout overlay added to the decor view.
            bridge.resize(resize(100, 40, 10, 30, false, "bottom-left"));
            OxTesting.waitFor(() -> "resized".equals(bridge.getState()));
            RelativeLayout overlay = (RelativeLayout) web.getParent();
            assertSame(activity.getWindow().getDecorView(), overlay.getParent());
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) web.getLayoutParams();
            // The 100 x 40 dp resize becomes 200 x 80 pixels at density 2.
            assertEquals(200, lp.width);
            assertEquals(80, lp.height);
            assertTrue(bridge.getCurrentPosition(), bridge.getCurrentPosition().startsWith("{x:" + lp.leftMargin / 2 + ","));
            RelativeLayout.LayoutParams close = (RelativeLayout.LayoutParams) overlay.getChildAt(1).getLayoutParams();
            assertEquals(lp.leftMargin, close.leftMargin);
            // A bottom-left close control shares the ad's left margin, and its top sits 48 pixels
            // above the ad's bottom edge (top margin + 80 - 48).
            assertEquals(lp.topMargin + 80 - 48, close.topMargin);
            bridge.close();
            OxTesting.waitFor(() -> "default".equals(bridge.getState()));
            assertSame(banner, web.getParent());

            // A non-empty URL opens the expand in a new dialog whose own web view loads that page,
            // so the original web view does not move this time.
            bridge.expand(server.baseUrl() + "/expand/m1", "{\"width\":320,\"height\":480,\"useCustomClose\":true}");
            OxTesting.waitFor(() -> "expanded".equals(bridge.getState()));
            ExpandDialog page2 = (ExpandDialog) ShadowDialog.getLatestDialog();
            assertNotSame(expanded, page2);
            MraidWebView web2 = (MraidWebView) page2.container.getChildAt(0);
            assertTrue(shadowOf(web2).getLastLoadData().data.contains("Expanded ad m1"));
            bridge.close();
            OxTesting.waitFor(() -> "default".equals(bridge.getState()));
            assertFalse(page2.isShowing());
        } finally {
            OxTesting.stop(server);
        }
    }

    /** Shows a banner that needs no server. */
    private MraidWebView show(BannerEventListener listener) {
        activity.setContentView(banner);
        BannerAd ad = new BannerAd();
        ad.width = 320;
        ad.height = 50;
        ad.content = "<p>ad</p>";
        banner.showAd(ad, listener);
        // showAd posts its work to the main looper; idling it makes the web view exist before it
        // is read back.
        shadowOf(Looper.getMainLooper()).idle();
        return (MraidWebView) banner.getChildAt(0);
    }

    /**
     * Registers an activity for the intent so the package manager resolves it; without a resolver
     * the open and calendar calls would not start an activity.
     */
    private void resolve(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "other.app";
        info.activityInfo.name = "Other";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void opensLinksAndCalendarEventsWhenAllowed() throws Exception {
        boolean[] closed = {false};
        MraidWebView web = show(new BannerEventListener() {
            public void onAdReady() {
            }

            public void onAdClosed() {
                closed[0] = true;
            }
        });
        MraidWebView.MraidBridge bridge = bridge(web);
        resolve(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/landing")));
        // Opening a link starts a VIEW activity for that URL and reports the banner as closed
        // through onAdClosed.
        bridge.open("http://127.0.0.1/landing");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(closed[0]);
        assertEquals("http://127.0.0.1/landing", shadowOf(activity).getNextStartedActivity().getDataString());

        String event = "{\"start\":\"2030-01-02T10:00+0000\",\"end\":\"2030-01-02T11:30+0000\",\"description\":\"Sale\"}";
        // The calendar feature is reported only once WRITE_CALENDAR is granted; before that,
        // createCalendarEvent answers the page with an error instead of starting an activity.
        assertFalse(bridge.supportFeature("calendar"));
        bridge.createCalendarEvent(event);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:mraid.onError('calendar permission not granted','error');", told(web));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        assertTrue(bridge.supportFeature("calendar"));
        assertFalse(bridge.supportFeature("inlineVideo"));
        resolve(new Intent(Intent.ACTION_EDIT).setType("vnd.android.cursor.item/event"));
        bridge.createCalendarEvent(event);
        shadowOf(Looper.getMainLooper()).idle();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        // The event's start string becomes the beginTime extra in epoch milliseconds. The end,
        // ninety minutes later in the JSON, arrives as begin plus 90 * 60000.
        assertEquals(1893578400000L, edit.getLongExtra("beginTime", 0));
        assertEquals(1893578400000L + 90 * 60000, edit.getLongExtra("endTime", 0));
        assertEquals("Sale", edit.getStringExtra("title"));
    }

    @Test
    public void refusesResizesThatBreakTheRules() {
        MraidWebView web = show(null);
        MraidWebView.MraidBridge bridge = bridge(web);
        // Each case must be refused with its error and leave the state default. The first lacks
        // offsets and close position, and the second is 20 dp wide, below the close area. The
        // third is 400 x 900 dp, over the max size. The fourth allows offscreen, but its -300
        // offset would put the close control off screen.
        String[][] refused = {{"{\"width\":100,\"height\":40}", "resizeProperties error"},
                {resize(20, 40, 0, 30, false, "top-left"), "Size must be at least the minimum close area size."},
                {resize(400, 900, 0, 30, false, "top-left"), "Size must be smaller than the max size."},
                {resize(100, 40, -300, 30, true, "top-left"), "Resize close control must remain on screen."}};
        for (String[] r : refused) {
            bridge.resize(r[0]);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("javascript:mraid.onError('" + r[1] + "','error');", told(web));
            assertEquals("default", bridge.getState());
        }
        // kept on screen: pushed back left from x 300 to 320 - 100; an unknown position keeps top-right
        bridge.resize(resize(100, 40, 300, 30, false, "middle"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("resized", bridge.getState());
        // With a 320 dp max width, an offset of 300 and a width of 100 is moved back to 220 dp. At
        // density 2 that is a left margin of 440 pixels.
        assertEquals(440, ((RelativeLayout.LayoutParams) web.getLayoutParams()).leftMargin);
        RelativeLayout overlay = (RelativeLayout) web.getParent();
        // The unknown "middle" position falls back to top-right, so the close control's left
        // margin is the ad's right edge (440 + 200) minus its 48-pixel width.
        assertEquals(440 + 200 - 48, ((RelativeLayout.LayoutParams) overlay.getChildAt(1).getLayoutParams()).leftMargin);
    }

    @Test
    public void theResizeOverlayLeavesOnExpandAndOnClose() {
        MraidWebView web = show(null);
        MraidWebView.MraidBridge bridge = bridge(web);
        bridge.resize(resize(100, 40, 10, 30, false, "top-right"));
        shadowOf(Looper.getMainLooper()).idle();
        RelativeLayout overlay = (RelativeLayout) web.getParent();
        // Expanding while resized must take the overlay off the decor view; the assertion on its
        // parent checks that it is detached, not just hidden.
        bridge.expand("", "{\"width\":320,\"height\":480,\"useCustomClose\":false}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("expanded", bridge.getState());
        assertNull(overlay.getParent());
        bridge.close();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(banner, web.getParent());

        // closed by its control and by the page before either close has run
        bridge.resize(resize(100, 40, 10, 30, false, "top-right"));
        shadowOf(Looper.getMainLooper()).idle();
        overlay = (RelativeLayout) web.getParent();
        // Clicking the overlay's close control and calling bridge.close before the looper runs
        // either of them must still end in one clean default state with the overlay detached.
        overlay.getChildAt(1).performClick();
        bridge.close();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("default", bridge.getState());
        assertSame(banner, web.getParent());
        assertNull(overlay.getParent());
    }
}
