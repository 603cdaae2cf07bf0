/*
 * Walks a chain of up to six activities under Robolectric with native graphics, starting from
 * MainActivity. Each activity is set up and given a second of main-looper time, then drawn into a
 * numbered PNG. The main looper is then polled for the next activity it started, which is built
 * from that intent and becomes the next screen.
 */
package com.norrilin.mysmokeeffect;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app (not a test of the suite): boots the manifest's launcher activity, lets the main
 * looper run as time passes, follows each activity it starts, and saves a PNG of each one under
 * target/screens/. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The walk ends after six screens or when no next activity is found; n numbers the files,
        // so the first is 1_MainActivity.png.
        for (int n = 1; activity != null && n <= 6; n++) {
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            save(activity, new File(dir, n + "_" + activity.getClass().getSimpleName() + ".png"));
            Intent next = null;
            // Polls at most ten times, idling one second after each miss, so an activity that
            // starts the next one on a timer several seconds later is still followed.
            for (int s = 0; s < 10 && next == null; s++) {
                next = shadowOf(activity).getNextStartedActivity();
                if (next == null) {
                    ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
                }
            }
            // An intent without an explicit component ends the walk, because the class to build is
            // read from the component name. The intent is passed to buildActivity so the new
            // activity sees its extras.
            activity = next == null || next.getComponent() == null ? null
                    : (Activity) Robolectric.buildActivity(
                            Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
        }
    }

    private static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Before layout the decor view can measure 0 by 0, and createBitmap rejects a zero size,
        // so each side is at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + activity.getClass().getSimpleName() + " -> " + file);
    }
}
