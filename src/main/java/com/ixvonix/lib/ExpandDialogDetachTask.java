/*
 * A Runnable that removes the held view from the given dialog's container when it runs, so the
 * removal can be posted to happen later.
 */
package com.ixvonix.lib;

import android.view.View;

public final class ExpandDialogDetachTask implements Runnable {
    final ExpandDialog dialog;
    final View view;
    public ExpandDialogDetachTask(ExpandDialog dialog,View view){
        this.view=view;
        this.dialog=dialog;

    }

    @Override
    public void run() {
        dialog.container.removeView(view);
    }
}
