/*
 * Creates a close button on an ExpandDialog the first time it runs and, on every run, moves that
 * button above the container's other children. The button is stored back on the dialog's
 * closeButton field, so later runs reuse it and never add a second one. Clicking it dismisses the
 * dialog.
 */
package com.ixvonix.lib;

import android.content.res.Resources;
import android.view.View;
import android.widget.RelativeLayout;

import kk.octopusx.component.CloseView;

final class AddCloseButtonRunnable implements Runnable {
    final ExpandDialog dialog;
    AddCloseButtonRunnable(ExpandDialog dialog){
        this.dialog=dialog;
    }

    @Override
    public void run() {
        // The 24dp size is converted to pixels by multiplying by the system density, adding 0.5
        // and truncating, so density 2.0 gives 48px and 1.5 gives 36px.
        if(dialog.closeButton==null){
            //设置关闭按钮
            RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(
                    (int)(24*Resources.getSystem().getDisplayMetrics().density+0.5f),
                    (int)(24*Resources.getSystem().getDisplayMetrics().density+0.5f));
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            dialog.closeButton=new CloseView(dialog.getContext());
            dialog.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.container.addView(dialog.closeButton,layoutParams);
        }
        // This runs even when the button already exists, so a view added to the container
        // afterwards, such as the one from showView, does not end up covering it.
        dialog.closeButton.bringToFront();
    }
}
