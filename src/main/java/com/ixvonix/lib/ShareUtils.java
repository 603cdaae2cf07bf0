package com.ixvonix.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Opens store pages and URLs, and shares a saved picture through GenericFileProvider. When no app
 * can take the intent, nothing happens.
 */
public class ShareUtils {

    /**
     * Store links get no special handling; they open like any other URL.
     */
    public static void openStoreUrl(Context context, String url) {
        openUrl(context, url);
    }

    public static void openUrl(Context context, String url) {
        // Uri.parse does not check the string; a URL no app can open ends in the exception start
        // swallows.
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void shareToApp(Context context, String packageName, String filePath) {
        Intent intent = createShareIntent(context, filePath);
        if (intent != null) {
            // Limits the send to that one app; when it is not installed, start swallows the
            // failure.
            intent.setPackage(packageName);
            start(context, intent);
        }
    }

    public static void shareWithChooser(Context context, String filePath) {
        Intent intent = createShareIntent(context, filePath);
        if (intent != null) {
            start(context, Intent.createChooser(intent, null));
        }
    }

    /**
     * An image/jpeg send intent with a content URI for the file, or null when the provider cannot
     * serve that path.
     */
    private static Intent createShareIntent(Context context, String filePath) {
        try {
            // The authority, package name plus ".provider", must match a provider in the manifest;
            // a path outside its roots throws, giving null.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(filePath));
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpeg");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Lets the receiving app read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return intent;
        } catch (Exception e) {
            return null;
        }
    }

    private static void start(Context context, Intent intent) {
        // Starting from a non-Activity context needs a new task, or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }
}
