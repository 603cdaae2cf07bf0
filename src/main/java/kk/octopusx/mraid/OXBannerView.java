/*
 * Hosts an MRAID banner creative in a MraidWebView and moves it between states: inline Default,
 * Resized into a full-screen overlay on the activity's decor view, and Expanded inside an
 * ExpandDialog, with close returning it. loadAd posts an ad request, accepts only banner responses
 * and hands them to showAd, which builds the web view on the main thread. The shared state is
 * oxMraid (its displayMode and loadState), mraidView, resizeContainer with closeView, and
 * expandDialog, and every view change goes through postToMain. resize, expand and close read
 * oxMraid, and resize and expand also report through mraidView, so showAd must have run before
 * them.
 */
package kk.octopusx.mraid;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixvonix.lib.AdCreative;
import com.ixvonix.lib.AdOptions;
import com.ixvonix.lib.AdRequest2;
import com.ixvonix.lib.AdSdk;
import com.ixvonix.lib.BannerAd;
import com.ixvonix.lib.BannerEventListener;
import com.ixvonix.lib.ErrorCode;
import com.ixvonix.lib.ExpandDialog;
import com.ixvonix.lib.ExpandDialogDetachTask;
import com.ixvonix.lib.ExpandProperties;
import com.ixvonix.lib.HttpClient;
import com.ixvonix.lib.InterstitialDialog;
import com.ixvonix.lib.LoadCallback;
import com.ixvonix.lib.MraidWebView;
import com.ixvonix.lib.ResizeProperties;
import com.ixvonix.lib.ResponseListener;

import kk.octopusx.component.CloseView;

import java.io.IOException;
import java.net.URL;

public class OXBannerView extends RelativeLayout implements AdOptions {
    private static final String TAG = OXBannerView.class.getSimpleName();
    /**
     * Dialog of the latest expand, set by both expand paths; close dismisses it only while
     * loadState is Expanded.
     */
    ExpandDialog expandDialog;

    /**
     * The creative's web view, created by showAd and moved between this layout, resizeContainer
     * and the expand dialog; creative-facing errors and state events go through it.
     */
    MraidWebView mraidView;
    /**
     * Main-looper handler, created on first use by postToMain.
     */
    private Handler handler;
    /**
     * Full-screen overlay holding mraidView and closeView while resized; null means no overlay
     * exists, which resize and resetToDefault use as their flag.
     */
    private RelativeLayout resizeContainer;
    private CloseView closeView;
    private BannerEventListener mraidListener;
    /**
     * Supplied through setInterstitialDialog; close dismisses it in interstitial mode.
     */
    private InterstitialDialog interstitialDialog;
    /**
     * Current ad: displayMode picks which actions are allowed, and loadState is the MRAID state
     * this class writes.
     */
    BannerAd oxMraid;

    // constructor
    public OXBannerView(Context context) {
        super(context);
    }

    // constructor
    public OXBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // constructor
    public OXBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Uses the system display density and adds 0.5 before truncating, so positive values round to
     * nearest: 66 px at density 2.75 is 24 + 0.5, giving 24 dp.
     */
    private int pxToDp(float px) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (px / density + 0.5f);
    }

    /**
     * Same rounding the other way: 24 dp at density 2.75 is 66 + 0.5, giving 66 px.
     */
    private int dpToPx(int dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }


    /**
     * Downloads the page in doInBackground and builds the view and dialog in onPostExecute on the
     * main thread; the banner's own mraidView stays in this layout and still receives the error
     * and state events.
     */
    private void loadAndExpand(final String url) {
        new AsyncTask() {
            @Override
            protected final Object doInBackground(Object[] params) {
                return downloadHtml((String[]) params);
            }

            @Override
            protected final void onPostExecute(Object html) {
                // If the download failed, html is null: the creative gets an error and no dialog
                // is shown.
                super.onPostExecute((String) html);
                if (html == null) {
                    mraidView.sendError("expand url load failed");
                    return;
                }

                // A second web view for the downloaded page, sharing oxMraid and this host.
                MraidWebView mraid = new MraidWebView(getContext(), oxMraid, OXBannerView.this);
                mraid.loadData((String) html, "text/html", "UTF-8");

                expandDialog = new ExpandDialog(getContext());
                expandDialog.properties = oxMraid;
                expandDialog.showView(mraid);
                expandDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public final void onShow(DialogInterface dialog) {
                        oxMraid.loadState = LoadState.Expanded;
                        mraidView.sendEvent(MraidEvent.stateChange.name());
                    }
                });

                expandDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public final void onDismiss(DialogInterface dialog) {
                        // The state reset is posted, so it runs after the dismiss callback
                        // returns.
                        postToMain(new Runnable() {
                            @Override
                            public final void run() {
                                oxMraid.loadState = LoadState.Default;
                                mraidView.sendEvent(MraidEvent.stateChange.name());
                            }
                        });
                    }
                });

                expandDialog.show();
            }

            // Only the first URL is read; a MalformedURLException is an IOException, so a bad URL
            // also yields null here.
            private String downloadHtml(String... urls) {
                try {
                    URL url = new URL(urls[0]);
                    return HttpClient.getInstance().readUrl(url);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute(new String[]{url});
    }

    /**
     * Returns the height in dp; the platform dimen is looked up by name, and 25 is used when there
     * is no root view or the id lookup returns 0.
     */
    private int getStatusBarHeight() {
        int statusBarHeight;
        View rootView = getRootView();
        if (rootView != null) {
            int resourceId = rootView.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = pxToDp(rootView.getResources().getDimensionPixelSize(resourceId));
            } else {
                statusBarHeight = 25;
            }
        } else {
            statusBarHeight = 25;
        }

        return statusBarHeight;
    }

    /**
     * Moves mraidView from the resize overlay back into this layout and reports the Default state.
     * The overlay leaves the decor view. A second close posted before the first one ran finds
     * resizeContainer null and does nothing. Both fields are cleared so the next resize builds a
     * fresh overlay.
     */
    private void resetToDefault() {
        postToMain(new Runnable() {
            @Override
            public final void run() {
                if (resizeContainer == null) return;
                resizeContainer.removeView(mraidView);
                resizeContainer.removeView(closeView);
                ((ViewGroup) resizeContainer.getParent()).removeView(resizeContainer);
                closeView = null;
                resizeContainer = null;

                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                addView(mraidView, params);
                oxMraid.loadState = LoadState.Default;
                mraidView.sendEvent(MraidEvent.stateChange.name());
            }
        });
    }

    /**
     * Only a context that is itself an Activity counts; otherwise null is returned and resize
     * reports an error.
     */
    private Activity getActivity() {
        Context context = getContext();
        if (context instanceof Activity)
            return (Activity) context;

        return null;
    }

    /**
     * mraid close
     */
    public void close() {
        // Inline: Expanded with a dialog dismisses it (its listener restores Default), Resized
        // runs resetToDefault, any other state does nothing. Interstitial: only a showing dialog
        // is dismissed.
        if (oxMraid.displayMode == DisplayMode.inline) {
            if (oxMraid.loadState == LoadState.Expanded && expandDialog != null) {
                if (expandDialog.isShowing()) {
                    expandDialog.dismiss();
                }
            } else {
                if (oxMraid.loadState == LoadState.Resized) {
                    resetToDefault();
                }
            }
        } else if (oxMraid.displayMode == DisplayMode.interstitial) {
            if (interstitialDialog != null) {
                if (interstitialDialog.isShowing()) {
                    interstitialDialog.dismiss();
                }
            }
        }
    }

    /**
     * The listener is wrapped by setBannerListener. A successful banner response is shown right
     * away. Non-banner responses are logged and reported to the callback's onError.
     */
    public void loadAd(AdRequest2 req, final LoadCallback listener) {
        // The wrapper is built before the request so mraidListener exists when onSuccess passes it
        // to showAd; errors reach the caller's onError on the main thread.
        setBannerListener(listener);
        HttpClient.getInstance().postAdRequest(AdSdk.getInstance().getApiUrl(), req,
                new ResponseListener() {
                    @Override
                    public final void onError(final int code, final String msg) {
                        if (listener != null) {
                            postToMain(new Runnable() {
                                @Override
                                public final void run() {
                                    listener.onError(code, msg);
                                }
                            });
                        }
                    }

                    @Override
                    public final void onSuccess(Object response) {
                        AdCreative creative = (AdCreative) response;
                        String type = creative.getType();
                        // Compared ignoring case, so "Banner" passes; any other type is routed
                        // through this listener's own onError with ERROR_OTHER.
                        if (!type.equalsIgnoreCase("banner")) {
                            Log.w(TAG, "Invalid ad type: " + type);
                            onError(ErrorCode.ERROR_OTHER, "Invalid ad type: " + type);
                            return;
                        }

                        showAd((BannerAd) creative, mraidListener);
                    }
                });
    }

    /**
     * A null ad is ignored; oxMraid is replaced at once on the calling thread, while the views are
     * rebuilt later on the main thread.
     */
    public void showAd(final BannerAd mraid, final BannerEventListener listener) {
        if (null == mraid)
            return;

        this.oxMraid = mraid;
        postToMain(new Runnable() {
            @Override
            public final void run() {
                // Drops any previous web view so only the new creative is shown.
                removeAllViews();

                mraidView = new MraidWebView(getContext(), oxMraid, OXBannerView.this);
                mraidView.setMraidListener(listener);
                // The ad's width and height are in dp and converted for the layout.
                LayoutParams params = new LayoutParams(dpToPx(oxMraid.width), dpToPx(oxMraid.height));
                String html;
                if (oxMraid.displayMode == DisplayMode.inline) {
                    html =
                            "<html><head><meta name=\"viewport\" content=\"user-scalable=0\"/><style>body{margin:0;padding:0;}</style></head><body><div align=\"center\">%s</div></body></html>";
                    // The content is passed as a format argument, so a '%' inside it is copied as
                    // is.
                    html = String.format(html, oxMraid.content);
                } else {
                    html = oxMraid.content;
                }
                mraidView.loadData(html, "text/html", "UTF-8");
                addView(mraidView, params);
                // Default is set right after loadData is called, without waiting for the page to
                // load.
                oxMraid.loadState = LoadState.Default;
                mraidView.sendEvent(MraidEvent.viewableChange.name());
            }
        });
    }

    public void setInterstitialDialog(InterstitialDialog dlg) {
        this.interstitialDialog = dlg;
    }

    /**
     * mraid resize
     *
     * @param properties to size
     */
    public void resize(final ResizeProperties properties) {
        // Checks run in order: properties, display mode, state, activity, size limits, then close
        // placement; each failure is reported to the creative and stops the resize.
        if (properties == null) {
            mraidView.sendError("resizeProperties error");
            return;
        }

        if (oxMraid.displayMode == DisplayMode.interstitial) {
            mraidView.sendError("Can not resize with placementType interstitial.");
            return;
        }

        // Default and Resized pass, so resizing again while resized only updates the layout.
        switch (oxMraid.loadState) {
            case Loading:
                mraidView.sendError("Can not resize loading, hidden or expanded.");
                return;
            case Hidden:
                mraidView.sendError("Can not resize loading, hidden or expanded.");
                return;
            case Expanded:
                mraidView.sendError("Can not resize loading, hidden or expanded.");
                return;
        }

        final Activity activity = getActivity();
        if (activity == null) {
            mraidView.sendError("context activity error");
            return;
        }

        final int screenWidth;
        final int screenHeight;
        {
            // Screen size in dp from the system metrics.
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            screenWidth = pxToDp(metrics.widthPixels);
            screenHeight = pxToDp(metrics.heightPixels);
        }

        final int screenX;
        final int screenY;
        {
            // This view's on-screen position in dp; the requested offsets are relative to it.
            int[] loc = new int[2];
            getLocationOnScreen(loc);
            screenX = pxToDp(loc[0]);
            screenY = pxToDp(loc[1]);
        }

        boolean offScreen = properties.allowOffscreen;
        final int adjX = screenX + properties.offsetX;
        final int adjY = screenY + properties.offsetY;
        final int adjWidth = properties.width;
        final int adjHeight = properties.height;

        // Side of the square close area in dp, used for the minimum size and for placing the close
        // control.
        final int close_button_size = 24;

        // Rejected only when both sides reach the screen: on a 360x640 screen, 360x100 passes this
        // check.
        if (adjWidth >= screenWidth && adjHeight >= screenHeight) {
            mraidView.sendError("Size must be smaller than the max size.");
            return;
        }

        // Each side must be at least 24 dp, so 23x300 is rejected.
        if (adjWidth < close_button_size || adjHeight < close_button_size) {
            mraidView.sendError("Size must be at least the minimum close area size.");
            return;
        }

        final int statusBarHeight = getStatusBarHeight();

        int x = adjX;
        int y = adjY;
        int width = adjWidth;
        int height = adjHeight;
        // Keep the resized view on screen
        if (!offScreen) {
            if (width > screenWidth) {
                width = screenWidth;
            }

            if (height > screenHeight) {
                height = screenHeight;
            }

            // Shifts left by the overflow: screen 360, adjX 300, width 100 gives x = 300 - 40 =
            // 260, right edge at 360.
            if (adjX < 0) {
                x = 0;
            } else if (adjX + width > screenWidth) { // offscreen right
                x = adjX - (adjX + width - screenWidth);
            }

            // The top limit is the status bar, not 0: with a bar of 24, adjY 10 gives y = 24;
            // screen 640, adjY 600, height 100 gives y = 540.
            if (adjY < statusBarHeight) {
                y = statusBarHeight;
            } else if (adjY + height > screenHeight) { // offscreen bottom
                y = adjY - (adjY + height - screenHeight);
            }

            x = adjX - (adjX - x);
            y = adjY - (adjY - y);
        }

        // Offsets inside the resized rectangle; an unknown value falls to the top-right default.
        // For width 300, TOP_CENTER gives closeX = 150 - 12 = 138.
        final int closeX;
        final int closeY;
        switch (properties.closePosition) {
            case ClosePosition.TOP_LEFT:
                closeX = 0;
                closeY = 0;
                break;
            case ClosePosition.TOP_CENTER:
                closeX = width / 2 - close_button_size / 2;
                closeY = 0;
                break;
            case ClosePosition.TOP_RIGHT:
                closeX = width - close_button_size;
                closeY = 0;
                break;
            case ClosePosition.BOTTOM_RIGHT:
                closeX = width - close_button_size;
                closeY = height - close_button_size;
                break;
            case ClosePosition.BOTTOM_LEFT:
                closeX = 0;
                closeY = height - close_button_size;
                break;
            case ClosePosition.BOTTOM_CENTER:
                closeX = width / 2 - close_button_size / 2;
                closeY = height - close_button_size;
                break;
            case ClosePosition.CENTER:
                closeX = width / 2 - close_button_size / 2;
                closeY = height / 2 - close_button_size / 2;
                break;
            default:
                closeX = width - close_button_size;
                closeY = 0;
        }

        // Absolute close position in dp.
        final int close_x = x + closeX;
        final int close_y = y + closeY;

        // The close control must not leave the screen
        if (close_x < 0 || close_y < statusBarHeight || close_x + close_button_size > screenWidth
                || close_y + close_button_size > screenHeight) {
            // This check also applies when allowOffscreen is set, so even an offscreen ad must
            // keep its close area between the status bar and the screen edges.
            mraidView.sendError("Resize close control must remain on screen.");
            return;
        }

        // Converted to px for LayoutParams: at density 2, x = 260 dp becomes 520 px.
        final int xp = dpToPx(x);
        final int yp = dpToPx(y);
        final int widthp = dpToPx(width);
        final int heightp = dpToPx(height);
        final int close_xp = dpToPx(close_x);
        final int close_yp = dpToPx(close_y);

        // The margins place each child from the overlay's top-left corner.
        final LayoutParams mraidParams = new LayoutParams(widthp, heightp);
        mraidParams.setMargins(xp, yp, Integer.MIN_VALUE, Integer.MIN_VALUE);
        final LayoutParams closeParams = new LayoutParams(dpToPx(close_button_size), dpToPx(
                close_button_size));
        closeParams.setMargins(close_xp, close_yp, Integer.MIN_VALUE,
                Integer.MIN_VALUE);

        // The first resize builds the overlay: mraidView leaves this layout, joins the close
        // control, and the overlay goes onto the decor view, is brought to the front and reports
        // Resized. Later resizes only update both layouts and send sizeChange.
        postToMain(new Runnable() {
            @Override
            public final void run() {
                if (resizeContainer == null) {
                    OXBannerView.this.removeView(mraidView);

                    // Tapping the close control undoes the resize through resetToDefault.
                    closeView = new CloseView(getContext());
                    closeView.setOnClickListener(new OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            resetToDefault();
                        }
                    });

                    resizeContainer = new RelativeLayout(getContext());
                    resizeContainer.addView(mraidView, mraidParams);
                    resizeContainer.addView(closeView, closeParams);

                    ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView();
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    rootView.addView(resizeContainer, 0, params);
                    rootView.bringChildToFront(resizeContainer);
                    oxMraid.loadState = LoadState.Resized;
                    mraidView.sendEvent(MraidEvent.stateChange.name());
                } else {
                    resizeContainer.updateViewLayout(mraidView, mraidParams);
                    resizeContainer.updateViewLayout(closeView, closeParams);
                    mraidView.sendEvent(MraidEvent.sizeChange.name());
                }

            }
        });
    }

    /**
     * A null action is ignored; the action is always queued, even on the main thread, so it runs
     * after the current work, and actions posted here run in post order.
     */
    protected void postToMain(Runnable action) {
        if (action == null) return;
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.post(action);
    }

    /**
     * mraid expand
     *
     * @param properties to expand
     * @param url        page to load into the expanded view; if empty, the current view is expanded
     */
    public void expand(String url, ExpandProperties properties) {
        // Hidden returns without an error. With a URL, loadAndExpand shows a new view and leaves
        // the banner in place; without one, mraidView itself moves into the dialog.
        if (properties == null) {
            mraidView.sendError("expand properties error");
            return;
        }

        if (oxMraid.displayMode == DisplayMode.interstitial) {
            mraidView.sendError("Can not expand with placementType interstitial.");
            return;
        }

        // TextUtils.isEmpty is true for both null and "".
        boolean hasUrl = !TextUtils.isEmpty(url);

        switch (oxMraid.loadState) {
            case Loading:
                mraidView.sendError("Can not expand while state is loading.");
                return;
            case Hidden:
                return;
            case Expanded:
                mraidView.sendError("Can not expand while state is expanded.");
                return;
        }

        if (hasUrl) {
            loadAndExpand(url);
        } else {
            postToMain(new Runnable() {
                @Override
                public final void run() {
                    // mraidView must be detached from this layout, or from the resize overlay
                    // (which then leaves the decor view), before the dialog can take it as its
                    // content.
                    removeView(mraidView);
                    if (resizeContainer != null) {
                        resizeContainer.removeView(mraidView);
                        ((ViewGroup) resizeContainer.getParent()).removeView(resizeContainer);
                        closeView = null;
                        resizeContainer = null;
                    }

                    // The dialog gets the whole ad as its properties; the ExpandProperties
                    // argument is only checked for null.
                    expandDialog = new ExpandDialog(getContext());
                    expandDialog.properties = oxMraid;
                    expandDialog.showView(mraidView);

                    expandDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public final void onShow(DialogInterface dialog) {
                            // Expanded is reported only once the dialog is actually shown.
                            oxMraid.loadState = LoadState.Expanded;
                            mraidView.sendEvent(MraidEvent.stateChange.name());
                        }
                    });

                    expandDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public final void onDismiss(DialogInterface dialog) {
                            postToMain(new Runnable() {
                                @Override
                                public final void run() {
                                    // The detach runs first, so mraidView is removed from the
                                    // dialog before it is re-added here.
                                    new ExpandDialogDetachTask(expandDialog, mraidView).run();

                                    // On return the view fills this layout instead of taking the
                                    // ad's width and height set by showAd.
                                    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                                    addView(mraidView, params);
                                    oxMraid.loadState = LoadState.Default;
                                    mraidView.sendEvent(MraidEvent.stateChange.name());
                                }
                            });
                        }
                    });

                    expandDialog.show();
                }
            });
        }
    }

    /**
     * Null until setBannerListener has run.
     */
    public BannerEventListener getMraidListener() {
        return mraidListener;
    }

    public BannerAd getOxMraid() {
        return oxMraid;
    }

    /**
     * Wraps the LoadCallback so events reach it on the main thread: onAdReady calls onFinish and
     * onAdClosed calls onStart. A null listener still gets a wrapper that does nothing. A web view
     * already created keeps the wrapper it was given.
     */
    public void setBannerListener(final LoadCallback listener) {
        this.mraidListener = new BannerEventListener() {
            @Override
            public final void onAdReady() {
                if (listener != null) {
                    postToMain(new Runnable() {
                        @Override
                        public final void run() {
                            listener.onFinish();
                        }
                    });
                }
            }

            @Override
            public final void onAdClosed() {
                if (listener != null) {
                    postToMain(new Runnable() {
                        @Override
                        public final void run() {
                            listener.onStart();
                        }
                    });
                }
            }
        };
    }

    /**
     * Only stores the ad; nothing is shown until showAd runs.
     */
    public void setOxMraid(BannerAd ad) {
        this.oxMraid = ad;
    }
}
