/*
 * Robolectric tests walk MainActivity's home screen through the editor's save, the result and
 * share screen, and the my-work gallery. They check the files written to the external
 * "smoke_name_avatar" folder, the path kept in UserPrefs, the media-scan broadcasts and the
 * intents started. setUp clears cached ads, builds the activity, then idles and drains started
 * intents, so each test begins on the start screen with an empty intent queue. editAndSave drives
 * the editor to its save icon. awaitResult then polls until the background save has put
 * ResultFragment on top of MainContainer.
 */
package com.ixvonix.lib;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.norrilin.effect.name.avatar.R;
import com.norrilin.mysmokeeffect.MainActivity;
import com.norrilin.mysmokeeffect.activity.SaveAdActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Save, result and share, and my work, reached from MainActivity's home screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveShareTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The folder the app saves into and lists for my work; jpeg() writes fixtures here so the
     * gallery finds them.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(), "smoke_name_avatar");
    private MainActivity activity;

    @Before
    public void setUp() {
        // Cleared first, so ads cached by an earlier test do not carry into this one.
        AdController.getInstance().clearAds();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        started();
    }

    private static void idle() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Drains started intents and keeps the whole Intent objects, because tests inspect their
     * extras, flags, types and target packages.
     */
    private List<Intent> started() {
        List<Intent> list = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            list.add(i);
        }
        return list;
    }

    /**
     * The fragment now shown in MainContainer, or null if there is none.
     */
    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.MainContainer);
    }

    private View click(View v) {
        // performClick returns true only when a click listener ran, so a view with no handler
        // fails here. idle() then runs whatever the click posted.
        assertTrue(v.performClick());
        idle();
        return v;
    }

    private View topView(int id) {
        // Searches only the top fragment's view tree, so a view with the same id in a fragment
        // lower in the stack is not picked up.
        return top().getView().findViewById(id);
    }

    private static int shownWidth(View image) {
        // Tests give each fixture a distinct bitmap width, so the width of the shown bitmap tells
        // which file is on screen.
        return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap().getWidth();
    }

    /** create_art -> fifth effect -> text "Ann" -> save icon; returns the editor's save icon. */
    private View editAndSave() {
        click(activity.findViewById(R.id.create_art));
        RecyclerView grid = (RecyclerView) topView(R.id.PreviewRecyclerView);
        // Child 4 is the fifth effect cell; its preview image carries the click listener.
        click(grid.getChildAt(4).findViewById(R.id.ThemePreviewImage));
        assertTrue(top() instanceof TextEditFragment);
        // The text prompt that opens with the editor is the latest dialog.
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.edit)).setText("Ann");
        click(prompt.findViewById(R.id.ok));
        // Discards anything launched while the editor opened, so callers see only what the save
        // click starts.
        started();
        return click(topView(R.id.save_icon));
    }

    /** The save runs in an AsyncTask: lets it finish and the main looper deliver its result. */
    private void awaitResult() throws InterruptedException {
        // Up to 300 times 10 ms, about 3 s, for the save's result to reach the main looper.
        for (int i = 0; i < 300 && !(top() instanceof ResultFragment); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(top() instanceof ResultFragment);
    }

    private File jpeg(String name, int width) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Each fixture is 8 pixels high and only its width varies, which is the marker
            // shownWidth reads back.
            Bitmap.createBitmap(width, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    @Test
    public void saveWritesJpegScansShowsResultAndStartsSaveAd() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        editAndSave();
        // Captured right after the save click and before the result arrives; the save ad is
        // expected to be the only entry.
        List<Intent> ads = started();
        awaitResult();

        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        File saved = files[0];
        // File names are "avatar_" plus digits plus ".jpg".
        assertTrue(saved.getName(), saved.getName().matches("avatar_\\d+\\.jpg"));
        assertEquals(saved.getAbsolutePath(), new UserPrefs(app).getResFileName());
        // The first three bytes of a JPEG file are FF D8 FF, so this checks that the file is a
        // real JPEG and not just named like one.
        byte[] head = new byte[3];
        try (InputStream in = new FileInputStream(saved)) {
            assertEquals(3, in.read(head));
        }
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF}, head);
        Bitmap decoded = BitmapFactory.decodeFile(saved.getPath());
        // The saved picture is 512 by 512, and the result screen shows a bitmap of that same
        // width.
        assertEquals(512, decoded.getWidth());
        assertEquals(512, decoded.getHeight());
        assertEquals(512, shownWidth(topView(R.id.res_img)));

        boolean scanned = false;
        // Looks for a media-scan broadcast whose data is exactly the saved file's Uri; |= keeps a
        // match once one is found.
        for (Intent b : shadowOf(app).getBroadcastIntents()) {
            scanned |= Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(b.getAction())
                    && Uri.fromFile(saved).equals(b.getData());
        }
        assertTrue(scanned);
        assertEquals(1, ads.size());
        assertEquals(SaveAdActivity.class.getName(), ads.get(0).getComponent().getClassName());
        // The default passed here is true, so a missing extra fails as well as a true one.
        assertFalse(ads.get(0).getBooleanExtra("extra_show_brand", true));
    }

    @Test
    public void saveWithoutPermissionOnlyRequestsIt() throws Exception {
        // No permission request may exist before the save click.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        editAndSave();
        // Gives any background work time to run before the checks, so a save that wrongly went
        // ahead would show up.
        Thread.sleep(100);
        idle();

        // Request code 1, asking for read and write in that order.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(top() instanceof TextEditFragment);
        List<Intent> asked = started();
        assertEquals(1, asked.size());
        // Under Robolectric the permission request itself shows up as a started activity with this
        // action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", asked.get(0).getAction());
        // Nothing was saved: the stored path is still empty and the folder holds no file.
        assertEquals("", new UserPrefs(app).getResFileName());
        File[] files = dir.listFiles();
        // listFiles returns null when the folder does not exist yet.
        assertTrue(files == null || files.length == 0);
    }

    @Test
    public void resultSharesSavedFileAndHomeOrBackDropsUpperFragments() throws Exception {
        // Only write is granted here, which StorageUtilsTest shows is enough for the storage check
        // to pass.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        editAndSave();
        awaitResult();
        // Drops the intents started by the save, so each share click is checked on its own.
        started();
        File saved = new File(new UserPrefs(app).getResFileName());
        // Expected content URI: the package's provider authority, an "external" segment, the
        // folder and the saved file's name.
        Uri uri = Uri.parse("content://" + app.getPackageName() + ".provider/external/smoke_name_avatar/"
                + saved.getName());

        int[] ids = {R.id.facebook, R.id.line, R.id.whatsapp, R.id.more};
        // The first three buttons target a fixed package; null marks the general share, which goes
        // through a chooser.
        String[] packages = {"com.facebook.katana", "jp.naver.line.android", "com.whatsapp", null};
        for (int n = 0; n < ids.length; n++) {
            click(topView(ids[n]));
            List<Intent> sent = started();
            assertEquals(1, sent.size());
            Intent send = sent.get(0);
            if (packages[n] == null) {
                assertEquals(Intent.ACTION_CHOOSER, send.getAction());
                // For the chooser, the wrapped send intent is unpacked and checked like the
                // others.
                send = send.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(packages[n], send.getPackage());
            assertEquals("image/jpeg", send.getType());
            assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
            // The read grant flag lets the receiving app open the content URI.
            assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }
        // The provider serves the saved file under that URI.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertNotNull(BitmapFactory.decodeStream(in));
        }

        // On the result screen the view with this id leads home, leaving the start fragment as the
        // only fragment.
        click(topView(R.id.save_icon));
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        assertTrue(top() instanceof StartFragment);

        // Back on a result screen opened from my work does the same.
        click(activity.findViewById(R.id.my_work));
        // Opens the first picture in my work, which shows a result screen again.
        click(((RecyclerView) topView(R.id.PreviewRecyclerView)).getChildAt(0));
        assertTrue(top() instanceof ResultFragment);
        activity.onBackPressed();
        idle();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        assertTrue(top() instanceof StartFragment);
    }

    @Test
    public void myWorkListsSavedPicturesInThreeColumnsAndOpensTheTappedOne() throws Exception {
        // Four fixtures whose widths, 11 to 14, double as their ids.
        for (int w = 11; w <= 14; w++) {
            jpeg("avatar_" + w + ".jpg", w);
        }
        click(activity.findViewById(R.id.my_work));
        assertTrue(top() instanceof AvatarPreviewFragment);
        RecyclerView grid = (RecyclerView) topView(R.id.PreviewRecyclerView);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(4, grid.getChildCount());
        // Cells 0 and 2 share the first row and cell 3 starts a lower row, which matches three
        // columns.
        assertEquals(grid.getChildAt(0).getTop(), grid.getChildAt(2).getTop());
        assertTrue(grid.getChildAt(3).getTop() > grid.getChildAt(0).getTop());
        List<Integer> widths = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            widths.add(shownWidth(grid.getChildAt(i)));
        }
        // Compared as sets because the grid's order is not fixed by this test.
        assertEquals(new TreeSet<>(Arrays.asList(11, 12, 13, 14)), new TreeSet<>(widths));

        click(grid.getChildAt(3));
        assertTrue(top() instanceof ResultFragment);
        String path = new UserPrefs(app).getResFileName();
        // The expected path is rebuilt from the tapped cell's width, which maps back to its file
        // name.
        assertEquals(new File(dir, "avatar_" + widths.get(3) + ".jpg").getAbsolutePath(), path);
        assertEquals((int) widths.get(3), shownWidth(topView(R.id.res_img)));
    }
}
