/*
 * Fetches a banner ad and keeps it instead of showing it, so it can be shown later through the
 * inherited showAd. loadAd stores the response with setOxMraid and notifies the callback, and
 * showLoadedAd then displays the stored ad with the listener wrapper built during loadAd.
 */
package kk.octopusx.mraid;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.ixvonix.lib.AdCreative;
import com.ixvonix.lib.AdRequest2;
import com.ixvonix.lib.AdSdk;
import com.ixvonix.lib.BannerAd;
import com.ixvonix.lib.ErrorCode;
import com.ixvonix.lib.HttpClient;
import com.ixvonix.lib.ResponseListener;
import com.ixvonix.lib.RetryCallback;

public class OXCacheBannerView extends OXBannerView {
    static final String TAG = RetryCallback.class.getSimpleName();

    // constructor
    public OXCacheBannerView(Context context) {
        super(context);
    }

    // constructor
    public OXCacheBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // constructor
    public OXCacheBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * request mraid and keep the mraid data without showing it
     *
     * @param adrequest to obtain mraid data
     * @param callback  obtain listener
     */
    public void loadAd(AdRequest2 adrequest, final RetryCallback callback) {
        // The RetryCallback is wrapped by setBannerListener before the request, so the wrapper
        // exists when showLoadedAd uses it.
        setBannerListener(callback);
        HttpClient.getInstance().postAdRequest(AdSdk.getInstance().getApiUrl(), adrequest,
                new ResponseListener() {
                    @Override
                    public final void onError(final int code, final String msg) {
                        if (callback != null) {
                            postToMain(new Runnable() {
                                @Override
                                public final void run() {
                                    callback.onError(code, msg);
                                }
                            });
                        }
                    }

                    @Override
                    public final void onSuccess(Object response) {
                        AdCreative creative = (AdCreative) response;
                        String type = creative.getType();
                        // Non-banner responses are logged and reported to the callback's
                        // onError.
                        if (!type.equalsIgnoreCase("banner")) {
                            Log.w(TAG, "Invalid ad type: " + type);
                            // Routed through this listener's own onError, so the callback gets
                            // ERROR_OTHER on the main thread.
                            onError(ErrorCode.ERROR_OTHER, "Invalid ad type: " + type);
                            return;
                        }
                        // The ad is only stored and no views change; the result is reported
                        // through the callback's onTimeout on the main thread.
                        setOxMraid((BannerAd) creative);
                        if (callback != null) {
                            postToMain(new Runnable() {
                                @Override
                                public final void run() {
                                    callback.onTimeout();
                                }
                            });
                        }
                    }
                });
    }

    /**
     * shows the ad kept by loadAd
     */
    public void showLoadedAd() {
        // If no ad has been stored, getOxMraid returns null and showAd returns without doing
        // anything.
        this.showAd(this.getOxMraid(), this.getMraidListener());
    }
}
