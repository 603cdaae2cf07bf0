/*
 * Opening interstitial shown after the splash, configured through the base activity's hooks for
 * app name, ad unit id and launcher icon.
 */
package com.norrilin.mysmokeeffect;

import android.app.Activity;

import com.monti.lib.ad.activities.MADAdmobBrandInterstitialActivity;
import com.norrilin.effect.name.avatar.R;

public final class OpeningAdActivity extends MADAdmobBrandInterstitialActivity {

    /**
     * Every close that goes through finish() reports RESULT_OK to a caller that started this
     * activity for a result.
     */
    @Override
    public void finish() {
        setResult(Activity.RESULT_OK); // 关闭时设置结果码
        super.finish();
    }

    @Override
    protected String getAppName() {
        return getResources().getString(R.string.app_name);
    }

    @Override
    protected String getAdUnitId() {
        return "YOUR_OPENING_AD_UNIT_ID";
    }

    @Override
    protected int getAppIconResId() {
        return R.mipmap.ic_launcher;
    }
}
