/*
 * Tests the helpers BitmapUtils, FileUtils and PermissionUtils against the app's cache folder and
 * Robolectric's permission shadows. The first test feeds null, empty, missing and wrong-type paths
 * and expects null or false with no exception, then checks that parent folders are made when
 * saving or creating succeeds. The second test checks which granted permission satisfies the
 * storage check and when a request is actually sent.
 */
package com.ixvonix.lib;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** BitmapUtils and FileUtils on missing paths; PermissionUtils' request paths. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StorageUtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bitmapAndFileUtilsOnMissingPaths() throws Exception {
        File root = app.getCacheDir();
        // A regular file, used wherever a directory is expected so the directory step must fail.
        File plainFile = new File(root, "plain");
        assertTrue(plainFile.createNewFile());
        Bitmap bitmap = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);

        // Null, empty, missing and non-image paths all give null rather than an exception.
        assertNull(BitmapUtils.loadBitmap(null));
        assertNull(BitmapUtils.loadBitmap(""));
        assertNull(BitmapUtils.loadBitmap(new File(root, "missing.jpg").getPath()));
        assertNull(BitmapUtils.loadBitmap(plainFile.getPath()));
        // A null bitmap gives null and leaves no file behind.
        assertNull(BitmapUtils.saveBitmap(null, new File(root, "none.jpg"), Bitmap.CompressFormat.JPEG, 90));
        assertFalse(new File(root, "none.jpg").exists());
        // A parent that is a file cannot become a directory: no file, no exception.
        assertNull(BitmapUtils.saveBitmap(bitmap, new File(plainFile, "a/b.jpg"), Bitmap.CompressFormat.JPEG, 90));
        // Missing parents are made.
        File deep = new File(root, "x/y/z.png");
        // On success the same File is returned, and reloading it gives back the 6-pixel width.
        assertEquals(deep, BitmapUtils.saveBitmap(bitmap, deep, Bitmap.CompressFormat.PNG, 100));
        assertEquals(6, BitmapUtils.loadBitmap(deep.getPath()).getWidth());

        assertFalse(FileUtils.ensureDir(null));
        // A path that is a regular file is not accepted as a directory.
        assertFalse(FileUtils.ensureDir(plainFile));
        assertFalse(FileUtils.isExistingDir(new File(root, "nowhere")));
        assertFalse(FileUtils.isExistingDir(plainFile));
        assertFalse(FileUtils.createFileWithParents(null));
        assertFalse(FileUtils.createFileWithParents(new File(plainFile, "c.txt")));
        File nested = new File(root, "p/q/r.txt");
        assertTrue(FileUtils.createFileWithParents(nested));
        assertTrue(nested.isFile());
        // A second call on an existing file still reports true.
        assertTrue(FileUtils.createFileWithParents(nested));

        // Creates the named folder directly under the external storage root and returns it.
        File dir = FileUtils.getExternalFileInDir(app, "smoke_name_avatar");
        assertTrue(dir.isDirectory());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "smoke_name_avatar"), dir);
    }

    @Test
    public void storagePermissionIsRequestedUntilWriteIsGranted() {
        String read = Manifest.permission.READ_EXTERNAL_STORAGE;
        String write = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Read alone does not count: only write is checked.
        shadowOf(app).grantPermissions(read);
        // A fresh activity is built after the grant, and the check and request are made against
        // it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(PermissionUtils.hasStoragePermission(activity));
        PermissionUtils.requestStoragePermission(activity);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 1 with read and write, the same request MainActivity makes in
        // SaveShareTest.
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{read, write}, request.requestedPermissions);

        shadowOf(app).grantPermissions(write);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(PermissionUtils.hasStoragePermission(activity));
        PermissionUtils.requestStoragePermission(activity);
        // Once write is granted, the singular form sends no request.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // The plural form always asks.
        PermissionUtils.requestStoragePermissions(activity);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
    }
}
