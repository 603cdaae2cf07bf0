/*
 * Reports whether the app holds a permission; any exception from the check counts as not granted,
 * so callers act as if the permission were denied.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

public final class PermissionChecker {
	public static boolean hasPermission(@NonNull final Context context, @NonNull final String permission) {
		try {
			return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
		} catch (Exception e) {
			return false;
		}
	}
}
