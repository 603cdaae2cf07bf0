/*
 * Collects the parameters of one ad request. create fills private fields with app, device,
 * location and network values from ClientMetadata, HttpClient and AppUtils, and reads the AdSdk
 * debug flag. The chainable setters add optional targeting. sign hashes the fields with the API
 * secret into signature, and toQueryString turns the non-null fields into a URL query. sign reads
 * the fields as they are at that moment, so the order of calls is create, then any setters, then
 * sign, then toQueryString.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class AdRequest2 {

    private String appId;
    private String appSecret;
    private String signature;
    /**
     * Left null unless debug mode is on when create runs, so normal requests carry no test flag.
     */
    private Integer testMode;

    private String advertisingId;


    private String locale = "";
    private String gender;
    private Integer age;
    private String country;
    private String carrier;
    private String language;
    private String timeZone;

    private String userAgent;
    private String connectionInfo;
    private Integer networkType;
    private Integer screenDensity;
    private String screenWidth;
    private String screenHeight;

    private Double longitude;
    private Double latitude;

    private String osVersion;
    private String phoneNumber;
    private String manufacturer;
    private String deviceModel;

    private Integer batteryLevel;
    private Integer orientation;

    private Long timestamp;

    private String platform = "Android";
    private String sdkName = "sdk";
    private String sdkVersion = "1.1.6";


    /**
     * adType and adId are stored as appId and appSecret. Every other field is copied from the
     * ClientMetadata, HttpClient and AppUtils values assigned below. A missing source leaves its
     * field null: no advertising info, no last location, no form factor, or an operator code that
     * is too short.
     */
    public static AdRequest2 create(Context context, String adType, String adId) {
        AdRequest2 request = new AdRequest2();
        request.appId = adType;
        request.appSecret = adId;

        ClientMetadata clientMetadata = ClientMetadata.getInstance(context);
        request.country = clientMetadata.apiKey;
        request.carrier = clientMetadata.appLabel;
        request.timeZone = clientMetadata.packageName;
        request.language = clientMetadata.versionName;
        request.locale = clientMetadata.osVersion;

        AdvertisingIdClient.Info advertisingInfo = clientMetadata.advertisingInfo;
        if (advertisingInfo != null) {
            request.advertisingId = advertisingInfo.getId();
        }

        request.userAgent = HttpClient.getInstance().userAgent;

        Location location = AppUtils.getLastLocation(context);
        if(location!=null) {
            request.longitude = location.getLongitude();
            request.latitude = location.getLatitude();
        }

        ClientMetadata.FormFactor formFactor = clientMetadata.formFactor;
        if(formFactor != null) {
            request.screenDensity = formFactor.code;
        }

        request.screenWidth = clientMetadata.manufacturer;
        request.screenHeight = clientMetadata.model;
        request.osVersion = clientMetadata.networkOperatorName;
        String operator = clientMetadata.operator;
        // operator code is sent as "MCC-MNC"
        if(!TextUtils.isEmpty(operator) && operator.length() >= 3) {
            operator = operator.substring(0, 3) + "-" + operator.substring(3);
            request.phoneNumber = operator;
        }
        request.manufacturer = clientMetadata.appId;
        request.deviceModel = clientMetadata.androidId;

        request.networkType = clientMetadata.getNetworkType().code;
        request.batteryLevel = clientMetadata.screenWidth;
        request.orientation = clientMetadata.screenHeight;

        request.connectionInfo = ClientMetadata.getLanguage(context);
        request.timestamp = System.currentTimeMillis();

        if (AdSdk.getInstance().isDebug()) {
            request.testMode = 1;
        }
        return request;
    }

    public AdRequest2 setMale() {
        gender = "M";
        return this;
    }
    public AdRequest2 setFemale() {
        gender = "F";
        return this;
    }

    public AdRequest2 setAge(int age) {
        this.age = age;
        return this;
    }

    /**
     * Must run after any setter, because the hash covers the fields as they are now and a later
     * change leaves signature stale. toQueryString does not call it, so sign must also come first
     * if the query is to carry a signature.
     */
    public void sign() {
        signature = AppUtils.md5OfFields(this, ClientMetadata.peekInstance().apiSecret);
    }

    /**
     * The URL-encoded name=value pairs of the non-null fields sign() covers, signature included,
     * sorted by name and joined with '&', without a leading '?'.
     */
    public String toQueryString() {
        // Each key and each value is percent-encoded as UTF-8 on its own, so an '=' or '&' inside
        // a value cannot split a pair. For example, the value "a b&c" is appended as "a+b%26c".
        Map<String, String> map = AppUtils.fieldValues(this);
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this only turns the checked exception
            // into an unchecked one.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
