/*
 * Checks and requests the external storage permissions for an Activity, treating write access as
 * the deciding permission.
 */
package com.ixvonix.lib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionUtils {

    /**
     * Both request methods ask for these together, read before write.
     */
    private static String[] storagePermissions = new String[] {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    String[] storagePermissionsWriteFirst = new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
    };

    public static void requestStoragePermission(Activity activity) {
        // Only write access is checked. When it is missing, both permissions are requested with
        // request code 1, which the Activity's permission result callback receives.
        if(ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, storagePermissions, 1);
        }
    }
    public static boolean hasStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;
    }

    public static void requestStoragePermissions(Activity activity) {
        // Asks even if both permissions are already granted.
        ActivityCompat.requestPermissions(activity, storagePermissions, 1);
    }

}
