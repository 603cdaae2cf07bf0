/*
 * Posted to the main thread when an interstitial ad is ready. On its first run it adds a 24 dp
 * close view to the dialog's top-right corner that dismisses the dialog, and later runs reuse that
 * view.
 */
package com.ixvonix.lib;

import android.view.View;
import android.widget.RelativeLayout;

import kk.octopusx.component.CloseView;

final class CloseButtonAttacher implements Runnable {
    final InterstitialDialog dialog;

    CloseButtonAttacher(InterstitialDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        if (dialog.closeView == null) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(InterstitialDialog.dpToPx(24), InterstitialDialog.dpToPx(24));
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            dialog.closeView = new CloseView(dialog.getContext());
            dialog.closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.layout.addView(dialog.closeView, layoutParams);
        }
        // Raised on every run so the button stays above the banner view, which was added to the
        // layout before it.
        dialog.closeView.bringToFront();
    }
}
