/*
 * Static helpers for reading the device's last known location behind permission and provider
 * checks, loading a text asset, and building an MD5 signature from an object's fields. The
 * signature path uses fieldValues to collect name/value pairs by reflection in sorted order, joins
 * them with a salt, digests the UTF-8 bytes and turns the digest into lowercase hex with
 * bytesToHex. getLastLocation relies on isPermissionRequested to check the manifest before
 * checking the runtime grant.
 */
package com.ixvonix.lib;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

public final class AppUtils {
    /**
     * Returns null on a null context, on a missing grant, when neither network nor GPS is enabled,
     * when fine location is absent from the manifest, or on any exception; otherwise returns the
     * last fix cached by the network provider if it is enabled, else by GPS.
     */
    public static Location getLastLocation(Context context) {
        if (context == null) {
            return null;
        }
        boolean hasPermission = context.checkCallingOrSelfPermission(
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        // Both fine and coarse location must be granted
        if (!hasPermission) {
            return null;
        }
        try {
            // Any exception in this block, such as a SecurityException from the location service,
            // is swallowed by the catch below and ends in a null result.
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            // Check if there is at least one provider set
            final boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            final boolean network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (!gps && !network) {
                return null;
            }
            String provider;
            if (network) {
                // Network provider has priority over GPS
                if (!isPermissionRequested(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // Fine location is not declared in the manifest
                    return null;
                }
                // checkSelfPermission exists only from API 23; on older versions permissions are
                // granted at install, so the manifest check above is the one that counts there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    //Check permission
                    if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        //Fine location has not been granted
                        return null;
                    }
                }
                provider = LocationManager.NETWORK_PROVIDER;
            } else {
                if (!gps) {
                    return null;
                }
                if (!isPermissionRequested(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    //Fine location is not declared in the manifest
                    return null;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    //Check permission
                    if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                            PackageManager.PERMISSION_GRANTED) {
                        //Fine location has not been granted
                        return null;
                    }
                }
                provider = LocationManager.GPS_PROVIDER;
            }
            // Can itself be null when the chosen provider has no cached fix.
            return manager.getLastKnownLocation(provider);
        } catch (Exception ex) {
            // location not available
        }
        return null;
    }

    /**
     * Reads the permissions declared in this app's manifest; returns false when none are declared,
     * none match, or the package lookup throws.
     */
    private static boolean isPermissionRequested(Context context, String p) {
        try {
            PackageInfo packageInfo = context.getPackageManager().
                    getPackageInfo(context.getPackageName(),
                            PackageManager.GET_PERMISSIONS);

            if (packageInfo.requestedPermissions != null) {
                for (String permission : packageInfo.requestedPermissions) {
                    if (permission.equals(p)) {
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Decodes with the platform default charset, reading in 1024-char chunks until end of stream.
     * The reader and its stream are closed when reading ends. If the asset cannot be opened,
     * openAsset's IOException reaches the caller.
     */
    public static String readAsset(Context ctx, String name) throws IOException {
        InputStream open = openAsset(ctx, name);
        StringBuilder sb = new StringBuilder();
        InputStreamReader in = new InputStreamReader(open);
        BufferedReader br = new BufferedReader(in);
        // read may fill less than the buffer, so only the first rsz chars are appended; a
        // 2500-char asset might arrive as 1024, 1024, 452, then -1.
        char[] buffer = new char[1024];
        try {
            for (; ; ) {
                int rsz = br.read(buffer);
                if (rsz == -1) break;
                sb.append(buffer, 0, rsz);
            }
        } finally {
            // Closing the BufferedReader also closes the reader and asset stream beneath it.
            br.close();
        }
        return sb.toString();
    }

    private static InputStream openAsset(Context ctx, String name) throws IOException {
        Resources res = ctx.getResources();
        AssetManager am = res.getAssets();
        try {
            return am.open(name);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Example: fields a="1", b="2" and signature="x" with salt "s" give the string "a1b2s", since
     * the TreeMap orders names and signature is dropped; its MD5 comes back as 32 lowercase hex
     * chars.
     */
    public static String md5OfFields(Object obj, String salt) {
        StringBuilder sb = new StringBuilder();
        Map<String, String> map = fieldValues(obj);
        // The "signature" field is excluded so that a signature stored in the object does not
        // feed into its own hash.
        map.remove("signature");
        for (Map.Entry<String, String> entry : map.entrySet()) {
            sb.append(entry.getKey());
            sb.append(entry.getValue());
        }
        String signString = sb.append(salt).toString();
        // UTF-8 is fixed so the same fields hash the same on every device, whatever the default
        // charset.
        byte[] signdata = signString.getBytes(Charset.forName("UTF-8"));
        MessageDigest md5 = getMessageDigest("MD5");
        byte[] md5s = md5.digest(signdata);
        char[] hex = bytesToHex(md5s, HEX_LOWER_DIGITS);
        return new String(hex);
    }

    /**
     * The object's non-null declared fields as name to value, sorted by name.
     */
    static Map<String, String> fieldValues(Object obj) {
        // The TreeMap keeps names sorted, which gives md5OfFields a stable order. Only fields
        // declared on the object's own class are read, not inherited ones, and static fields are
        // not filtered beyond serialVersionUID.
        Map<String, String> map = new TreeMap<String, String>();
        try {
            Field[] fields = obj.getClass().getDeclaredFields();
            for (int i = 0; i < fields.length; ++i) {
                Field f = fields[i];
                if (f.isSynthetic()) {
                    continue;
                }
                String name = f.getName();
                if (name.equals("serialVersionUID")) {
                    continue;
                }
                // Private fields need access enabled before get. An IllegalAccessException ends
                // the whole loop, and the map collected so far is returned.
                f.setAccessible(true);
                Object value = f.get(obj);
                if (value != null) {
                    map.put(name, String.valueOf(value));
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return map;
    }

    private static MessageDigest getMessageDigest(String type) {
        try {
            return MessageDigest.getInstance(type);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static final char[] HEX_LOWER_DIGITS = {'0', '1', '2', '3', '4', '5', '6',
            '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    private static final char[] HEX_UPPER_DIGITS = {'0', '1', '2', '3', '4', '5', '6',
            '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Each byte yields two digits, high nibble first. For the byte 0xAB, which is -85 and widens
     * to 0xFFFFFFAB, masking with 0xF0 gives 0xA0, shifted to 10 ('a'), and masking with 0x0F
     * gives 11 ('b'); masking first drops the sign-extended bits.
     */
    private static char[] bytesToHex(byte[] data, char[] toDigits) {
        int l = data.length;
        char[] out = new char[l << 1];
        // two characters form the hex value.
        for (int i = 0, j = 0; i < l; i++) {
            out[j++] = toDigits[(0xF0 & data[i]) >>> 4];
            out[j++] = toDigits[0x0F & data[i]];
        }
        return out;
    }
}
