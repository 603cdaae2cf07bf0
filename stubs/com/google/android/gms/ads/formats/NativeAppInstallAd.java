// Stand-in for Google Mobile Ads: NativeAppInstallAd, a native ad for an app, with an icon.
package com.google.android.gms.ads.formats;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.google.android.gms.ads.AdListener;

public class NativeAppInstallAd extends NativeAd {
    private final Image icon = new Image(new ColorDrawable(Color.rgb(0x4c, 0xaf, 0x50)));

    public NativeAppInstallAd(String adUnitId, AdListener listener) {
        super(adUnitId, "Install", listener);
    }

    public Image getIcon() {
        return icon;
    }

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }
}
