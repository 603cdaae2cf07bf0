package com.ixvonix.lib;

import android.app.Activity;
import android.os.Looper;

import com.ixvonix.stub.OXAdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import kk.octopusx.mraid.OXBannerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An OX banner shown as an interstitial dialog. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OxInterstitialTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The banner adds its web view asynchronously, so this waits until the banner has its single
     * child before casting it.
     */
    private static MraidWebView pageOf(InterstitialDialog dialog) throws InterruptedException {
        OXBannerView banner = (OXBannerView) dialog.layout.getChildAt(0);
        OxTesting.waitFor(() -> banner.getChildCount() == 1);
        return (MraidWebView) banner.getChildAt(0);
    }

    /** Runs the call against the ad-server stand-in and returns the dialog it shows. */
    private static InterstitialDialog shownBy(Runnable call) throws Exception {
        // The server is stopped before the dialog is returned, so the call must have fetched its
        // creative and shown the dialog inside the wait.
        OXAdServer server = OxTesting.start();
        try {
            call.run();
            OxTesting.waitFor(() -> ShadowDialog.getLatestDialog() instanceof InterstitialDialog);
        } finally {
            OxTesting.stop(server);
        }
        InterstitialDialog dialog = (InterstitialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void showBannerOpensADialogThatItsCloseButtonCloses() throws Exception {
        InterstitialDialog dialog = shownBy(() -> AdDisplay.showBanner(activity,
                AdRequest2.create(activity, "banner", "i1"), new AdMarker() {
                }));
        MraidWebView web = pageOf(dialog);
        assertTrue(shadowOf(web).getLastLoadData().data.startsWith("<script>"));
        MraidWebView.MraidBridge bridge = (MraidWebView.MraidBridge) shadowOf(web).getJavascriptInterface("bridge");
        assertEquals("interstitial", bridge.getPlacementType());
        // Expanding is refused for an interstitial placement; the error goes back to the page and
        // the dialog stays as it is.
        bridge.expand("", "{\"width\":320,\"height\":480,\"useCustomClose\":false}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:mraid.onError('Can not expand with placementType interstitial.','error');",
                shadowOf(web).getLastLoadedUrl());
        // No close button exists until the page has finished loading, even though the creative has
        // not asked for custom close yet.
        assertNull(dialog.closeView);
        bridge.useCustomClose(false);
        shadowOf(web).getWebViewClient().onPageFinished(web, null);
        OxTesting.waitFor(() -> dialog.closeView != null);
        assertEquals(dialog.layout, dialog.closeView.getParent());
        dialog.closeView.performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void showAdDialogShowsTheBannerInADialog() throws Exception {
        InterstitialDialog dialog = shownBy(() -> AdDisplay.showAdDialog(activity,
                AdRequest2.create(activity, "banner", "i2"), new AdMarker() {
                }));
        assertTrue(shadowOf(pageOf(dialog)).getLastLoadData().data.startsWith("<script>"));
    }

    @Test
    public void aCreativeWithItsOwnCloseGetsNoButtonAndClosesThroughTheBridge() throws Exception {
        BannerAd ad = new BannerAd();
        ad.content = "<p>own close</p>";
        // A dialog built directly from a BannerAd needs no server, and the third argument is
        // passed as null here.
        InterstitialDialog dialog = new InterstitialDialog(activity, ad, null);
        dialog.show();
        MraidWebView web = pageOf(dialog);
        MraidWebView.MraidBridge bridge = (MraidWebView.MraidBridge) shadowOf(web).getJavascriptInterface("bridge");
        // When the creative declares its own close, finishing the page adds no button, and only
        // the bridge's close can dismiss the dialog.
        bridge.useCustomClose(true);
        shadowOf(web).getWebViewClient().onPageFinished(web, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog.closeView);
        bridge.close();
        assertFalse(dialog.isShowing());
    }
}
