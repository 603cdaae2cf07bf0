/*
 * Checks whether a package is installed and opens its launcher activity. Failure is reported only
 * as false, or not at all.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;

public class PackageUtils {

    public static boolean isPackageInstalled(@NonNull Context context, @NonNull String packageName) {
        try {
            context.getPackageManager().
                    getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void launchApp(Context context, String packageName) {

        if (context == null || TextUtils.isEmpty(packageName)) return;
        try {
            // Any failure here, such as a package without a launch activity, is swallowed with no
            // effect.
            Intent synthIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            context.startActivity(synthIntent);
        }
        catch (Exception e) {
        }
    }
}
