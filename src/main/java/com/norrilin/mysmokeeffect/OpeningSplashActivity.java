/*
 * Concrete splash for app launch: SplashAdActivity runs the loading screen and, when it moves on,
 * starts the intent built here with its own ad unit id and icon.
 */
package com.norrilin.mysmokeeffect;

import android.content.Intent;

import com.norrilin.effect.name.avatar.R;
import com.norrilin.mysmokeeffect.activity.SplashAdActivity;

public final class OpeningSplashActivity extends SplashAdActivity {

    @Override
    public Intent createNextIntent(Intent intent) {
        // The incoming intent is not used; the next screen is always OpeningAdActivity with
        // extra_show_brand set to true.
        Intent next = new Intent(getApplicationContext(), OpeningAdActivity.class);
        next.putExtra("extra_show_brand", true);
        return next;
    }

    @Override
    public String getAdUnitId() {
        return "YOUR_OPENING_AD_UNIT_ID";
    }

    @Override
    public int getIconResId() {
        return R.mipmap.ic_launcher;
    }
}
