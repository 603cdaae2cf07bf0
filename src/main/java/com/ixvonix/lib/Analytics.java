package com.ixvonix.lib;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Records ad events through Firebase Analytics. The event is named "category_action"; category,
 * item and action also travel in its parameters.
 */
public final class Analytics {

    private Analytics() {
    }

    public static void logEvent(Context context, String category, String item, String action, Bundle params) {
        // Copies the caller's bundle so it is left untouched; the three keys below override any
        // same-named ones it holds.
        Bundle bundle = params != null ? new Bundle(params) : new Bundle();
        bundle.putString("category", category);
        bundle.putString("item", item);
        bundle.putString("action", action);
        FirebaseAnalytics.getInstance(context).logEvent(category + "_" + action, bundle);
    }
}
