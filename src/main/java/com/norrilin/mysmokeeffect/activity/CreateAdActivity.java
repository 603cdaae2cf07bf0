/*
 * Interstitial ad screen configured through the base activity's hooks: the app_name string, this
 * screen's ad unit id and the launcher icon. After the base onCreate it shows a close button drawn
 * with ic_close.
 */
package com.norrilin.mysmokeeffect.activity;

import android.os.Bundle;

import com.monti.lib.ad.activities.MADAdmobBrandInterstitialActivity;
import com.norrilin.effect.name.avatar.R;

public final class CreateAdActivity extends MADAdmobBrandInterstitialActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置关闭按钮
        showCloseButton(R.drawable.ic_close, true, 0);
    }

    @Override
    protected String getAppName() {
        return getResources().getString(R.string.app_name);
    }

    @Override
    protected String getAdUnitId() {
        return "YOUR_CREATE_AD_UNIT_ID";
    }

    @Override
    protected int getAppIconResId() {
        return R.mipmap.ic_launcher;
    }
}
