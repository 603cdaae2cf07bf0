package com.monti.lib.ad.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeAd;
import com.ixvonix.lib.AdController;

/**
 * Full-screen ad screen: shows the cached native ad of getAdUnitId(), under the app's icon and
 * name when the intent asks for the brand. With no ad cached it finishes at once.
 */
public abstract class MADAdmobBrandInterstitialActivity extends AppCompatActivity {

    /**
     * Intent extra; when absent the brand row is left out.
     */
    public static final String EXTRA_SHOW_BRAND = "extra_show_brand";

    private FrameLayout rootView;

    protected abstract String getAppName();

    protected abstract String getAdUnitId();

    protected abstract int getAppIconResId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // rootView exists before the ad check, so showCloseButton has a parent even on a screen
        // that finishes at once.
        rootView = new FrameLayout(this);
        setContentView(rootView);

        // Taking removes the ad from AdController, so it shows on one screen only; a second screen
        // for the unit finds none and finishes.
        NativeAd ad = AdController.getInstance().takeNativeAd(getAdUnitId());
        View adView = ad != null ? AdController.getInstance().createAdView(this, ad) : null;
        // No ad or no view for it: finish and build nothing more.
        if (adView == null) {
            finish();
            return;
        }

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // Centres the brand row and the ad vertically on the screen.
        content.setGravity(Gravity.CENTER);
        if (getIntent().getBooleanExtra(EXTRA_SHOW_BRAND, false)) {
            LinearLayout brand = new LinearLayout(this);
            brand.setGravity(Gravity.CENTER);
            ImageView icon = new ImageView(this);
            icon.setImageResource(getAppIconResId());
            // A 48dp icon in a 72dp-high row; the name sits 8dp to its right.
            brand.addView(icon, new LinearLayout.LayoutParams(dp(48), dp(48)));
            TextView name = new TextView(this);
            name.setText(getAppName());
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            name.setPadding(dp(8), 0, 0, 0);
            brand.addView(name);
            content.addView(brand, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(72)));
        }
        // The ad takes the full width and its own height.
        content.addView(adView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rootView.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Puts a close button with the given icon over the screen; a tap finishes the screen.
     *
     * @param iconResId   the button's icon
     * @param alignEnd    top-right corner if true, else top-left
     * @param delayMillis how long the button stays hidden, 0 to show it at once
     */
    protected void showCloseButton(int iconResId, boolean alignEnd, int delayMillis) {
        final ImageView closeButton = new ImageView(this);
        closeButton.setImageResource(iconResId);
        closeButton.setPadding(dp(12), dp(12), dp(12), dp(12));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Added after the content, so it is drawn above the ad. RIGHT and LEFT are absolute, so
        // right-to-left layouts keep the corner. Each call adds another button.
        rootView.addView(closeButton, new FrameLayout.LayoutParams(dp(48), dp(48),
                Gravity.TOP | (alignEnd ? Gravity.RIGHT : Gravity.LEFT)));
        if (delayMillis > 0) {
            // INVISIBLE keeps the button's place but takes no taps until it is shown.
            closeButton.setVisibility(View.INVISIBLE);
            closeButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    closeButton.setVisibility(View.VISIBLE);
                }
            }, delayMillis);
        }
    }

    /**
     * Example: 48dp at density 2.0 gives 96 px, rounded to the nearest pixel.
     */
    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }
}
