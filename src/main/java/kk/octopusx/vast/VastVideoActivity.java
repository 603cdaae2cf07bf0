/*
 * Runs a full-screen, portrait video ad taken from the shared ad manager and reports its playback
 * trackers. After a finished video it can replace the video with an image companion. onCreate
 * parses the duration and, 200 ms later on the main thread, builds the layout: a sized video view,
 * a countdown close button, a spinner and a tip view. Playback starts when the video is prepared.
 * The flags pendingStart, videoStarted and imageShown are shared by the listeners and decide what
 * taps and close clicks do. onResume runs a once-per-second timer that fires quartile trackers;
 * onPause finishes the activity, and onDestroy stops the timer and playback.
 */
package kk.octopusx.vast;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.ixvonix.lib.AdManager;
import com.ixvonix.lib.HttpClient;
import com.ixvonix.lib.ImageLoader;
import com.ixvonix.lib.VastAd;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import kk.octopusx.component.BlackTipView;
import kk.octopusx.component.CountDownCloseView;

public class VastVideoActivity extends Activity {
    private Handler mainHandler;
    RelativeLayout rootLayout;
    /**
     * Stays true until the first onPrepared call clears it, so playback starts and start trackers
     * fire only once.
     */
    boolean pendingStart = true;
    /**
     * Set when playback starts; the video's click-through is honoured only after this.
     */
    boolean videoStarted = false;
    /**
     * Set once a companion image replaces the video. A later finished close-button click then
     * finishes the activity instead of swapping again.
     */
    boolean imageShown = false;
    VastAd session;
    VideoView videoView;
    CountDownCloseView closeButton;
    BlackTipView tipView;
    int imageWidth;
    int imageHeight;
    private int videoWidth;
    private int videoHeight;
    /**
     * Counted up by the timer thread on each tick and reset to 0 by stopTimers.
     */
    int elapsedSeconds = 0;
    private VastAd.MediaFile creative;
    private Timer timer;
    private TimerTask timerTask;
    int durationSeconds = 0;
    ProgressBar progressBar;

    private static int dpToPx(int dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * The empty override means the back key does not leave the ad; only the close button, or
     * leaving the activity, ends it.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Called from the main thread in onResume and onDestroy, and from the timer thread itself once
     * the duration has passed. Resetting the count makes each onResume start quartile timing from
     * zero.
     */
    final void stopTimers() {
        if (null != timerTask) {
            timerTask.cancel();
        }
        if (timer != null) {
            timer.cancel();
        }
        timerTask = null;
        timer = null;
        elapsedSeconds = 0;
    }


    /**
     * An empty URL is ignored. The launch is posted to the main thread and skipped when no
     * activity can handle the URL.
     */
    private void openUrl(final String url) {
        if (TextUtils.isEmpty(url)) return;

        getHandler().post(new Runnable() {
            @Override
            public final void run() {

                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (canResolveIntent(intent)) {
                    startActivity(intent);
                }
            }
        });

    }

    /**
     * A null or empty list of default-category activities means startActivity would find no
     * handler, so openUrl skips the launch.
     */
    private boolean canResolveIntent(Intent intent) {
        List<ResolveInfo> resolveInfo = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        return !(resolveInfo == null || resolveInfo.isEmpty());
    }

    /**
     * Created lazily and reused, so all posts share one main-looper queue.
     */
    final Handler getHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }


    /**
     * Without an ad from the manager, the activity finishes before any window setup. The layout is
     * built in a runnable posted 200 ms later, so videoView, closeButton, progressBar and tipView
     * stay null until then.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = AdManager.getInstance().getVastAd();
        if (session == null) {
            this.finish();
            return;
        }


        // Duration is given as SS, MM:SS or HH:MM:SS, the seconds possibly with a fraction
        String[] durationArray = session.duration.split(":");
        // Non-numeric parts throw, and a fraction of a second is dropped. More than three parts
        // leaves the duration at 0. For example, "01:02:03.500" gives 3723.
        if (durationArray.length == 1) {
            durationSeconds = (int) Double.parseDouble(durationArray[0]);
        } else if (durationArray.length == 2) {
            durationSeconds = Integer.parseInt(durationArray[0]) * 60 + (int) Double.parseDouble(durationArray[1]);
        } else if (durationArray.length == 3) {
            durationSeconds = Integer.parseInt(durationArray[0]) * 60 * 60 + Integer.parseInt(durationArray[1]) * 60 + (int) Double.parseDouble(durationArray[2]);
        }

        // requestWindowFeature must be called before any content is added; that holds here because
        // setContentView runs only in the delayed runnable.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().getDecorView().setBackgroundColor(Color.BLACK);


        pendingStart = true;
        getHandler().postDelayed(new Runnable() {
            @Override
            public final void run() {
                // An activity paused, and so finished, before this runs builds nothing.
                if (isFinishing()) return;
                rootLayout = new RelativeLayout(VastVideoActivity.this);
                DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
                int screenWidth = dm.widthPixels;
                int screenHeight = dm.heightPixels;

                // The ad picks the media file for the screen's full pixel size.
                creative = session.getBestMediaFile(screenWidth, screenHeight);


                final int videoPlayerId = 88888;
                videoView = new VideoView(VastVideoActivity.this);
                videoView.setId(videoPlayerId);
                // In portrait the height is scaled to the screen width; in landscape the width is
                // scaled to the screen height. A 1280x720 file on a 1080x1920 screen shows at 1080
                // by 720 * 1080 / 1280 = 607, and on a 1920x1080 screen at 1280 * 1080 / 720 =
                // 1920 by 1080.
                videoWidth = dm.widthPixels >= dm.heightPixels ? creative.width * dm.heightPixels / creative.height : dm.widthPixels;
                videoHeight = dm.widthPixels < dm.heightPixels ? creative.height * dm.widthPixels / creative.width : dm.heightPixels;
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(videoWidth, videoHeight);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                rootLayout.addView(videoView, lp);
                videoView.requestFocus();
                // On completion, complete trackers fire, the listener hears onComplete and the
                // close button is marked finished. If a companion exists, the video is swapped
                // for it.
                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public final void onCompletion(MediaPlayer mediaPlayer) {
                        getHandler().post(new Runnable() {
                            public final void run() {
                                for (String endTrackerEntry : session.completeTrackers) {
                                    HttpClient.getInstance().getText(endTrackerEntry, null);
                                }
                                session.listener.onComplete();
                                closeButton.markFinished();
                                if (session.hasCompanionAd()) {
                                    getHandler().post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            // Playback stops before the view is removed. The tip
                                            // and spinner are removed too, leaving only the close
                                            // button with the companion.
                                            videoView.stopPlayback();
                                            rootLayout.removeView(videoView);
                                            videoView = null;
                                            rootLayout.removeView(tipView);
                                            rootLayout.removeView(progressBar);

                                            View adView = null;
                                            final VastAd.CompanionAd companionAd = session.companionAd;
                                            // Only an "image/jpeg" companion produces a view. Any
                                            // other type, or a missing companion, leaves adView
                                            // null, and the activity finishes.
                                            String companionAdType = companionAd != null ? companionAd.creativeType : "";
                                            if (companionAdType.equals("image/jpeg")) {
                                                ImageView imageView = new ImageView(VastVideoActivity.this);
                                                DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
                                                // Fitted like the video: a 600x500 companion on a
                                                // 1080x1920 screen shows at 1080 by 500 * 1080 / 600
                                                // = 900.
                                                imageWidth = dm.widthPixels >= dm.heightPixels ? companionAd.getWidth() * dm.heightPixels / companionAd.getHeight() : dm.widthPixels;
                                                imageHeight = dm.widthPixels < dm.heightPixels ? companionAd.getHeight() * dm.widthPixels / companionAd.getWidth() : dm.heightPixels;


                                                final String url = companionAd != null ? companionAd.resourceUrl : "";

                                                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
                                                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                                                imageView.setLayoutParams(lp);
                                                ImageLoader.getInstance().loadInto(imageView, url);
                                                imageView.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        String clickThrough = companionAd != null ? companionAd.clickThrough : "";
                                                        openUrl(clickThrough);
                                                        session.fireClickTrackers();
                                                    }
                                                });
                                                adView = imageView;
                                            }

                                            if (adView != null) {
                                                rootLayout.addView(adView);
                                                // The image is added after the close button, so the
                                                // button is raised again to stay on top and
                                                // clickable.
                                                closeButton.bringToFront();
                                                imageShown = true;
                                            } else {
                                                finish();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                });

                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public final void onPrepared(MediaPlayer mediaPlayer) {
                        // The flag is cleared in the listener itself, not in the posted runnable,
                        // so a second prepared call returns here before posting anything.
                        if (!pendingStart) return;
                        getHandler().post(new Runnable() {
                            public final void run() {
                                // The countdown, playback and start trackers begin together; the
                                // spinner is hidden only after the trackers are requested.
                                closeButton.setVisibility(View.VISIBLE);
                                closeButton.start();
                                videoStarted = true;
                                videoView.start();
                                for (String startTrackerEntry : session.startTrackers) {
                                    HttpClient.getInstance().getText(startTrackerEntry, null);
                                }
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                        pendingStart = false;
                    }
                });

                videoView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public final boolean onTouch(View view, MotionEvent motionEvent) {
                        try {
                            if (imageShown) {
                                final VastAd.CompanionAd companionAd = session.companionAd;
                                String clickThrough = companionAd != null ? companionAd.clickThrough : "";
                                openUrl(clickThrough);
                                session.fireClickTrackers();
                                return false;
                            }

                            // A tap on the video opens the ad's click-through and fires click
                            // trackers only once playback has started and the countdown has
                            // finished. Returning false leaves the event unconsumed.
                            if (videoStarted && closeButton.finished) {
                                openUrl(session.clickThrough);
                                session.fireClickTrackers();
                            }
                        } catch (Exception e) {
                        }

                        return false;
                    }
                });

                // Setting the URI starts preparation. The prepared callback does its work in a
                // posted runnable, so that work runs after this runnable has assigned closeButton
                // and progressBar.
                videoView.setVideoURI(Uri.parse(creative.url));

                closeButton = new CountDownCloseView(VastVideoActivity.this);
                // The countdown length handed to CountDownCloseView is 15. When it ends, the
                // listener shows the tip view over the video.
                closeButton.setTotalTime(15);
                closeButton.setCountDownListener(new CountDownCloseView.CountDownListener() {
                    @Override
                    public void onCountDownFinished() {
                        getHandler().post(new Runnable() {
                            public void run() {
                                tipView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                });
                // A 30 dp square button, 8 dp in from the top-right corner; it stays hidden until
                // playback starts.
                final int buttonWidth = dpToPx(30);
                final int buttonMargin = dpToPx(8);
                RelativeLayout.LayoutParams btnlp = new RelativeLayout.LayoutParams(buttonWidth, buttonWidth);
                btnlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                btnlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                btnlp.rightMargin = buttonMargin;
                btnlp.topMargin = buttonMargin;

                closeButton.setVisibility(View.GONE);

                // Clicks do nothing until the countdown has finished. The first finished click
                // swaps in the companion when one exists and none is shown yet. Any other finished
                // click, including one after the image is shown, finishes the activity.
                closeButton.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View v) {
                        if (closeButton.finished) {
                            if (!imageShown && session.hasCompanionAd()) {

                                getHandler().post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        videoView.stopPlayback();
                                        rootLayout.removeView(videoView);
                                        videoView = null;
                                        rootLayout.removeView(tipView);
                                        rootLayout.removeView(progressBar);
                                        View adView = null;
                                        final VastAd.CompanionAd companionAd = session.companionAd;
                                        String companionAdType = companionAd != null ? companionAd.creativeType : "";
                                        if (companionAdType.equals("image/jpeg")) {
                                            ImageView imageView = new ImageView(VastVideoActivity.this);
                                            DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
                                            imageWidth = dm.widthPixels >= dm.heightPixels ? companionAd.getWidth() * dm.heightPixels / companionAd.getHeight() : dm.widthPixels;
                                            imageHeight = dm.widthPixels < dm.heightPixels ? companionAd.getHeight() * dm.widthPixels / companionAd.getWidth() : dm.heightPixels;
                                            String url = companionAd != null ? companionAd.resourceUrl : "";
                                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
                                            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                                            imageView.setLayoutParams(lp);
                                            ImageLoader.getInstance().loadInto(imageView, url);
                                            imageView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    String clickThrough = companionAd != null ? companionAd.clickThrough : "";
                                                    openUrl(clickThrough);
                                                    session.fireClickTrackers();
                                                }
                                            });
                                            adView = imageView;
                                        }

                                        if (adView != null) {

                                            rootLayout.addView(adView);
                                            closeButton.bringToFront();
                                            imageShown = true;
                                        } else {
                                            finish();
                                        }
                                    }
                                });
                            } else {
                                finish();
                            }

                        }
                    }
                });
                // Added after the video, so the button draws above it; the spinner and tip are
                // added after it.
                rootLayout.addView(closeButton, btnlp);

                RelativeLayout.LayoutParams prlp = new RelativeLayout.LayoutParams(dpToPx(40), dpToPx(40));
                prlp.addRule(RelativeLayout.CENTER_IN_PARENT);
                progressBar = new ProgressBar(VastVideoActivity.this);
                rootLayout.addView(progressBar, prlp);

                RelativeLayout.LayoutParams tiplp = new RelativeLayout.LayoutParams(dpToPx(100), dpToPx(20));
                // These ALIGN rules pin the tip to the video's top-left corner and need the id set
                // on the video view.
                tiplp.addRule(RelativeLayout.ALIGN_TOP, videoPlayerId);
                tiplp.addRule(RelativeLayout.ALIGN_LEFT, videoPlayerId);
                tipView = new BlackTipView(VastVideoActivity.this);
                tipView.setVisibility(View.GONE);
                rootLayout.addView(tipView, tiplp);

                // Impressions fire as soon as the layout is built, before the video is prepared.
                session.fireImpressions();
                setContentView(rootLayout);
            }
        }, 200);

    }

    /**
     * After a companion swap videoView is null, hence the check before stopping playback.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopTimers();

        if (videoView != null) {
            videoView.stopPlayback();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts tracking: any old timer is cancelled and a new one is scheduled.
        stopTimers();
        // Ticks once per second and fires each quartile tracker once
        timerTask = new TimerTask() {
            @Override
            public final void run() {
                // Runs on the Timer thread once per second, starting with no delay. The session
                // flags thirdQuartileFired, midpointFired and firstQuartileFired let each quartile's
                // trackers fire once.
                elapsedSeconds++;
                // Ticks count from onResume, not from the video's playback position. With a
                // duration of 20, tick 5 fires the first quartile, tick 10 the midpoint, tick 15
                // the third quartile, and tick 21 stops the timer. With a duration of 0, the first
                // tick stops it.
                if (elapsedSeconds > durationSeconds) {
                    stopTimers();
                    return;
                }

                // Checks run from the highest threshold down and each returns, so a tick fires at
                // most one quartile, and a lower quartile is skipped once a higher threshold is
                // reached. With a duration of 3, tick 1 meets the midpoint threshold of 1, so the
                // first quartile never fires.
                if (elapsedSeconds >= 3 * durationSeconds / 4) {
                    if (!session.thirdQuartileFired) {
                        for (String entry : session.thirdQuartileTrackers) {
                            HttpClient.getInstance().getText(entry, null);
                        }
                        session.thirdQuartileFired = true;
                    }
                    return;
                }

                if (elapsedSeconds >= durationSeconds / 2) {
                    if (!session.midpointFired) {
                        for (String entry : session.midpointTrackers) {
                            HttpClient.getInstance().getText(entry, null);
                        }
                        session.midpointFired = true;
                    }
                    return;
                }

                if (elapsedSeconds >= durationSeconds / 4 && !session.firstQuartileFired) {
                    for (String entry : session.firstQuartileTrackers) {
                        HttpClient.getInstance().getText(entry, null);
                    }
                    session.firstQuartileFired = true;
                }
            }
        };

        timer = new Timer();
        // A new Timer is created on each resume, because stopTimers cancelled the old one and a
        // cancelled Timer cannot schedule again.
        timer.schedule(timerTask, 0, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the player ends the ad; onDestroy then cancels the tracking timer.
        this.finish();
    }
}
