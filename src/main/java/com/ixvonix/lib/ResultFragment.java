/*
 * Shows the last saved result image with share buttons and a home button. onCreateView reads the
 * image path from UserPrefs, loads it with BitmapUtils, and may show the rate dialog. onClick
 * hands resultPath to ShareUtils for the chosen app or the chooser and logs each share to Firebase
 * Analytics. The home button instead strips the fragment list back to its first entry. resultPath
 * is set in onCreateView, so that must run before any click is handled.
 */
package com.ixvonix.lib;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.norrilin.effect.name.avatar.R;

import java.util.List;

public class ResultFragment extends Fragment implements View.OnClickListener {

    private String resultPath;
    private ImageView resultImage;
    private ImageView facebookButton;
    private ImageView lineButton;
    private ImageView whatsappButton;
    private ImageView moreButton;
    private ImageView saveButton;
    private UserPrefs prefs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_result, container, false);

        resultImage = layout.findViewById(R.id.res_img);
        facebookButton = layout.findViewById(R.id.facebook);
        facebookButton.setOnClickListener(this);
        lineButton = layout.findViewById(R.id.line);
        lineButton.setOnClickListener(this);
        whatsappButton = layout.findViewById(R.id.whatsapp);
        whatsappButton.setOnClickListener(this);
        saveButton = layout.findViewById(R.id.save_icon);
        saveButton.setOnClickListener(this);
        // The save icon doubles as the home button: it is forced visible, given the home image,
        // and handled as save_icon in onClick.
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setImageResource(R.drawable.ic_home);

        prefs = new UserPrefs(getContext());
        // An empty string when nothing has been saved. loadBitmap then returns null and the image
        // view is left empty.
        resultPath = prefs.getResFileName();
        moreButton = layout.findViewById(R.id.more);
        moreButton.setOnClickListener(this);

        Bitmap bitmap = BitmapUtils.loadBitmap(resultPath);
        resultImage.setImageBitmap(bitmap);

        // Looked up by id and hidden only if present, so layouts without it still work.
        View cornerAd = layout.findViewById(R.id.corner_ad);
        if(cornerAd != null) {
            cornerAd.setVisibility(View.GONE);
        }

        showRateDialog();
        return layout;
    }

    /**
     * Shows the rate dialog at most once per install.
     */
    private void showRateDialog() {

        // The flag is written before the dialog appears, so closing it without choosing still
        // counts as shown.
        if(prefs.isRateDlgShown()) {
            return;
        }
        prefs.setRateDlgShown(true);

        FirebaseAnalytics.getInstance(getContext()).logEvent("rate_us", null);
        final RateUsDialog rateDialog = new RateUsDialog(getContext(), R.style.DialogNoTitle);
        rateDialog.setListener(new RateUsDialog.RateListener() {
            @Override
            public void onRate() {
                // Opens the store page of this app's own package, then closes the dialog.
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
    }


    @Override
    public void onClick(View v) {
        FragmentManager fm = getFragmentManager();
        String action = "";
        String packageName;
        // Each share case logs its own event name. action keeps its empty start value only for
        // save_icon, which logs nothing.
        switch (v.getId()) {
            case R.id.facebook:
                packageName = "com.facebook.katana";
                ShareUtils.shareToApp(getContext(), packageName, resultPath);
                action = "facebook_share";
                FirebaseAnalytics.getInstance(getContext()).logEvent(action, null);
                break;
            case R.id.line:
                packageName = "jp.naver.line.android";
                ShareUtils.shareToApp(getContext(), packageName, resultPath);
                action = "line_share";
                FirebaseAnalytics.getInstance(getContext()).logEvent(action, null);
                break;
            case R.id.more:
                ShareUtils.shareWithChooser(getContext(), resultPath);
                action = "more_share";
                FirebaseAnalytics.getInstance(getContext()).logEvent(action, null);
                break;
            case R.id.whatsapp:
                packageName = "com.whatsapp";
                // The WhatsApp share gets the Activity, while the other shares get the Context.
                ShareUtils.shareToApp(getActivity(), packageName, resultPath);
                action = "whatsapp_share";
                FirebaseAnalytics.getInstance(getContext()).logEvent(action, null);
                break;
            case R.id.save_icon:
                // go back home: remove every fragment above the first one
                List<Fragment> fragments = fm.getFragments();
                // Starting at 1 keeps index 0. Worked example: with three fragments the loop
                // removes indexes 1 and 2, each in its own transaction, and
                // commitAllowingStateLoss lets this run even after state has been saved.
                for(int i = 1; i < fragments.size(); i++) {
                    fm.beginTransaction()
                            .remove(fragments.get(i))
                            .commitAllowingStateLoss();
                }
                break;
        }
    }
}
