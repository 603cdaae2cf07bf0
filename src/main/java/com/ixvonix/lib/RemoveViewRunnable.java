package com.ixvonix.lib;

import android.view.View;

public final class RemoveViewRunnable implements Runnable {
    final ExpandDialog dialog;
    final View view;
    public RemoveViewRunnable(ExpandDialog dialog,View view){
        this.view=view;
        this.dialog=dialog;

    }

    @Override
    public void run() {
        dialog.container.removeView(view);
    }
}
