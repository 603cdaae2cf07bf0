/*
 * Shows an ad view inside a dialog whose content is a black RelativeLayout that fills the content
 * area. showView moves the given view into that container on the main thread, then queues
 * AddCloseButtonRunnable, which reads and writes this class's container and closeButton fields.
 * The back key is ignored while a close button exists without a background; otherwise the dialog's
 * normal back handling applies.
 */
package com.ixvonix.lib;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import kk.octopusx.component.CloseView;

public final class ExpandDialog extends Dialog implements AdOptions{
    public BannerAd properties;

    /**
     * Set in the constructor and never replaced. Both the ad view and the close button are added
     * here.
     */
    ViewGroup container=null;

    /**
     * Stays null until AddCloseButtonRunnable first runs; onBackPressed treats null as "no button
     * yet".
     */
    CloseView closeButton=null;

    public ExpandDialog(Context context) {
        super(context);
        ViewGroup.LayoutParams layoutParams=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        container =new RelativeLayout(getContext());
        container.setBackgroundColor(0xff000000);
        setContentView(container,layoutParams);
    }

    public void showView(final View view){
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                // Nothing is re-added if the view is already in the container. A view can have
                // only one parent, so it is first removed from any other parent; otherwise addView
                // would throw IllegalStateException.
                if(view.getParent()!= container){
                    if(view.getParent()!=null){
                        ((ViewGroup)view.getParent()).removeView(view);
                    }
                    ViewGroup.LayoutParams layoutParams=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
                    container.addView(view,layoutParams);
                }
                // Queued as a separate main-thread task after the add, so the close button is
                // brought in front of the view just added.
                postToMainThread(new AddCloseButtonRunnable(ExpandDialog.this));
            }
        });



    }




    /**
     * The Handler is created lazily on the main looper, so runnables always run on the UI thread
     * whatever thread the caller is on.
     */
    public void postToMainThread(Runnable runnable){
        if(handler==null){
            handler=new Handler(Looper.getMainLooper());
        }
        handler.post(runnable);
    }

    private Handler handler;

    @Override
    public void onBackPressed() {
        // With no button yet, or a button that has a background, the back key falls through to
        // Dialog's default handling.
        if(closeButton!=null && closeButton.getBackground()==null){
            return;
        }
        super.onBackPressed();
    }
}
