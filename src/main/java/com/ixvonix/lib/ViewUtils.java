package com.ixvonix.lib;

import android.graphics.Typeface;
import android.widget.TextView;

public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Styles a call-to-action: bold capitals when emphasized, plain text otherwise.
     */
    public static void applyStyle(TextView view, boolean emphasized) {
        // Keeps the view's font family and changes only its style.
        view.setTypeface(Typeface.create(view.getTypeface(), emphasized ? Typeface.BOLD : Typeface.NORMAL));
        view.setAllCaps(emphasized);
    }
}
