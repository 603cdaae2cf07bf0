/*
 * Robolectric tests that drive the home activity, the effect grid, the text editor fragment, the
 * effect catalog and the stored preferences. The AdController and EffectCatalog singletons are
 * reset around every test, because their state outlives a single activity. Helpers build a resumed
 * MainActivity, drain pending main-looper work, read the next started activity and fetch the
 * fragment shown in MainContainer. The editor helper loads the catalog and stores a background
 * before the fragment is added. Previews are compared as pixel snapshots.
 */
package com.ixvonix.lib;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.norrilin.effect.name.avatar.R;
import com.norrilin.mysmokeeffect.MainActivity;
import com.norrilin.mysmokeeffect.OpeningSplashActivity;
import com.norrilin.mysmokeeffect.activity.CreateAdActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics draws real pixels, so sameAs comparisons between previews are meaningful.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Running both before and after each test keeps singleton state from leaking in from an
     * earlier test or out to a later one.
     */
    @Before
    @After
    public void reset() {
        AdController.getInstance().clearAds();
        EffectCatalog.getInstance().clear();
    }

    private static void idle() {
        // Runs only the tasks already due on the main looper; it does not advance the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity home() {
        // setup() takes the activity through create, start and resume; idling then runs whatever
        // those steps posted.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    private static String next(MainActivity main) {
        // Each call takes the next queued intent off the shadow, so successive calls see
        // activities in start order.
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    private static Fragment top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.MainContainer);
    }

    /** Opens the editor as the grid does: effects loaded and the background stored first. */
    private TextEditFragment editor(String background) {
        // Both the catalog and the stored background must be in place before the fragment is
        // committed, since they are what it draws from.
        EffectCatalog.getInstance().loadDefaults();
        new UserPrefs(app).setBackgroundId(background);
        MainActivity main = home();
        main.getSupportFragmentManager().beginTransaction().add(R.id.MainContainer, new TextEditFragment()).commit();
        idle();
        return (TextEditFragment) top(main);
    }

    private static Bitmap preview(TextEditFragment editor) {
        ImageView view = editor.getView().findViewById(R.id.img_res);
        // The copy freezes the pixels, so a later redraw into the same bitmap cannot alter this
        // snapshot.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().copy(Bitmap.Config.ARGB_8888, false);
    }

    /** Types into the open prompt and presses the button, past the 33 ms wall-clock redraw throttle. */
    private static void prompt(String text, int button) throws InterruptedException {
        // A real sleep is needed because the throttle counts wall-clock time; 40 ms clears the 33
        // ms window.
        Thread.sleep(40);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit)).setText(text);
        dialog.findViewById(button).performClick();
        // Both OK and Cancel are expected to dismiss the prompt.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void gridListsFifteenEffectsAndAPickOpensTheEditor() {
        MainActivity main = home();
        // Launch starts the splash first; the create_art click then queues the ad activity.
        assertEquals(OpeningSplashActivity.class.getName(), next(main));
        main.findViewById(R.id.create_art).performClick();
        idle();
        assertTrue(top(main) instanceof CreateArtFragment);
        assertEquals(CreateAdActivity.class.getName(), next(main));

        RecyclerView grid = main.findViewById(R.id.PreviewRecyclerView);
        // Fifteen items over three columns make five rows.
        assertEquals(15, grid.getAdapter().getItemCount());
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        CreateArtFragment.PreviewViewHolder item =
                (CreateArtFragment.PreviewViewHolder) grid.findViewHolderForAdapterPosition(4);
        assertEquals("Afgan", item.themeName.getText().toString());
        assertNotNull(((BitmapDrawable) item.previewImage.getDrawable()).getBitmap());

        item.previewImage.performClick();
        idle();
        assertEquals("4", new UserPrefs(app).getBackgroundId());
        assertTrue(top(main) instanceof TextEditFragment);
    }

    @Test
    public void typedTextChangesThePreviewAndBlankOrCancelKeepsIt() throws Exception {
        TextEditFragment editor = editor("2");
        Bitmap before = preview(editor);
        // Whatever the background, the preview renders at 512 by 512.
        assertEquals(512, before.getWidth());
        assertEquals(512, before.getHeight());

        prompt("Smoke", R.id.ok);
        Bitmap typed = preview(editor);
        assertFalse(typed.sameAs(before));

        // A blank entry confirmed with OK and a typed entry cancelled must both leave the "Smoke"
        // preview untouched.
        editor.getView().findViewById(R.id.add_text).performClick();
        prompt("", R.id.ok);
        assertTrue(preview(editor).sameAs(typed));
        editor.getView().findViewById(R.id.add_text).performClick();
        prompt("Other", R.id.cancel);
        assertTrue(preview(editor).sameAs(typed));
    }

    @Test
    public void colourFollowsTheGradientStopsAndSizeGrowsTwentyOneFold() throws Exception {
        TextEditFragment editor = editor("0");
        // First use: the size bar starts at its midpoint, the colour bar at 0.
        assertEquals(50, ((SeekBar) editor.getView().findViewById(R.id.txt_size_seek_bar)).getProgress());
        assertEquals(50, new UserPrefs(app).getTextSizeProgress());
        assertEquals(0, ((SeekBar) editor.getView().findViewById(R.id.seekbar_color)).getProgress());

        // Reflection is used because both mapping methods are private.
        Method color = TextEditFragment.class.getDeclaredMethod("progressToColor", float.class);
        Method size = TextEditFragment.class.getDeclaredMethod("toTextSize", float.class);
        color.setAccessible(true);
        size.setAccessible(true);
        // Each gradient position must map exactly to its own stop colour.
        for (int i = 0; i < TextEditFragment.GRADIENT_POSITIONS.length; i++) {
            assertEquals("stop " + i, TextEditFragment.GRADIENT_COLORS[i],
                    color.invoke(editor, TextEditFragment.GRADIENT_POSITIONS[i]));
        }
        // Progress outside 0..1 clamps, so 1.5 gives the last stop (index 11) and -0.5 gives the
        // first.
        assertEquals(TextEditFragment.GRADIENT_COLORS[11], color.invoke(editor, 1.5f));
        assertEquals(TextEditFragment.GRADIENT_COLORS[0], color.invoke(editor, -0.5f));
        // Halfway between 0xFFFFF402 and 0xFF01FF58.
        int mid = (int) color.invoke(editor, 0.5f);
        assertEquals(0xff, Color.alpha(mid));
        assertEquals(128, Color.red(mid), 1);
        assertEquals(250, Color.green(mid), 1);
        assertEquals(45, Color.blue(mid), 1);

        // Size is 16 + 320 × progress, so 0.5 gives 176 and 1 gives 336, twenty-one times 16;
        // progress 2 clamps to 336.
        assertEquals(16f, (float) size.invoke(editor, 0f), 0.001f);
        assertEquals(176f, (float) size.invoke(editor, 0.5f), 0.001f);
        assertEquals(336f, (float) size.invoke(editor, 1f), 0.001f);
        assertEquals(336f, (float) size.invoke(editor, 2f), 0.001f);
    }

    @Test
    public void catalogAnswersNullOutsideItsBounds() {
        EffectCatalog catalog = EffectCatalog.getInstance();
        catalog.loadDefaults();
        assertEquals(15, catalog.size());
        // Either side of the range (-1 or 15) yields null from every lookup, and getKind falls
        // back to 0.
        assertNull(catalog.getItem(-1));
        assertNull(catalog.getItem(15));
        assertNull(catalog.getTitle(15));
        assertNull(catalog.loadPreview(15, app));
        assertNull(catalog.loadLayerBack(15, app));
        assertNull(catalog.loadLayerMid(15, app));
        assertNull(catalog.loadLayerFront(15, app));
        assertEquals(0, catalog.getKind(15));

        assertEquals("Agnes", catalog.getTitle(0));
        assertEquals("Lisa", catalog.getTitle(14));
        // Folders count from 1, so index 14 lives in effect/15.
        assertEquals("effect/15", catalog.getItem(14).folder);
        assertNotNull(catalog.loadPreview(14, app));
        assertNotNull(catalog.loadLayerBack(14, app));
        assertNotNull(catalog.loadLayerMid(14, app));
        assertNotNull(catalog.loadLayerFront(14, app));
    }

    @Test
    public void prefsStartFromTheirDefaults() {
        UserPrefs prefs = new UserPrefs(app);
        // A fresh UserPrefs reports these values before anything is written.
        assertEquals("0", prefs.getBackgroundId());
        assertEquals("0", prefs.getFontsId());
        assertEquals("", prefs.getResFileName());
        assertEquals(0, prefs.getTextSizeProgress());
        assertEquals(0, prefs.getColorProgress());
        assertFalse(prefs.isRateDlgShown());
        assertTrue(prefs.isFirstOperTxtSize());
        // The first-use flag is written at once, not only staged on the editor.
        prefs.setFirstOperTxtSize(false);
        assertFalse(new UserPrefs(app).isFirstOperTxtSize());
    }
}
