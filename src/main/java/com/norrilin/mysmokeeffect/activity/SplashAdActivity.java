/*
 * Full-screen loading screen that shows a turning logo, a five-frame image loop and a 0 to 100
 * progress count, then hands over to the activity a subclass names in createNextIntent. In
 * onPostCreate a network check picks the timing. Online, it also registers for local ad broadcasts
 * and starts an ad load, and whichever comes first, a loaded ad or the timeout, moves on; offline,
 * only the timeout does. All timers run on one Handler, and releaseResources cancels them
 * together. onPause stops receivers and timers, onResume restarts them with a fresh timeout, and a
 * system-dialog close broadcast finishes the splash without moving on.
 */
package com.norrilin.mysmokeeffect.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvonix.lib.AdController;
import com.ixvonix.lib.NetworkUtils;
import com.norrilin.effect.name.avatar.R;

import java.util.Random;

public abstract class SplashAdActivity extends AppCompatActivity {

    private static final int offlineTimeoutMs = 3000; // 无网络时 3 秒超时

    private static final int onlineTimeoutMs = 7000; // 有网络时 7 秒超时

    /**
     * maxProgress is a constant declared below and reached by its qualified name, so 100 is used
     * here: 3000 / 100 = 30 ms per step offline and 7000 / 100 = 70 ms online, so the bar nears
     * 100 around when the timeout fires.
     */
    private static final int offlineProgressDelayMs = offlineTimeoutMs / SplashAdActivity.maxProgress; // 进度增加

    private static final int onlineProgressDelayMs = onlineTimeoutMs / SplashAdActivity.maxProgress; // 进度增加

    private static final int maxProgress = 100; // 总进度值

    private static final int frameDelayMs = 600; // 帧动画延迟

    /**
     * Drawn once per class load: nextInt(35) + 20 gives 20 to 54 and the next one gives 55 to 79,
     * so the two status messages never share a step and appear in order.
     */
    private static final int checkProgress2Threshold = new Random().nextInt(35) + 20;

    private static final int checkProgress3Threshold = new Random().nextInt(25) + 55;

    private LocalBroadcastManager localBroadcastManager;

    // 收到关闭系统对话框广播后不再跳转
    private boolean dismissed;

    // Set while the splash is paused; onResume starts what onPause stopped.
    private boolean paused;

    /**
     * Turns the logo about its Y axis; releaseResources cancels it and onResume starts it again.
     */
    private ValueAnimator rotationAnimator;
    private ImageView loadingImage;
    private TextView statusText;
    private ProgressBar progressBar;
    private TextView progressText;

    // =================
    // Broadcast receiver
    // =================

    class AdReceiver extends BroadcastReceiver {

        private AdReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            // ad_loaded stops the timers, launches the next screen and finishes; ad_failed_to_load
            // does nothing, which leaves the timeout to move on.
            switch (action) {
                case "ad_loaded":
                    releaseResources();
                    launchNextActivity();
                    finish();
                    break;

                case "ad_failed_to_load":
                    break;
            }
        }

    }

    /**
     * Both are set in onPostCreate from the network check; onResume compares timeoutDelay with
     * onlineTimeoutMs to tell whether the ad receiver should be registered again.
     */
    private int progressDelay;
    private int timeoutDelay;

    /**
     * Created lazily in registerAdReceiver and set back to null after a successful unregister, so
     * each registration after a pause uses a new instance.
     */
    private AdReceiver adReceiver;

    /**
     * Marks the splash dismissed before finishing, so a later launchNextActivity returns without
     * starting the next screen.
     */
    private BroadcastReceiver closeDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
                dismissed = true;
                finish();
            }
        }
    };

    private int[] loadingFrames = {
            R.drawable.ic_loading1,
            R.drawable.ic_loading2,
            R.drawable.ic_loading3,
            R.drawable.ic_loading4,
            R.drawable.ic_loading5
    };
    private int imageIndex = 0;
    /**
     * Counts from 0 to maxProgress and is not reset on resume, so the count goes on from where a
     * pause left it.
     */
    private int progress = 0;
    /**
     * Created while the activity is constructed on the main thread, so every posted runnable runs
     * on the UI thread and can touch views.
     */
    private Handler handler = new Handler();

    // =================
    // main funcs
    // =================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // full screen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        // The title-less full-screen window is set up before setContentView, since window features
        // cannot be requested once content exists.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_view);

        ImageView appIconView = findViewById(R.id.iv_keyboard_logo);
        appIconView.setImageResource(getIconResId());

        loadingImage = findViewById(R.id.iv_loading);
        statusText = findViewById(R.id.tv_status);
        progressBar = findViewById(R.id.pb_loading);
        progressText = findViewById(R.id.tv_progress);

        // 旋转动画
        startRotation();
        // 用于注册本地广播
        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Registered before the network branch, so a close broadcast can end the splash whether or
        // not there is a connection.
        registerCloseReceiver();
        // 判断有无网络连接
        boolean connected = NetworkUtils.isNetworkConnected(getApplicationContext());

        if (connected) {
            progressDelay = onlineProgressDelayMs;
            timeoutDelay = onlineTimeoutMs;

            registerAdReceiver();
            // Two paths can end the wait for an ad: the ad_loaded local broadcast handled by
            // AdReceiver and the onAdLoaded callback in loadAd.
            loadAd();
        } else {
            progressDelay = offlineProgressDelayMs;
            timeoutDelay = offlineTimeoutMs;

            Toast.makeText(getApplicationContext(), R.string.out_of_network, Toast.LENGTH_SHORT).show();
        }

        // The three timers start together; when the ad or the timeout moves on first, cancelAll
        // removes the other pending work.
        scheduleFrame();
        scheduleProgress();
        scheduleTimeout();
    }

    /**
     * Called with the splash's own intent each time it hands over; if this returns null, the
     * splash still finishes but starts nothing.
     */
    public abstract Intent createNextIntent(Intent intent);

    public abstract String getAdUnitId();

    public abstract int getIconResId();

    // =================
    // main funcs
    // =================

    @Override
    public void onPause() {
        super.onPause();
        // paused is set before the teardown so an ad callback arriving while paused is dropped.
        paused = true;
        cancelAll();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back restarts the receivers, the animations and a full timeout.
        if (paused) {
            paused = false;
            registerCloseReceiver();
            // Only the online branch set timeoutDelay to onlineTimeoutMs, so the ad receiver comes
            // back only when an ad load was started.
            if (timeoutDelay == onlineTimeoutMs) {
                registerAdReceiver();
            }
            rotationAnimator.start();
            scheduleFrame();
            scheduleProgress();
            // The timeout restarts at its full length, for example 7000 ms online, while progress
            // continues from its current value.
            scheduleTimeout();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Used by onPause and launchNextActivity: it drops the ad receiver, unregisters the close
     * receiver, removes every posted runnable and stops the rotation.
     */
    private void cancelAll() {
        unregisterAdReceiver();
        unregisterCloseReceiver();
        releaseResources();
    }

    /**
     * 旋转动画
     *
     */
    private void startRotation() {
        // One Y-axis turn every 1200 ms, repeated until cancel.
        rotationAnimator = ObjectAnimator.ofFloat(loadingImage, "rotationY", 0.0f, 360f).setDuration(1200);
        rotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotationAnimator.start();
    }

    /**
     * 显示自定义帧动画
     *
     */
    private void scheduleFrame() {
        // Removing first keeps at most one frame callback pending when onResume schedules again.
        handler.removeCallbacks(frameRunnable);
        handler.postDelayed(frameRunnable, SplashAdActivity.frameDelayMs); // 600ms/帧
    }

    private Runnable frameRunnable = new Runnable() {
        @Override
        public void run() {
            advanceFrame();
        }
    };

    /**
     * 处理进度
     *
     */

    private void scheduleProgress() {
        // Same removal first, so a resume never leaves two progress steps queued.
        handler.removeCallbacks(progressRunnable);
        handler.postDelayed(progressRunnable, progressDelay); // 每个进度的间隔
    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            advanceProgress();
        }
    };

    /**
     * 超时处理
     *
     */
    private void scheduleTimeout() {
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, timeoutDelay); // 连网时为 7 秒
    }

    protected Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // 超时后跳转并关闭
            launchNextActivity();
            // Runs after launchNextActivity even when it started nothing, so the splash closes in
            // every case.
            finish();
        }
    };

    // =================
    // custom functions | 更新
    // =================

    /**
     * 帧动画更新
     *
     */
    private void advanceFrame() {
        // The index runs 1, 2, 3, 4, 0 and so on, so a full loop of the five frames takes 5 × 600
        // = 3000 ms.
        imageIndex = (imageIndex + 1) % loadingFrames.length; // 5帧动画
        loadingImage.setImageResource(loadingFrames[imageIndex]);
        scheduleFrame(); // 600ms/帧
    }

    /**
     * 进度值更新
     *
     */
    private void advanceProgress() {
        // Stops rescheduling at maxProgress; the splash then waits for the timeout or an ad.
        if (progress >= maxProgress) {
            return;
        }
        progress++;
        progressBar.setProgress(progress);
        progressText.setText(getString(R.string.splash_progress, progress));

        // progress only grows, so each status message is set once per activity; with thresholds 30
        // and 60 the first appears at step 30 and the second at step 60.
        if (progress == checkProgress2Threshold) {
            statusText.setText(R.string.check_progress_2);
        } else if (progress == checkProgress3Threshold) {
            statusText.setText(R.string.check_progress_3);
        }
        // 循环 maxProgress 次后结束
        scheduleProgress();
    }

    /**
     * 启动下一个[Intent]
     *
     */
    private void launchNextActivity() {

        // A dismissed splash never starts the next screen.
        if (dismissed) {
            return;
        }
        // Stops every timer and both receivers before starting the next screen.
        cancelAll();
        unregisterCloseReceiver();
        Intent next = createNextIntent(getIntent());
        if (next != null) {
            next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // With CLEAR_TOP, if the target already runs in the task, the activities above it are
            // closed and the intent is delivered to it.
            next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(next);
        }
    }

    /**
     * 注册广播 监听广告是否加载成功
     *
     */
    private void registerAdReceiver() {

        // Reuses an existing receiver; after a successful unregister the field is null and a new
        // one is made.
        if (adReceiver == null) {
            adReceiver = new AdReceiver();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("ad_loaded");
        filter.addAction("ad_failed_to_load");
        localBroadcastManager.registerReceiver(adReceiver, filter);
    }

    private void unregisterAdReceiver() {

        if (adReceiver != null) {

            // A failed unregister is ignored and keeps adReceiver set, so a later call tries
            // again.
            try {

                localBroadcastManager.unregisterReceiver(adReceiver);

                adReceiver = null;

            } catch (Exception e) {

            }
        }
    }

    /**
     * 注销关闭系统对话框广播
     *
     */
    private void unregisterCloseReceiver() {
        if (closeDialogReceiver != null) {
            // Unregistering a receiver that is not registered throws IllegalArgumentException; the
            // catch ignores it, which lets cancelAll and launchNextActivity both call this.
            try {
                unregisterReceiver(closeDialogReceiver);
            } catch (Exception e) {
            }
        }
    }

    private void registerCloseReceiver() {

        if (closeDialogReceiver != null) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

            // A system broadcast: it reaches only receivers registered with a context.
            registerReceiver(closeDialogReceiver, filter);
        }
    }

    /**
     * 资源释放
     *
     */
    private void releaseResources() {
        handler.removeCallbacks(frameRunnable);
        handler.removeCallbacks(progressRunnable);
        handler.removeCallbacks(timeoutRunnable);

        // Cancelling leaves the logo at its current angle; start() in onResume turns it from 0
        // again.
        rotationAnimator.cancel();

        loadingImage.clearAnimation();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // HOME key events that reach the activity are consumed here instead of going to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 加载广告
     *
     */
    private void loadAd() {
        // The ad unit id comes from the subclass; only the fact that an ad loaded is used, not the
        // ad object.
        AdController.getInstance().loadNativeAdWithFallback(getApplicationContext(), getAdUnitId(), new AdController.AdShowCallback() {
            @Override
            public void onAdLoaded(Object ad) {
                // Same exit path as the broadcast; the dismissed check keeps a dismissed splash
                // from moving on. An answer after the splash moved on or while it is paused is
                // dropped; a resumed splash moves on at its timeout.
                if (paused || isFinishing()) {
                    return;
                }
                launchNextActivity();
                finish();
            }

            @Override
            public void onAdFailed(String message) {
            }
        });
    }
}
