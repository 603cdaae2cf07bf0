/*
 * Runs an MRAID-style ad in a WebView with JavaScript and DOM storage enabled. Page scripts call
 * MraidBridge as "bridge", and results go back to them by running mraid.onEvent or mraid.onError
 * through javascript: URLs. Link navigations and bridge open or playVideo calls become
 * OpenUrlRunnable tasks that hand the URL to another app. Expand, resize and close requests are
 * forwarded to the owning OXBannerView, while state and placement come from the shared BannerAd.
 * Bridge methods are called on a background thread, so view and WebView work is posted to the main
 * thread through one lazily created Handler.
 */
package com.ixvonix.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

import kk.octopusx.mraid.OXBannerView;

import org.json.JSONException;
import org.json.JSONObject;

public class MraidWebView extends WebView implements AdOptions {

    /**
     * Receives expand, resize and close requests from page scripts. It is also the reference view
     * for the default position and for the inline maximum size.
     */
    private OXBannerView bannerView;
    /**
     * Shared ad state: loadState answers getState and picks how getCurrentPosition measures, and
     * displayMode selects the placement type and the size rules. useCustomClose writes its visible
     * flag.
     */
    private BannerAd properties;
    /**
     * Package-visible so OpenUrlRunnable can call onAdClosed before launching a URL; it may be
     * null, and every use checks for that.
     */
    BannerEventListener mraidListener;
    /**
     * Starts true so onAdReady fires only for the first finished page load; later loads still send
     * the ready event to the page.
     */
    private boolean pageReady = true;

    public MraidWebView(Context context, BannerAd properties, OXBannerView bannerView) {

        super(context);
        this.properties = properties;
        this.bannerView=bannerView;
        // Allow JS
        getSettings().setJavaScriptEnabled(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setAppCacheEnabled(true);
        getSettings().setDatabaseEnabled(true);
        getSettings().setDomStorageEnabled(true);
        // Network loads bypass the HTTP cache, while the app cache is pointed at the app's cache
        // directory with a limit of 8 * 1024 * 1024 = 8388608 bytes.
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
        getSettings().setAppCachePath(getContext().getCacheDir().getAbsolutePath());

        pageReady = true;
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                postToMainThread(new OpenUrlRunnable(MraidWebView.this, url));
                // Returning true stops the WebView from navigating itself, so the ad page stays
                // loaded while the URL is opened elsewhere.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (pageReady) {
                    if (mraidListener != null) {
                        mraidListener.onAdReady();
                    }
                    pageReady = false;
                }
                // Sent on every finished load, not just the first, so scripts learn about each
                // reload even after onAdReady has fired.
                sendEvent(MraidEvent.ready.name());
            }
        });

        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
            }
        });
        // A fully transparent background lets the host layout show through wherever the ad page
        // does not paint.
        setBackgroundColor(0x00000000);
        setScrollContainer(false);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        // Scripts reach the bridge as window.bridge, and only methods annotated with
        // @JavascriptInterface can be called from the page.
        addJavascriptInterface(new MraidBridge(), "bridge");
    }

    private Handler handler;

    private void postToMainThread(Runnable runnable) {
        // A null runnable is dropped instead of being posted.
        if (runnable == null) {
            return;
        }
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.post(runnable);
    }

    private void executeScript(final String javascript) {

        // Loading a javascript: URL runs the script in the current page instead of navigating. It
        // is posted because WebView methods must be called on the main thread, and sendError and
        // sendEvent are called from bridge callbacks.
        final String jScript = "javascript:" + javascript;

        postToMainThread(new Runnable() {
            @Override
            public void run() {

                loadUrl(jScript);
            }
        });
    }

    @Override
    public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Reporting no over-scroll, together with scrollTo pinned at 0,0, keeps the ad content
        // fixed however the page or the user tries to scroll.
        return false;
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(0, 0);
    }

    public final void sendError(String msg) {
        // For example, sendError("data error") runs mraid.onError('data error','error'), with the
        // second argument taken from MraidEvent.error.
        executeScript("mraid.onError('" + msg + "','" + MraidEvent.error.name() + "');");
    }

    public final void sendEvent(String args) {
        // For example, sendEvent("ready") runs mraid.onEvent('ready'); the argument is inserted
        // as-is between single quotes.
        executeScript("mraid.onEvent('" + args + "');");
    }

    /**
     * Script-facing API. The getters return their answer directly, while actions such as opening
     * URLs or calendar and photo work are deferred to the main thread or to the banner view.
     */
    class MraidBridge {

        @JavascriptInterface
        public void open(String url) {
            postToMainThread(new OpenUrlRunnable(MraidWebView.this, url));
        }

        @JavascriptInterface
        public void useCustomClose(boolean useCustomClose) {
            //visible == true 表示显示关闭按钮
            //visible == false 表示隐藏关闭按钮
            properties.visible = !useCustomClose;
        }

        @JavascriptInterface
        public void expand(String url, String properties) {
            // parse returns null for bad or incomplete JSON, and that null is passed to
            // bannerView.expand unchanged.
            ExpandProperties p = ExpandProperties.parse(properties);
            bannerView.expand(url, p);
        }

        @JavascriptInterface
        public String getState() {
            // Reports the enum constant's name in lower case, so Resized becomes "resized".
            return properties.loadState.name().toLowerCase();
        }

        @JavascriptInterface
        public String getCurrentPosition() {
            int location[] = new int[2];
            // In the resized state the view's position is taken from its RelativeLayout margins
            // rather than from the screen, so its layout params must be
            // RelativeLayout.LayoutParams at that point.
            if (properties.loadState == LoadState.Resized) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
                location[0] = lp.leftMargin;
                location[1] = lp.topMargin;
            } else {
                getLocationOnScreen(location);
            }
            // Pixels are converted to dp by dividing by density and rounding half up; at density
            // 3.0 a left of 150px gives x = 50.
            int x = (int) (location[0] / Resources.getSystem().getDisplayMetrics().density + 0.5f);
            int y = (int) (location[1] / Resources.getSystem().getDisplayMetrics().density + 0.5f);
            int width = (int) (getWidth() / Resources.getSystem().getDisplayMetrics().density + 0.5f);
            int height = (int) (getHeight() / Resources.getSystem().getDisplayMetrics().density + 0.5f);
            Formatter formatter = new Formatter(Locale.US);
            // The result is object-literal text with unquoted keys, such as
            // {x:0,y:50,width:320,height:50}, not strict JSON.
            formatter.format("{x:%d,y:%d,width:%d,height:%d}", x, y, width, height);
            String res = formatter.toString();
            formatter.close();
            return res;
        }

        @JavascriptInterface
        public String getDefaultPosition() {
            //认为默认位置是广告出现时的尺寸和位置
            View parent = bannerView;
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            int width = (int) (metrics.widthPixels / Resources.getSystem().getDisplayMetrics().density + 0.5f);
            int height = (int) (metrics.heightPixels / Resources.getSystem().getDisplayMetrics().density + 0.5f);
            int parentWidth = (int) (parent.getWidth() / Resources.getSystem().getDisplayMetrics().density + 0.5f);
            int parentHeight = (int) (parent.getHeight() / Resources.getSystem().getDisplayMetrics().density + 0.5f);
            int parentLocation[] = new int[2];
            parent.getLocationOnScreen(parentLocation);
            int x = (int) (parentLocation[0] / Resources.getSystem().getDisplayMetrics().density + 0.5f);
            int y = (int) (parentLocation[1] / Resources.getSystem().getDisplayMetrics().density + 0.5f);

            // An interstitial reports the full screen size at 0,0. Any other mode keeps the
            // banner's on-screen location but reports the banner view's own size.
            if (properties.displayMode == DisplayMode.interstitial) {
                x = 0;
                y = 0;
            }else{
                width=parentWidth;
                height=parentHeight;
            }

            Formatter formatter = new Formatter(Locale.US);

            formatter.format("{x:%d,y:%d,width:%d,height:%d}", x, y, width, height);
            String res = formatter.toString();
            formatter.close();
            return res;

        }

        @JavascriptInterface
        public String getScreenSize() {
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            Formatter formatter = new Formatter(Locale.US);
            // Screen size in dp; for example, 1080x1920 px at density 3.0 gives
            // {width:360,height:640}.
            formatter.format("{width:%d,height:%d}", (int) (metrics.widthPixels / metrics.density + 0.5f), (int) (metrics.heightPixels / metrics.density + 0.5f));
            String res = formatter.toString();
            formatter.close();
            return res;
        }

        @JavascriptInterface
        public String getMaxSize() {
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            int width = (int) (metrics.widthPixels / Resources.getSystem().getDisplayMetrics().density + 0.5f);
            int height = (int) (metrics.heightPixels / Resources.getSystem().getDisplayMetrics().density + 0.5f);
            // For inline ads the limit is the size of the root view of the banner's window rather
            // than the whole display.
            if (properties.displayMode == DisplayMode.inline) {
                View v = bannerView.getRootView();
                width = (int) (v.getWidth() / Resources.getSystem().getDisplayMetrics().density + 0.5f);
                height = (int) (v.getHeight() / Resources.getSystem().getDisplayMetrics().density + 0.5f);
            }
            Formatter formatter = new Formatter(Locale.US);
            formatter.format("{width:%d,height:%d}", width, height);
            String res = formatter.toString();
            formatter.close();
            return res;
        }

        @JavascriptInterface
        public void resize(String properties) {
            // The result of fromJson goes straight to bannerView.resize without being checked
            // here.
            ResizeProperties p = ResizeProperties.fromJson(properties);
            bannerView.resize(p);
        }

        @JavascriptInterface
        public String getPlacementType() {
            return properties.displayMode.name();
        }

        @JavascriptInterface
        public boolean isViewable() {
            // isShown is true only when this view and all of its ancestors are visible and the
            // view is attached to a window.
            return isShown();
        }

        @JavascriptInterface
        public boolean supportFeature(String feature) {
            // Each known feature is reported as supported only when the matching Android
            // permission is granted to this app or its caller. Any name not matched by these
            // checks returns false.
            if (feature.equals(MraidFeature.sms.name())) {
                return getContext().checkCallingOrSelfPermission("android.permission.SEND_SMS") == PackageManager.PERMISSION_GRANTED;
            }
            if (feature.equals(MraidFeature.tel.name())) {
                return getContext().checkCallingOrSelfPermission("android.permission.CALL_PHONE") == PackageManager.PERMISSION_GRANTED;
            }
            if (feature.equals(MraidFeature.calendar.name())) {
                return getContext().checkCallingOrSelfPermission("android.permission.WRITE_CALENDAR") == PackageManager.PERMISSION_GRANTED;
            }
            if (feature.equals(MraidFeature.storePicture.name())) {
                return getContext().checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
            }
            if (feature.equals(MraidFeature.inlineVideo.name())) {
            }
            return false;
        }

        @JavascriptInterface
        public void createCalendarEvent(String parameter) {
            // Checked before parsing, so a missing permission produces its own error message and
            // no intent is built.
            boolean allow = getContext().checkCallingOrSelfPermission("android.permission.WRITE_CALENDAR") == PackageManager.PERMISSION_GRANTED;
            if (!allow) {
                sendError("calendar permission not granted");
                return;
            }
            try {
                // The pattern expects a time to the minute followed by a numeric zone offset such
                // as +0100. A JSON error or a date that does not parse lands in the data error
                // branch.
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
                final JSONObject jsonObject = new JSONObject(parameter);
                // ACTION_EDIT with the calendar event item type asks a calendar app to open an
                // event editor prefilled with the extras set below.
                Intent intent = new Intent(Intent.ACTION_EDIT);
                intent.setType("vnd.android.cursor.item/event");
                if (jsonObject.has("start")) {
                    intent.putExtra("beginTime", dateFormat.parse(jsonObject.getString("start")).getTime());
                }
                if (jsonObject.has("end")) {
                    intent.putExtra("endTime", dateFormat.parse(jsonObject.getString("end")).getTime());
                }
                if (jsonObject.has("description")) {
                    // The MRAID description becomes the event title, and summary becomes the event
                    // description.
                    intent.putExtra("title", jsonObject.getString("description"));
                }
                if (jsonObject.has("summary")) {
                    intent.putExtra("description", jsonObject.getString("summary"));
                }
                if (jsonObject.has("location")) {
                    intent.putExtra("eventLocation", jsonObject.getString("location"));
                }
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The activity is started only when some activity resolves the intent,
                            // so with no calendar app installed nothing happens.
                            List<ResolveInfo> list = getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                            if (list != null && !list.isEmpty()) {
                                // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an
                                // activity.
                                if (!(getContext() instanceof Activity)) {
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                }
                                getContext().startActivity(intent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (JSONException | ParseException e) {
                sendError("data error");
            }
        }

        @JavascriptInterface
        public void storePicture(String uri) {
            // The bitmap is fetched through HttpClient and saved on the main thread once it
            // arrives. Any failure, from the download through to the insert, is reported to the
            // page as "store failed!".
            HttpClient.getInstance().loadBitmap(uri, new ResponseListener() {
                @Override
                public void onSuccess(Object response) {
                    final Bitmap photo = (Bitmap) response;
                    postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Permission is checked after the download completes; when it is
                                // denied, the error "storage permission not granted" is sent
                                // instead of saving.
                                boolean allow = getContext().checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
                                if (allow) {
                                    // insertImage returns the new content URI as a string, or null
                                    // when the insert fails, which is reported as "store failed!".
                                    String imgUrl = MediaStore.Images.Media.insertImage(getContext().getContentResolver(), photo, "AdImage", "Image created by rich media ad.");
                                    if (TextUtils.isEmpty(imgUrl)) {
                                        sendError("store failed!");
                                    } else {
                                        MediaScannerConnection.scanFile(getContext(), new String[]{imgUrl}, null, null);
                                    }
                                } else {
                                    sendError("storage permission not granted");
                                }

                            } catch (Exception e) {
                                sendError("store failed!");
                            }
                        }
                    });
                }

                @Override
                public void onError(int code, String msg) {
                    sendError("store failed!");
                }
            });
        }

        @JavascriptInterface
        public void playVideo(String url) {
            // Video URLs are handed to another app like any other link rather than played inside
            // this WebView.
            postToMainThread(new OpenUrlRunnable(MraidWebView.this, url));
        }

        @JavascriptInterface
        public void close() {
            bannerView.close();
        }
    }

    public void setMraidListener(BannerEventListener l) {
        mraidListener = l;
    }
}
