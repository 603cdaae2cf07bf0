/*
 * Runs the start screen. Four buttons open the art creator, the saved-work preview, a promoted app
 * and the rate dialog, and a corner ad is loaded and shown through AdController. Navigation adds
 * fragments into MainContainer on the back stack. The create button also starts a native-ad
 * activity for the create unit, which onResume preloads each time this screen resumes. Button taps
 * and the rate prompt are logged to Firebase Analytics.
 */
package com.ixvonix.lib;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.norrilin.effect.name.avatar.R;
import com.norrilin.mysmokeeffect.activity.CornerAdActivity;
import com.norrilin.mysmokeeffect.activity.CreateAdActivity;

public class StartFragment extends Fragment implements View.OnClickListener {

    private FrameLayout createArtButton;
    private FrameLayout myWorkButton;
    private ImageView adButton;
    private FrameLayout rateUsButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_start, container, false);

        createArtButton = layout.findViewById(R.id.create_art);
        myWorkButton = layout.findViewById(R.id.my_work);
        adButton = layout.findViewById(R.id.ad_button);
        rateUsButton = layout.findViewById(R.id.rate_us);

        createArtButton.setOnClickListener(this);
        myWorkButton.setOnClickListener(this);
        adButton.setOnClickListener(this);
        rateUsButton.setOnClickListener(this);

        // The ad mark is hidden once the promoted package is installed, matching the ad_button
        // case, which then launches the app instead of opening its store page.
        if(PackageUtils.isPackageInstalled(getContext(), "com.xinmei365.font")) {
            layout.findViewById(R.id.ad_mark).setVisibility(View.GONE);
        }

        final View cornerAd = layout.findViewById(R.id.corner_ad);
        final View adIcon = layout.findViewById(R.id.ad_icon);
        // Only layouts that contain the corner view request an ad. The view stays as the layout
        // defines it until the callback reports a load.
        if(cornerAd != null) {
            AdController.getInstance().loadNativeAdWithFallback(
                    getContext().getApplicationContext(),
                    "YOUR_CORNER_AD_UNIT_ID",
                    new AdController.AdShowCallback() {
                        @Override
                        public void onAdLoaded(Object o) {
                            cornerAd.setVisibility(View.VISIBLE);
                            if(adIcon != null) {
                                // The view's own context: the answer may come after the fragment
                                // is detached, when getContext() is null.
                                Animation animShake = AnimationUtils.loadAnimation(adIcon.getContext(), R.anim.shake);
                                adIcon.startAnimation(animShake);
                            }
                            // The click listener is attached only after a load, so before then the
                            // corner view has no click handling. A tap opens CornerAdActivity for
                            // the same unit, stops the shake and hides the view. A loaded ad can
                            // therefore be opened only once from this view.
                            cornerAd.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AdController.getInstance().startNativeAdActivity(
                                            getActivity(),
                                            "YOUR_CORNER_AD_UNIT_ID",
                                            new Intent(getContext().getApplicationContext(), CornerAdActivity.class),
                                            false
                                    );
                                    if(adIcon != null) {
                                        adIcon.clearAnimation();
                                    }
                                    cornerAd.setVisibility(View.GONE);
                                }
                            });
                        }

                        @Override
                        public void onAdFailed(String err) {

                        }
                    });
        }

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so coming back to this screen asks for the create unit again.
        // AdController decides what a repeated preload does.
        AdController.getInstance().preloadNativeAd(getContext().getApplicationContext(), "YOUR_CREATE_AD_UNIT_ID");
    }

    @Override
    public void onClick(View v) {
        FragmentManager fm = getFragmentManager();
        switch (v.getId()) {

            case R.id.create_art:
                // add, not replace: this fragment stays beneath the new one and shows again when
                // the back stack pops it.
                fm.beginTransaction()
                        .add(R.id.MainContainer, new CreateArtFragment())
                        .addToBackStack(null)
                        .commitAllowingStateLoss();

                FirebaseAnalytics.getInstance(getContext()).logEvent("create_art", null);

                // Started on every create tap, after the fragment transaction is queued.
                AdController.getInstance().startNativeAdActivity(
                        getActivity(),
                        "YOUR_CREATE_AD_UNIT_ID",
                        new Intent(getContext().getApplicationContext(), CreateAdActivity.class),
                        false
                );

                break;

            case R.id.my_work:
                fm.beginTransaction()
                        .add(R.id.MainContainer, new AvatarPreviewFragment())
                        .addToBackStack(null)
                        .commitAllowingStateLoss();
                FirebaseAnalytics.getInstance(getContext()).logEvent("my_work", null);
                break;

            case R.id.ad_button:
                // When installed, the app is launched and no event is logged. Otherwise its store
                // page opens with a percent-encoded referrer parameter, and the ad_button event is
                // logged.
                if(PackageUtils.isPackageInstalled(getContext(), "com.xinmei365.font")) {
                    PackageUtils.launchApp(getContext(), "com.xinmei365.font");
                }
                else {
                    ShareUtils.openStoreUrl(
                            getContext(),
                            "https://play.google.com/store/apps/details?id=com.xinmei365.font&referrer=utm_source%3Dsmokeeffect%26utm_medium%3Dbanner");
                    FirebaseAnalytics.getInstance(getContext()).logEvent("ad_button", null);
                }
                break;

            case R.id.rate_us:
                FirebaseAnalytics.getInstance(getContext()).logEvent("rate_us", null);
                // Unlike ResultFragment's automatic prompt, this one neither reads nor sets the
                // rate-shown flag, so it appears on every tap.
                final RateUsDialog rateDialog = new RateUsDialog(getContext(), R.style.DialogNoTitle);
                rateDialog.setListener(new RateUsDialog.RateListener() {
                    @Override
                    public void onRate() {
                        // Both listener paths end by dismissing the dialog, and only onRate opens
                        // this app's own store page.
                        ShareUtils.openStoreUrl(getContext(), "https://play.google.com/store/apps/details?id=" +
                                getContext().getPackageName());
                        rateDialog.dismiss();
                    }

                    @Override
                    public void onLater() {
                        rateDialog.dismiss();
                    }
                });
                rateDialog.show();
                break;
        }
    }
}
