/*
 * Supplies the process Application without a Context being passed in. A reflective lookup at class
 * load wins, and an Application registered through setFallbackApplication is used only when that
 * lookup yields nothing.
 */
package com.ixvonix.lib;

import android.app.Application;
import android.content.Context;
import android.support.annotation.Nullable;

import java.lang.reflect.Method;

public class AppContextHolder {

    private static final Application appInstance;
    private static Application fallbackApplication;

    // the current Application is read from ActivityThread through reflection
    static {
        Application instance = null;
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method method = activityThread.getDeclaredMethod("currentApplication");
            instance = (Application) method.invoke(null, (Object[]) null);
        } catch (Throwable ignored) {
            ;
        }
        appInstance = instance;
    }

    public static void setFallbackApplication(Application fallbackApplication) {
        // Null is ignored, so once a fallback is set it can be replaced but never cleared.
        if(fallbackApplication != null) {
            AppContextHolder.fallbackApplication = fallbackApplication;
        }
    }

    @Nullable
    public static Application getApplication() {
        if (null != appInstance) {
            return appInstance;
        } else {
            return fallbackApplication;
        }
    }

    @Nullable
    public static Context getAppContext() {
        if (null != appInstance) {
            return appInstance.getApplicationContext();
        } else if (null != fallbackApplication) {
            return fallbackApplication.getApplicationContext();
        } else {
            return null;
        }
    }
}
