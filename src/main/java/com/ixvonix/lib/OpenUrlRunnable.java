package com.ixvonix.lib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

final class OpenUrlRunnable implements Runnable {
    final MraidWebView webView;
    final String url;
    OpenUrlRunnable(MraidWebView webView, String url){
        this.webView=webView;
        this.url=url;
    }
    @Override
    public void run() {
        try {
            String lowerUrl = url.toLowerCase();
            Uri uri;
            if (lowerUrl.startsWith("file://")) {
                uri = Uri.parse("http://" + url.substring("file://".length()));
            }else {
                uri = Uri.parse(url);
            }
            if (webView.mraidListener != null) {
                // onAdClosed is called even when no app can handle the URL and nothing opens.
                webView.mraidListener.onAdClosed();
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            List<ResolveInfo> list = webView.getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // Checking for resolvers first avoids ActivityNotFoundException when no installed app
            // handles the scheme.
            if (list != null && !list.isEmpty()) {
                // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
                // setFlags replaces any flags already on the intent.
                if (!(webView.getContext() instanceof Activity)) {
                    //if current context is not an activity,addFlag FLAG_ACTIVITY_NEW_TASK
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                webView.getContext().startActivity(intent);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
