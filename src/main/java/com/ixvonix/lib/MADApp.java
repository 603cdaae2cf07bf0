package com.ixvonix.lib;

import android.app.Application;

/**
 * The app's Application: makes itself the app context fallback and sets up the OX SDK.
 */
public class MADApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the SDK init, so anything init reaches can already use this fallback.
        AppContextHolder.setFallbackApplication(this);
        // The OX SDK must be initialised before any of its ads or requests are used.
        AdSdk.getInstance().init(this);
    }
}
