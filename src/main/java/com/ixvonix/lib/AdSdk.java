/*
 * Holds SDK-wide settings in one lazily created instance. init records the application context,
 * prepares ClientMetadata, and gives HttpClient and ImageLoader the context and a WebView user
 * agent. The debug flag and the optional URL override decide which endpoint getApiUrl returns, and
 * through AdRequest2 the debug flag also decides whether requests carry testMode.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class AdSdk {


    private static AdSdk instance;
    private Context context;
    private boolean debugMode = false;
    private String apiUrl;

    public static AdSdk getInstance() {
        if(instance == null) {
            instance = new AdSdk();
        }
        return instance;
    }

    public void init(Context context) {

        this.context = context.getApplicationContext();
        ClientMetadata.getInstance(this.context);
        final HttpClient httpClient = HttpClient.getInstance();
        final Context appContext = this.context;
        httpClient.context = appContext;
        // On API 17 and later the user agent is fetched on the background thread, so it may still
        // be unset when a request is built right after init. Older versions read it from a
        // throwaway WebView here and log any failure.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            BackgroundExecutor.post(new Runnable() {
                @Override
                public void run() {
                    httpClient.userAgent = WebSettings.getDefaultUserAgent(appContext);
                }
            });
        } else {
            try {
                httpClient.userAgent = new WebView(appContext).getSettings().getUserAgentString();
            } catch (Exception e) {
                Log.e(HttpClient.TAG, "init user agent exception: " + e.toString());
            }
        }
        ImageLoader.getInstance().context = this.context;
    }

    public void setDebug(boolean isDebug) {
        debugMode = isDebug;
    }

    /**
     * Points the SDK at another ad server; null goes back to the default URL.
     */
    public void setApiUrl(String url) {
        apiUrl = url;
    }

    public boolean isDebug() {
        return debugMode;
    }

    /**
     * Precedence: an explicit override first, then the debug http endpoint, then the https one.
     */
    public String getApiUrl() {
        if (apiUrl != null) {
            return apiUrl;
        }
        if(debugMode) {
            return "http://api.adserver.example/v1/ads";
        }
        return "https://api.adserver.example/v1/ads";
    }
}
