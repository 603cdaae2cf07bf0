// Stand-in for Facebook Audience Network: AdOptionsView, the ad's options mark (a plain "Ad" here).
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/** One mark, so the orientation changes nothing. */
public class AdOptionsView extends FrameLayout {
    private final TextView mark;

    /**
     * Ignores ad, layout and orientation; the real view shows the ad's AdChoices icon.
     */
    public AdOptionsView(Context context, NativeBannerAd ad, NativeAdLayout layout,
                         Orientation orientation, int iconSizeDp) {
        super(context);
        mark = new TextView(context);
        mark.setGravity(Gravity.CENTER);
        mark.setTextColor(Color.GRAY);
        addView(mark);
        setSingleIcon(false);
        setIconSizeDp(iconSizeDp);
    }

    /** A single icon is the bare mark; otherwise the mark has its words. */
    public void setSingleIcon(boolean singleIcon) {
        mark.setText(singleIcon ? "Ad" : "Ad options");
    }

    public void setIconColor(int color) {
        mark.setTextColor(color);
    }

    public void setIconSizeDp(int sizeDp) {
        mark.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp);
    }

    public enum Orientation {
        VERTICAL
    }
}
