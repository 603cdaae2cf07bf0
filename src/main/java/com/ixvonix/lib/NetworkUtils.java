/*
 * Answers connectivity questions from ConnectivityManager's active network. Also resolves a host
 * name to an address string on a pool thread.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetworkUtils {

    /**
     * Requires a non-null context whose connectivity service exists. isLteConnected and
     * isNetworkAvailable call it without a context check of their own.
     */
    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    public static boolean isWifiConnected(Context context) {
        if (context == null) {
            return false;
        } else {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // True only when the active network is Wi-Fi. A null service or no active network
            // gives false.
            return connectivity != null && connectivity.getActiveNetworkInfo() != null
                    && connectivity.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI;
        }
    }

    public static boolean isLteConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // Compares only the subtype, without checking the network type, and does not require
        // isConnected.
        return info != null && info.isAvailable() && info.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE;
    }

    public static boolean isNetworkConnected(Context context) {
        if (context == null) {
            return false;
        } else {
            NetworkInfo info = getActiveNetwork(context);
            // Stricter than isNetworkAvailable: the network must also be connected, not just
            // available.
            return info != null && info.isAvailable() && info.isConnected();
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isAvailable();
    }

    /**
     * The lookup runs on a pool thread, but get() blocks the caller until it finishes. Returns
     * null on an unknown host or on interruption. A new pool is created on every call and shut
     * down when it returns.
     */
    public static String resolveHost(String host) {
        ExecutorService pool = Executors.newCachedThreadPool();
        try {
            return (String) pool.submit(new Callable() {

                @Override
                public Object call() throws Exception {
                    return resolveHostAddress();
                }
                public String resolveHostAddress() throws Exception {
                    try {
                        return InetAddress.getByName(host).getHostAddress();
                    }
                    catch (UnknownHostException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            }).get();
        }
        catch (InterruptedException | ExecutionException e) {
            // Any other exception from the lookup arrives here wrapped in ExecutionException and
            // also yields null.
            e.printStackTrace();
            return null;
        }
        finally {
            // Runs on every path, including the early returns, so no pool outlives the call.
            pool.shutdown();
        }
    }
}
