/*
 * Builds a native ad view in code. loadAd posts an ad request, and when a creative of type
 * "native" comes back, showAd stacks three rows on the main thread: an icon and text row, a cover
 * image row and a call-to-action bar. Every child size is derived from the view's current width
 * through scaleByWidth, so a view that has not been laid out yet (width 0) gets zero-size rows.
 * bindAd fills the views that the create methods stored in fields and keeps the ad for
 * onAdClicked, which opens the click URL and requests the click trackers.
 */
package kk.octopusx.na;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvonix.lib.AdCreative;
import com.ixvonix.lib.AdRequest2;
import com.ixvonix.lib.AdSdk;
import com.ixvonix.lib.HttpClient;
import com.ixvonix.lib.ImageLoader;
import com.ixvonix.lib.NativeAd2;
import com.ixvonix.lib.ResponseListener;

import java.util.List;

public class OXNativeView extends LinearLayout {

    private ImageView iconView;
    /**
     * The ad most recently passed to bindAd; onAdClicked reads its click URL and click trackers
     * from here.
     */
    private NativeAd2 ad;
    /**
     * Created on first use by postToMain and then reused, so every post goes to the same
     * main-looper queue.
     */
    private Handler mainHandler;
    private ImageView coverView;
    private TextView actionView;
    private RelativeLayout imageLayout;
    private RelativeLayout coverLayout;
    private RelativeLayout ctaLayout;
    private TextView titleView;
    private TextView descriptionView;
    private TextView tipView;

    public OXNativeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public OXNativeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OXNativeView(Context context) {
        super(context);
    }

    /**
     * Divides by the system display density and adds 0.5 before truncating, which rounds to
     * nearest: 300 px at density 2.0 gives 150.
     */
    private int pxToDp(float px) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (px / density + 0.5f);
    }

    /**
     * Uses the same rounding as pxToDp: 10 dp at density 2.75 is 27.5, and adding 0.5 then
     * truncating gives 28.
     */
    private int dpToPx(int dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }


    /**
     * Image loads start at once on the caller's thread, while the text and visibility changes are
     * posted to the main thread. The tip view over the cover is shown only when the call to action
     * is non-empty; otherwise it keeps the GONE state set in createCoverLayout. The create methods
     * must have run first, since this writes into the views they assign.
     */
    private void bindAd(final NativeAd2 ad) {
        if (ad == null) return;

        String iconUrl = ad.iconUrl;
        ImageLoader.getInstance().loadInto(iconView, iconUrl);
        String imageUrl = ad.imageUrl;
        ImageLoader.getInstance().loadInto(coverView, imageUrl);

        postToMain(new Runnable() {
            @Override
            public final void run() {
                titleView.setText(ad.title);
                descriptionView.setText(ad.body);
                actionView.setText(ad.description);
                actionView.setVisibility(VISIBLE);
                String cta = ad.callToAction;
                if (!TextUtils.isEmpty(cta)) {
                    tipView.setVisibility(View.VISIBLE);
                    tipView.setText(cta);
                }
            }
        });

        this.ad = ad;
    }

    /**
     * A null runnable is ignored. Even on the main thread the runnable is queued rather than run
     * inline, so it runs after the current call returns.
     */
    private void postToMain(Runnable r) {
        if (r == null) return;
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(r);
    }

    /**
     * MATCH_DEFAULT_ONLY limits the query to activities that accept the default category, which is
     * what startActivity needs for an implicit intent. On a null or empty result the caller skips
     * the launch instead of hitting ActivityNotFoundException.
     */
    private boolean canResolveIntent(Intent intent) {
        List<ResolveInfo> resolveInfo = getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return !(resolveInfo == null || resolveInfo.isEmpty());
    }

    // Sizes are designed for a 1080 px wide layout and scaled to the view width.
    private int scaleByWidth(int size) {
        // Multiplying before dividing keeps precision: at width 720, a size of 198 gives 198 * 720
        // / 1080 = 132, whereas width / 1080 alone would truncate to 0.
        return size * this.getWidth() / 1080;
    }

    /**
     * The create methods must run before bindAd because they assign the view fields it fills, and
     * impressions fire only after binding. Each call appends another three rows and points the
     * fields at the newest ones.
     */
    private void showAd(final NativeAd2 nativeAd2) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                OXNativeView.this.setOrientation(VERTICAL);
                imageLayout = createImageLayout();
                // Row heights follow the width: at 1080 px wide they are 198, 564 and 120 px.
                LinearLayout.LayoutParams lp = new LayoutParams(getWidth(), scaleByWidth(198));
                OXNativeView.this.addView(imageLayout, lp);

                coverLayout = createCoverLayout();
                lp = new LayoutParams(getWidth(), getCoverHeight());
                OXNativeView.this.addView(coverLayout, lp);

                ctaLayout = createCtaLayout();
                lp = new LayoutParams(getWidth(), scaleByWidth(120));
                OXNativeView.this.addView(ctaLayout, lp);

                // Only the call-to-action bar reacts to clicks; the icon, text and cover rows have
                // no listener.
                ctaLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onAdClicked();
                    }
                });
                bindAd(nativeAd2);
                nativeAd2.fireImpressions();
            }
        });

    }

    /**
     * In 1080-wide units the 150-square icon sits 24 from the left and ends at 174. The text
     * column starts at 198, leaving a gap of 24, and stops 64 from the right edge, so it clears
     * the 48-wide label pinned at the top right.
     */
    private RelativeLayout createImageLayout() {
        RelativeLayout relativeLayout = new RelativeLayout(getContext());
        relativeLayout.setBackgroundColor(Color.WHITE);

        iconView = new ImageView(getContext());
        iconView.setScaleType(ImageView.ScaleType.FIT_XY);
        iconView.setBackgroundColor(Color.WHITE);
        int size = scaleByWidth(150);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
        lp.leftMargin = scaleByWidth(24);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);

        relativeLayout.addView(iconView, lp);

        TextView adTip = new TextView(getContext());
        adTip.setText("AD");
        adTip.setTextColor(Color.parseColor("#4f9db1"));
        adTip.setGravity(Gravity.CENTER);
        adTip.setBackgroundColor(Color.parseColor("#d8d8d8"));
        // setTextSize reads the value as scaled pixels, so the text scales with the view width
        // too: 8 stays 8 at width 1080 and becomes 4 at width 540.
        adTip.setTextSize(scaleByWidth(8));

        lp = new RelativeLayout.LayoutParams(scaleByWidth(48), scaleByWidth(40));
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        relativeLayout.addView(adTip, lp);


        LinearLayout contentLayout = new LinearLayout(getContext());
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER_VERTICAL);

        titleView = new TextView(getContext());
        titleView.setSingleLine();
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextColor(Color.parseColor("#222222"));
        titleView.setTextSize(scaleByWidth(14));

        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        contentLayout.addView(titleView, tlp);

        descriptionView = new TextView(getContext());
        descriptionView.setMaxLines(2);
        descriptionView.setEllipsize(TextUtils.TruncateAt.END);
        descriptionView.setTextColor(Color.parseColor("#656565"));
        descriptionView.setTextSize(scaleByWidth(12));

        tlp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        contentLayout.addView(descriptionView, tlp);

        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.leftMargin = scaleByWidth(198);
        lp.rightMargin = scaleByWidth(64);
        relativeLayout.addView(contentLayout, lp);


        return relativeLayout;
    }

    /**
     * An empty click URL returns before anything else, so the click trackers are not requested in
     * that case. The browser launch is posted to the main thread, while each click tracker is
     * requested right away with no response callback.
     */
    private void onAdClicked() {

        final String url = ad.clickUrl;
        if (TextUtils.isEmpty(url)) return;
        postToMain(new Runnable() {
            public void run() {

                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                if (canResolveIntent(intent)) {
                    getContext().startActivity(intent);
                }
            }
        });

        if (ad.clickTrackers != null) {
            for (String clickTracker : ad.clickTrackers) {
                HttpClient.getInstance().getText(clickTracker, null);
            }
        }
    }


    private int getScreenWidth() {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        return dm.widthPixels;
    }

    private int getCoverHeight() {
        // Height is width * 627 / 1200 in integer arithmetic: a 1080 px width gives 564.
        return this.getWidth() * 627 / 1200;
    }

    /**
     * The cover image fills the black row. The tip label sits over the image's bottom-right corner
     * and stays hidden until bindAd finds a non-empty call to action.
     */
    public RelativeLayout createCoverLayout() {
        RelativeLayout relativeLayout = new RelativeLayout(getContext());
        relativeLayout.setBackgroundColor(Color.BLACK);

        coverView = new ImageView(getContext());
        coverView.setBackgroundColor(Color.WHITE);
        coverView.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        relativeLayout.addView(coverView, lp);

        tipView = new TextView(getContext());
        tipView.setTextColor(Color.parseColor("#80ffffff"));
        tipView.setText("XXXXXXXXX");
        tipView.setBackgroundColor(Color.parseColor("#d82e2e2e"));
        tipView.setTextSize(scaleByWidth(10));
        tipView.setGravity(Gravity.CENTER);
        tipView.setPadding(scaleByWidth(16), scaleByWidth(16), scaleByWidth(16), scaleByWidth(16));
        tipView.setVisibility(View.GONE);

        lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        relativeLayout.addView(tipView, lp);
        return relativeLayout;
    }

    /**
     * Errors are ignored, which leaves the view empty. On success the result is cast to AdCreative
     * and shown only when its type is "native"; any other type is dropped. showAd posts its view
     * work to the main thread whatever thread this callback runs on.
     */
    public void loadAd(AdRequest2 req) {
        HttpClient.getInstance().postAdRequest(
                AdSdk.getInstance().getApiUrl(),
                req,
                new ResponseListener() {
                    @Override
                    public void onError(int code, String message) {
                        // 请求广告失败
                    }

                    @Override
                    public void onSuccess(Object ad) {
                        AdCreative creative = (AdCreative) ad;
                        if (creative.getType().equals("native")) showAd((NativeAd2) creative);

                    }
                }
        );
    }

    /**
     * The action text is centred in the bar and stays hidden until bindAd sets it and makes it
     * visible.
     */
    public RelativeLayout createCtaLayout() {
        RelativeLayout relativeLayout = new RelativeLayout(this.getContext());
        relativeLayout.setBackgroundColor(Color.parseColor("#00abfd"));


        actionView = new TextView(getContext());
        actionView.setTextColor(Color.WHITE);
        actionView.setTextSize(scaleByWidth(16));
        actionView.setText("XXXXXX");
        actionView.setVisibility(View.GONE);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        relativeLayout.addView(actionView, lp);
        return relativeLayout;

    }
}
