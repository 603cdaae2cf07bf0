package com.ixvonix.lib;

import android.Manifest;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.ixvonix.stub.OXAdServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** AdSdk setup, AdRequest2, HttpClient against the ad-server stand-in, ClientMetadata. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OxRequestTest {

    /**
     * Records the single outcome of a ResponseListener; code is a boxed Integer so null means
     * onError has not run yet, letting await stop on either outcome.
     */
    static final class Answer<T> implements ResponseListener<T> {
        volatile T value;
        volatile Integer code;
        volatile String msg;

        public void onSuccess(T object) {
            value = object;
        }

        public void onError(int code, String msg) {
            this.msg = msg;
            this.code = code;
        }

        Answer<T> await() throws InterruptedException {
            OxTesting.waitFor(() -> value != null || code != null);
            return this;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private Answer<AdCreative> post(String url, String type, String id) throws Exception {
        Answer<AdCreative> answer = new Answer<>();
        HttpClient.getInstance().postAdRequest(url, AdRequest2.create(app, type, id), answer);
        return answer.await();
    }

    @Test
    public void postsEachAdTypeWithTheDevicesMetadata() throws Exception {
        // HttpClient holds the application context, and its user agent is filled in
        // asynchronously, so the test waits for it before comparing it with the request body.
        assertSame(app, HttpClient.getInstance().context);
        OxTesting.waitFor(() -> HttpClient.getInstance().userAgent != null);
        OXAdServer server = OxTesting.start();
        try {
            String api = AdSdk.getInstance().getApiUrl();
            BannerAd banner = (BannerAd) post(api, "banner", "b1").value;
            assertEquals(320, banner.width);
            assertEquals(50, banner.height);
            assertTrue(banner.content.contains("/img/320x50/b1.png"));
            NativeAd2 ad = (NativeAd2) post(api, "native", "n1").value;
            assertEquals("Native ad n1", ad.title);
            assertEquals(server.baseUrl() + "/click/native/n1", ad.clickUrl);
            assertArrayEquals(new String[]{server.baseUrl() + "/track/click/native/n1"}, ad.clickTrackers);
            VideoAd video = (VideoAd) post(api, "video", "v1").value;
            assertTrue(video.content.contains("<VASTAdTagURI>" + server.baseUrl() + "/vast/v1<"));
            // the JSON body carries ClientMetadata's values under the names AdRequest2.create pairs them with
            JSONObject body = new JSONObject(server.requests.get(0));
            assertEquals("banner", body.getString("appId"));
            // These assertions pin which ClientMetadata value lands under each JSON name in the
            // posted body, as AdRequest2.create pairs them.
            assertEquals("ox-test-key", body.getString("country"));
            assertEquals(app.getPackageName(), body.getString("timeZone"));
            assertEquals(HttpClient.getInstance().userAgent, body.getString("userAgent"));
        } finally {
            OxTesting.stop(server);
        }
        // OxTesting.stop sets the API URL back to null, after which AdSdk reports its https
        // default again.
        assertTrue(AdSdk.getInstance().getApiUrl().startsWith("https://"));
    }

    @Test
    public void errorAnswersReachTheListener() throws Exception {
        OXAdServer server = OxTesting.start();
        OXAdServer otherSecret = new OXAdServer("another-secret");
        try {
            Answer<AdCreative> unknown = post(server.apiUrl(), "audio", "x");
            assertEquals(Integer.valueOf(2), unknown.code);
            assertEquals("unknown ad type: audio", unknown.msg);
            Answer<AdCreative> badSignature = post(otherSecret.start(), "banner", "x");
            assertEquals(Integer.valueOf(1), badSignature.code);
            assertEquals("signature mismatch", badSignature.msg);
            // A path other than the API endpoint is answered with HTTP 405, and that status is
            // passed to the listener as the error code.
            Answer<AdCreative> notFound = post(server.baseUrl() + "/elsewhere", "banner", "x");
            assertEquals(Integer.valueOf(405), notFound.code);
        } finally {
            otherSecret.stop();
            OxTesting.stop(server);
        }
        // The server has been stopped, so posting to its old URL fails to connect and reports
        // ERROR_NETWORK with no value.
        Answer<AdCreative> offline = post(server.apiUrl(), "banner", "x");
        assertEquals(Integer.valueOf(ErrorCode.ERROR_NETWORK), offline.code);
        assertNull(offline.value);
    }

    @Test
    public void signsTheFieldsOfItsQueryString() throws Exception {
        AdRequest2 request = AdRequest2.create(app, "banner", "a b&c=d");
        // Signing twice must not fold the first signature into the second, so the query string
        // comes out identical.
        request.sign();
        String query = request.toQueryString();
        request.sign();
        assertEquals("signing again gives the same signature", query, request.toQueryString());
        assertFalse(query.startsWith("?"));
        // Field values are URL-encoded, so the id's space, ampersand and equals sign do not break
        // the query into extra fields.
        assertTrue(query, query.contains("&appSecret=a+b%26c%3Dd&"));
        Map<String, String> fields = new TreeMap<>();
        for (String pair : query.split("&")) {
            // The split is limited to two parts so that only the first equals sign separates the
            // name from the value.
            String[] nv = pair.split("=", 2);
            fields.put(URLDecoder.decode(nv[0], "UTF-8"), URLDecoder.decode(nv[1], "UTF-8"));
        }
        assertFalse("null fields are left out", fields.containsKey("gender"));
        // The expected signature is rebuilt here from the remaining fields. They are taken in name
        // order from the TreeMap and joined as name then value, so fields a=1 and b=2 give "a1b2",
        // and the secret is appended before hashing with MD5.
        String signature = fields.remove("signature");
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            signed.append(field.getKey()).append(field.getValue());
        }
        byte[] md5 = MessageDigest.getInstance("MD5").digest((signed + "ox-test-secret").getBytes("UTF-8"));
        // The %032x format pads the digest with leading zeros to 32 lowercase hex digits.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), signature);
    }

    @Test
    public void getsTextBitmapsAndPages() throws Exception {
        OXAdServer server = OxTesting.start();
        try {
            String base = server.baseUrl();
            Answer<String> text = new Answer<>();
            HttpClient.getInstance().getText(base + "/track/start/video/t1", text);
            assertEquals("ok", text.await().value);
            assertTrue(server.hits.contains("/track/start/video/t1"));
            Answer<String> missing = new Answer<>();
            HttpClient.getInstance().getText(base + "/nothing", missing);
            assertEquals(Integer.valueOf(ErrorCode.ERROR_NO_DATA), missing.await().code);
            Answer<Bitmap> bitmap = new Answer<>();
            // Bitmaps are fetched over the server's secure URL, and the decoded size is checked
            // against the image's size in the path.
            HttpClient.getInstance().loadBitmap(server.secureBaseUrl() + "/img/30x20/p.png", bitmap);
            assertEquals(30, bitmap.await().value.getWidth());
            assertEquals(20, bitmap.value.getHeight());
            // a missing image and a plain http URL are answered too
            for (String bad : new String[]{server.secureBaseUrl() + "/nothing", base + "/img/30x20/p.png"}) {
                Answer<Bitmap> none = new Answer<>();
                HttpClient.getInstance().loadBitmap(bad, none);
                // Both a missing image and a plain http URL end in onSuccess with a null bitmap,
                // so the wait stops on value or code.
                assertNull(bad, none.await().value);
            }
            // readUrl returns the body as a string on success and throws an IOException carrying
            // the HTTP status on failure.
            assertTrue(HttpClient.readUrl(new URL(base + "/click/native/z")).contains("Landing page of native ad z"));
            try {
                HttpClient.readUrl(new URL(base + "/nothing"));
                fail();
            } catch (IOException e) {
                assertEquals("HTTP error code: 404", e.getMessage());
            }
        } finally {
            OxTesting.stop(server);
        }
    }

    @Test
    public void reportsTheNetworkType() {
        // The manifest's meta-data is removed and later restored on the package's ApplicationInfo,
        // which ClientMetadata reads when it is built.
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        Bundle metaData = info.metaData;
        info.metaData = null;
        // ClientMetadata caches itself in a static field, so it is cleared through reflection each
        // time to force a rebuild from the current meta-data.
        ReflectionHelpers.setStaticField(ClientMetadata.class, "instance", null);
        assertNull("a manifest without meta-data", ClientMetadata.getInstance(app).apiSecret);
        info.metaData = metaData;
        ReflectionHelpers.setStaticField(ClientMetadata.class, "instance", null);
        ClientMetadata metadata = ClientMetadata.getInstance(app);
        assertEquals("ox-test-secret", metadata.apiSecret);
        // Without ACCESS_NETWORK_STATE granted, the network type is UNKNOWN.
        assertEquals(ClientMetadata.NetworkType.UNKNOWN, metadata.getNetworkType());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE));
        NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, 0);
        cm.setActiveNetworkInfo(wifi);
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        assertEquals(ClientMetadata.NetworkType.WIFI, metadata.getNetworkType());
        // Clearing the Wi-Fi info makes the following loop reach the mobile branch, where the
        // subtype decides the code.
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        // Each row pairs a TelephonyManager subtype with the NetworkType code the metadata must
        // report for it.
        int[][] cells = {{TelephonyManager.NETWORK_TYPE_EDGE, 4}, {TelephonyManager.NETWORK_TYPE_UMTS, 5},
                {TelephonyManager.NETWORK_TYPE_LTE, 6}, {TelephonyManager.NETWORK_TYPE_NR, 3}};
        for (int[] cell : cells) {
            NetworkInfo mobile = network(ConnectivityManager.TYPE_MOBILE, cell[0]);
            cm.setActiveNetworkInfo(mobile);
            cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
            assertEquals(cell[1], metadata.getNetworkType().code);
        }
        // Ethernet is recognised from the capabilities set on a network, not from a NetworkInfo
        // type.
        NetworkCapabilities ethernet = ShadowNetworkCapabilities.newInstance();
        shadowOf(ethernet).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        Network any = ((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).getAllNetworks()[0];
        cm.setNetworkCapabilities(any, ethernet);
        assertEquals(ClientMetadata.NetworkType.ETHERNET, metadata.getNetworkType());
        // With no active network at all, the type falls back to UNKNOWN.
        cm.setActiveNetworkInfo(null);
        assertEquals(ClientMetadata.NetworkType.UNKNOWN, metadata.getNetworkType());
    }

    private static NetworkInfo network(int type, int subtype) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true,
                NetworkInfo.State.CONNECTED);
    }
}
