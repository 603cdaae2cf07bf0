/*
 * Binds an OX native ad into OXNativeView against a local OXAdServer and checks the result. It
 * checks the texts shown, the two image slots and their sizes, the impression and click trackers,
 * and the browser intent. It also checks that evicting from ImageCache leaves displayed bitmaps
 * alive. The view tree is flattened depth first by collect and searched by find. A second test
 * feeds NativeAd2.parseAssets a JSON asset array directly, with no view or server.
 */
package kk.octopusx.na;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvonix.lib.AdRequest2;
import com.ixvonix.lib.ImageCache;
import com.ixvonix.lib.ImageLoader;
import com.ixvonix.lib.NativeAd2;
import com.ixvonix.lib.OxTesting;
import com.ixvonix.stub.OXAdServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** An OX native ad bound into OXNativeView, its images, trackers and click. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OxNativeViewTest {

    /**
     * Adds the parent before its children, depth first, so list order follows the view tree; the
     * test relies on this to tell the icon slot from the cover slot.
     */
    private static void collect(View v, List<View> into) {
        into.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), into);
        }
    }

    /**
     * Returns the first TextView whose text equals the string, or null; contentEquals compares any
     * CharSequence, such as a Spanned, by its characters.
     */
    private static View find(View root, String text) {
        List<View> all = new ArrayList<>();
        collect(root, all);
        for (View v : all) {
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        }
        return null;
    }

    @Test
    public void bindsTheAdFiresItsTrackersAndOpensItsLink() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OXNativeView view = new OXNativeView(activity);
        activity.setContentView(view);
        // Waits for the first layout pass, so the view has a width before any ad is loaded into
        // it.
        OxTesting.waitFor(() -> view.getWidth() > 0);
        OXAdServer server = OxTesting.start();
        String more = server.secureBaseUrl() + "/img/10x10/more.png";
        try {
            String base = server.baseUrl();
            String link = base + "/click/native/n1";
            ResolveInfo browser = new ResolveInfo();
            browser.activityInfo = new ActivityInfo();
            browser.activityInfo.packageName = "browser";
            browser.activityInfo.name = "Browser";
            // Registers an activity for exactly this ACTION_VIEW URL in Robolectric's package
            // manager, so the click's intent resolves; the intent actually started is read after
            // the click.
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), browser);
            view.loadAd(AdRequest2.create(activity, "native", "n1"));
            OxTesting.waitFor(() -> find(view, "Native ad n1") != null);
            assertNotNull(find(view, "Body of native ad n1"));
            assertEquals(View.VISIBLE, find(view, "About n1").getVisibility());
            assertEquals(View.VISIBLE, find(view, "Open n1").getVisibility());
            OxTesting.waitFor(() -> server.hits.contains("/track/impression/native/n1"));
            String icon = server.secureBaseUrl() + "/img/150x150/n1-icon.png";
            String cover = server.secureBaseUrl() + "/img/1200x627/n1-cover.png";
            List<View> all = new ArrayList<>();
            collect(view, all);
            List<ImageView> images = new ArrayList<>();
            for (View v : all) if (v instanceof ImageView) images.add((ImageView) v);
            // Exactly two ImageViews are expected; with collect's order, index 0 is the icon slot
            // and index 1 the cover slot.
            assertEquals(2, images.size());
            OxTesting.waitFor(() -> images.get(0).getDrawable() != null && images.get(1).getDrawable() != null);
            assertNotNull(ImageCache.getInstance().getBitmap(icon));
            assertNotNull(ImageCache.getInstance().getBitmap(cover));
            // the icon slot (laid out first) shows the icon, the cover slot the cover
            assertEquals(150, ((BitmapDrawable) images.get(0).getDrawable()).getBitmap().getWidth());
            assertEquals(1200, ((BitmapDrawable) images.get(1).getDrawable()).getBitmap().getWidth());
            // a full cache drops an entry, but not the bitmap of the views still showing it
            Map<String, SoftReference<Bitmap>> cache = ReflectionHelpers.getField(ImageCache.getInstance(), "cache");
            Bitmap shown = ((BitmapDrawable) images.get(0).getDrawable()).getBitmap();
            // If the map already holds 20 or more entries, nothing is added.
            for (int i = 0; cache.size() < 20; i++) cache.put("shown" + i, new SoftReference<>(shown));
            ImageLoader.getInstance().loadInto(new ImageView(activity), more);
            OxTesting.waitFor(() -> ImageCache.getInstance().getBitmap(more) != null);
            assertFalse(shown.isRecycled() || ((BitmapDrawable) images.get(1).getDrawable()).getBitmap().isRecycled());

            // Clicks the view's third child; the test expects this to hit the click tracker and
            // then start an ACTION_VIEW intent for the link.
            view.getChildAt(2).performClick();
            OxTesting.waitFor(() -> server.hits.contains("/track/click/native/n1"));
            // getNextStartedActivity removes and returns the intent, or gives null if nothing was
            // started, so the next line would then throw.
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(link, opened.getDataString());
        } finally {
            // Stops the server even when an assertion fails, so later tests can start their own.
            OxTesting.stop(server);
        }
        // a cached image is set without the network
        ImageView again = new ImageView(activity);
        ImageLoader.getInstance().loadInto(again, more);
        // The server is already stopped, so a drawable after one idle of the main looper can only
        // have come from the cache.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(again.getDrawable());
    }

    @Test
    public void parsesAssetsById() throws Exception {
        NativeAd2 ad = new NativeAd2();
        // Asset ids map to fields: 1 title, 2 body, 3 icon, 4 cover image, 5 call to action, 7
        // description; ids 6 and 8 are not asserted. Id 1 appears twice, and the title is T2, so
        // the later duplicate replaces the earlier one.
        ad.parseAssets(new JSONArray("[{id:1,title:{text:'T'}},{id:2,data:{value:'B'}},{id:3,img:{url:'i',w:1,h:1}},"
                + "{id:4,img:{url:'c',w:2,h:2}},{id:5,data:{value:'Go'}},{id:6,data:{value:'4.5'}},{id:7,data:{value:'D'}},"
                + "{id:8,data:{value:'x'}},{id:1,title:{text:'T2'}}]"));
        assertEquals("T2", ad.title);
        assertEquals("B", ad.body);
        assertEquals("i", ad.iconUrl);
        assertEquals("c", ad.imageUrl);
        assertEquals("Go", ad.callToAction);
        assertEquals("D", ad.description);
        try {
            // An img asset without w and h must make parseAssets throw JSONException instead of
            // taking a default size.
            ad.parseAssets(new JSONArray("[{id:3,img:{url:'i'}}]"));
            fail("an image without its size");
        } catch (JSONException expected) {
        }
    }
}
