// Stand-in for the OX ad server, for tests: a small HTTP server on 127.0.0.1 (ephemeral ports, the
// JDK's built-in com.sun.net.httpserver) that speaks the protocol HttpClient, AdRequest2 and
// AppUtils implement. Answers are built from each request; nothing is canned.
//
//   POST <api>?<signed query>  with the request as JSON body. The query's "signature" must equal
//        AppUtils.md5OfFields over the query's AdRequest2 fields salted with the server's secret.
//        The type is the request's appId ("banner", "native", "video") and the ad id its
//        appSecret, as AdRequest2.create(ctx, type, id) fills them. Answer:
//        {"code":0,"msg":"ok","data":{"adType":type,...}}, or code 1 (bad signature) / 2 (unknown
//        type) with a message.
//   GET  /vast/<id>            the inline VAST a video answer's wrapper points at
//   GET  /expand/<id>          the page a banner expands to
//   GET  /click/<kind>/<id>    a landing page
//   GET  /track/<event>/<kind>/<id>   a tracker, answered "ok"
//   GET  /img/<w>x<h>/<name>.png|.jpg a generated one-colour image
// Every GET is recorded in hits (path and query, in order); every POST body in requests.
// HttpClient.loadBitmap only takes https URLs, so the same handlers are also served over TLS with
// a self-signed certificate for 127.0.0.1, image URLs point there, and start() makes
// HttpsURLConnection trust that certificate until stop().
package com.ixvonix.stub;

import com.ixvonix.lib.AdRequest2;
import com.ixvonix.lib.AppUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class OXAdServer {
    private static final String MRAID_JS = "<script>(function(){var b=window.bridge,L={},"
            + "ep={width:320,height:480,useCustomClose:false},rp=null;"
            + "function o(s){return eval('('+s+')');}"
            + "function fire(e,a){(L[e]||[]).slice().forEach(function(f){f.apply(null,a);});}"
            + "window.mraid={getVersion:function(){return '2.0';},"
            + "addEventListener:function(e,f){(L[e]=L[e]||[]).push(f);},"
            + "removeEventListener:function(e,f){L[e]=(L[e]||[]).filter(function(g){return g!==f;});},"
            + "getState:function(){return b.getState();},"
            + "getPlacementType:function(){return b.getPlacementType();},"
            + "isViewable:function(){return b.isViewable();},"
            + "supports:function(f){return b.supportFeature(f);},"
            + "getCurrentPosition:function(){return o(b.getCurrentPosition());},"
            + "getDefaultPosition:function(){return o(b.getDefaultPosition());},"
            + "getScreenSize:function(){return o(b.getScreenSize());},"
            + "getMaxSize:function(){return o(b.getMaxSize());},"
            + "getExpandProperties:function(){return ep;},"
            + "setExpandProperties:function(p){for(var k in p)ep[k]=p[k];},"
            + "useCustomClose:function(u){ep.useCustomClose=u;b.useCustomClose(u);},"
            + "expand:function(u){b.expand(u||'',JSON.stringify(ep));},"
            + "getResizeProperties:function(){return rp;},"
            + "setResizeProperties:function(p){rp=p;},"
            + "resize:function(){b.resize(JSON.stringify(rp));},"
            + "close:function(){b.close();},open:function(u){b.open(u);},"
            + "createCalendarEvent:function(p){b.createCalendarEvent(JSON.stringify(p));},"
            + "storePicture:function(u){b.storePicture(u);},playVideo:function(u){b.playVideo(u);},"
            + "onEvent:function(e){var p=mraid.getCurrentPosition();fire(e,e=='stateChange'?[b.getState()]"
            + ":e=='viewableChange'?[b.isViewable()]:e=='sizeChange'?[p.width,p.height]:[]);},"
            + "onError:function(m,a){fire('error',[m,a]);}};})();</script>";

    /** Made once per class loader: an RSA key takes a while. */
    private static SSLContext ssl;
    private final String secret;
    private HttpServer http;
    private HttpsServer https;
    private ExecutorService executor;
    private SSLSocketFactory previousFactory;
    private String base;
    private String secureBase;
    /** Path and query of every GET, in arrival order (trackers are the /track/ ones). */
    public final List<String> hits = new CopyOnWriteArrayList<String>();
    /** JSON body of every POST, in arrival order. */
    public final List<String> requests = new CopyOnWriteArrayList<String>();

    public OXAdServer(String secret) {
        this.secret = secret;
    }

    /** Starts both listeners and returns the URL to hand to AdSdk.setApiUrl. */
    public synchronized String start() throws Exception {
        InetSocketAddress any = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0);
        executor = Executors.newCachedThreadPool();
        http = HttpServer.create(any, 0);
        https = HttpsServer.create(any, 0);
        synchronized (OXAdServer.class) {
            if (ssl == null) ssl = selfSigned();
        }
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : new HttpServer[]{http, https}) {
            s.createContext("/", this::handle);
            s.setExecutor(executor);
            s.start();
        }
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        secureBase = "https://127.0.0.1:" + https.getAddress().getPort();
        previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        return apiUrl();
    }

    public synchronized void stop() {
        if (http == null) return;
        http.stop(0);
        https.stop(0);
        executor.shutdownNow();
        HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
        http = null;
    }

    public String apiUrl() {
        return base + "/ads";
    }

    public String baseUrl() {
        return base;
    }

    public String secureBaseUrl() {
        return secureBase;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String[] p = ex.getRequestURI().getPath().split("/");
            String route = p.length > 1 ? p[1] : "";
            if ("ads".equals(route) && "POST".equals(ex.getRequestMethod())) {
                reply(ex, 200, "application/json", adAnswer(ex));
                return;
            }
            if (!"GET".equals(ex.getRequestMethod())) {
                reply(ex, 405, "text/plain", "method not allowed");
                return;
            }
            hits.add(ex.getRequestURI().toString());
            if ("track".equals(route) && p.length == 5) {
                reply(ex, 200, "text/plain", "ok");
            } else if ("vast".equals(route) && p.length == 3) {
                reply(ex, 200, "application/xml", inlineVast(p[2]));
            } else if ("expand".equals(route) && p.length == 3) {
                reply(ex, 200, "text/html", "<html><head><meta name=\"viewport\" content=\"width=device-width\"/></head>"
                        + "<body style=\"margin:0;background:#1565c0;color:#fff\">" + MRAID_JS
                        + "<h1>Expanded ad " + p[2] + "</h1><button onclick=\"mraid.close()\">Close</button></body></html>");
            } else if ("click".equals(route) && p.length == 4) {
                reply(ex, 200, "text/html", "<html><body><h1>Landing page of " + p[2] + " ad " + p[3] + "</h1></body></html>");
            } else if ("img".equals(route) && p.length == 4 && p[2].matches("\\d{1,4}x\\d{1,4}")) {
                image(ex, p[2], p[3]);
            } else {
                reply(ex, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            reply(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private String adAnswer(HttpExchange ex) throws Exception {
        requests.add(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
        Map<String, String> q = new HashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        if (!signed(q)) {
            return answer(1, "signature mismatch", null);
        }
        String type = q.get("appId");
        String id = slug(q.get("appSecret"));
        JSONObject data = new JSONObject().put("adType", type).put("creativeId", type + "-" + id);
        if ("banner".equals(type)) {
            // no '%' in here: OXBannerView passes inline content through String.format
            String content = MRAID_JS + "<a href=\"#\" onclick=\"mraid.open('" + base + "/click/banner/" + id
                    + "');return false;\"><img src=\"" + secureBase + "/img/320x50/" + id + ".png\" width=\"320\""
                    + " height=\"50\" alt=\"Banner ad " + id + "\"/></a><a href=\"#\" onclick=\"mraid.expand();"
                    + "return false;\">Expand</a><a href=\"#\" onclick=\"mraid.expand('" + base + "/expand/" + id
                    + "');return false;\">More</a><img src=\"" + base + "/track/impression/banner/" + id
                    + "\" width=\"1\" height=\"1\"/>";
            data.put("width", 320).put("height", 50).put("bannerAd", new JSONObject().put("content", content));
        } else if ("native".equals(type)) {
            JSONArray assets = new JSONArray()
                    .put(new JSONObject().put("id", 1).put("title", new JSONObject().put("text", "Native ad " + id)))
                    .put(new JSONObject().put("id", 2).put("data", new JSONObject().put("value", "Body of native ad " + id)))
                    .put(new JSONObject().put("id", 3).put("img", img(id + "-icon", 150, 150)))
                    .put(new JSONObject().put("id", 4).put("img", img(id + "-cover", 1200, 627)))
                    .put(new JSONObject().put("id", 5).put("data", new JSONObject().put("value", "Open " + id)))
                    .put(new JSONObject().put("id", 6).put("data", new JSONObject().put("value", String.valueOf(3 + id.length() % 3))))
                    .put(new JSONObject().put("id", 7).put("data", new JSONObject().put("value", "About " + id)));
            JSONObject link = new JSONObject().put("url", base + "/click/native/" + id)
                    .put("clicktrackers", new JSONArray().put(base + "/track/click/native/" + id));
            data.put("nativeAd", new JSONObject().put("native", new JSONObject().put("assets", assets)
                    .put("imptrackers", new JSONArray().put(base + "/track/impression/native/" + id)).put("link", link)));
        } else if ("video".equals(type)) {
            String wrapper = "<VAST version=\"3.0\"><Ad id=\"" + id + "\"><Wrapper><AdSystem>OX stand-in</AdSystem>"
                    + "<VASTAdTagURI>" + base + "/vast/" + id + "</VASTAdTagURI>"
                    + "<Impression>" + base + "/track/wrapper-impression/video/" + id + "</Impression>"
                    + "<Error>" + base + "/track/error/video/" + id + "</Error></Wrapper></Ad></VAST>";
            data.put("videoAd", new JSONObject().put("content", wrapper));
        } else {
            return answer(2, "unknown ad type: " + type, null);
        }
        return answer(0, "ok", data);
    }

    /** The query's fields are put into an AdRequest2 and signed the client's way. */
    private boolean signed(Map<String, String> q) {
        try {
            AdRequest2 request = new AdRequest2();
            for (Field f : AdRequest2.class.getDeclaredFields()) {
                if (f.isSynthetic()) continue;
                String v = q.get(f.getName());
                Class<?> t = f.getType();
                f.setAccessible(true);
                f.set(request, v == null ? null : t == Integer.class ? Integer.valueOf(v) : t == Long.class
                        ? Long.valueOf(v) : t == Double.class ? Double.valueOf(v) : v);
            }
            String signature = q.get("signature");
            return signature != null && signature.equals(AppUtils.md5OfFields(request, secret));
        } catch (Exception e) {
            return false;
        }
    }

    private String inlineVast(String id) {
        StringBuilder tracking = new StringBuilder();
        for (String event : new String[]{"start", "firstQuartile", "midpoint", "thirdQuartile", "complete"}) {
            tracking.append("<Tracking event=\"").append(event).append("\">").append(base).append("/track/")
                    .append(event).append("/video/").append(id).append("</Tracking>");
        }
        StringBuilder media = new StringBuilder();
        for (int[] size : new int[][]{{1280, 720}, {640, 360}}) {
            media.append("<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"").append(size[0])
                    .append("\" height=\"").append(size[1]).append("\">").append(base).append("/media/")
                    .append(id).append('-').append(size[0]).append('x').append(size[1]).append(".mp4</MediaFile>");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><VAST version=\"3.0\"><Ad id=\"" + id + "\"><InLine>"
                + "<AdSystem>OX stand-in</AdSystem><AdTitle>Video ad " + id + "</AdTitle>"
                + "<Impression>" + base + "/track/impression/video/" + id + "</Impression>"
                + "<Error>" + base + "/track/error/video/" + id + "</Error><Creatives><Creative><Linear>"
                + "<Duration>00:00:" + (10 + id.length() % 20) + "</Duration><TrackingEvents>" + tracking
                + "</TrackingEvents><VideoClicks><ClickThrough>" + base + "/click/video/" + id + "</ClickThrough>"
                + "<ClickTracking>" + base + "/track/click/video/" + id + "</ClickTracking></VideoClicks>"
                + "<MediaFiles>" + media + "</MediaFiles></Linear></Creative><Creative><CompanionAds>"
                + "<Companion width=\"300\" height=\"250\"><StaticResource creativeType=\"image/jpeg\">" + secureBase
                + "/img/300x250/" + id + "-companion.jpg</StaticResource><CompanionClickThrough>" + base
                + "/click/companion/" + id + "</CompanionClickThrough></Companion></CompanionAds></Creative>"
                + "</Creatives></InLine></Ad></VAST>";
    }

    private JSONObject img(String name, int w, int h) throws Exception {
        return new JSONObject().put("url", secureBase + "/img/" + w + "x" + h + "/" + name + ".png").put("w", w).put("h", h);
    }

    /** One colour per name, so two images tell apart. */
    private void image(HttpExchange ex, String size, String name) throws IOException {
        int w = Integer.parseInt(size.substring(0, size.indexOf('x')));
        int h = Integer.parseInt(size.substring(size.indexOf('x') + 1));
        boolean jpeg = name.endsWith(".jpg");
        BufferedImage img = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_RGB);
        int[] px = new int[img.getWidth() * img.getHeight()];
        Arrays.fill(px, (name.hashCode() & 0x7f7f7f) | 0x404040);
        img.setRGB(0, 0, img.getWidth(), img.getHeight(), px, 0, img.getWidth());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, jpeg ? "jpg" : "png", out);
        reply(ex, 200, jpeg ? "image/jpeg" : "image/png", out.toByteArray());
    }

    private static String answer(int code, String msg, JSONObject data) throws Exception {
        JSONObject json = new JSONObject().put("code", code).put("msg", msg);
        return (data == null ? json : json.put("data", data)).toString();
    }

    /** Ad ids go into paths, markup and XML, so only [A-Za-z0-9_.-] is kept. */
    private static String slug(String id) {
        return id == null ? "" : id.replaceAll("[^A-Za-z0-9_.-]", "_");
    }

    private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        reply(ex, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** A TLS context with a fresh self-signed certificate for 127.0.0.1 that also trusts it. */
    private static SSLContext selfSigned() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        gen.initialize(2048);
        KeyPair pair = gen.generateKeyPair();
        SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        byte[] alg = der(0x30, der(0x06, bytes(0x2A, 0x86, 0x48, 0x86, 0xF7, 0x0D, 1, 1, 0x0B)), der(0x05));
        byte[] name = der(0x30, der(0x31, der(0x30, der(0x06, bytes(0x55, 4, 3)), der(0x0C, "127.0.0.1".getBytes()))));
        byte[] tbs = der(0x30, der(0xA0, der(0x02, bytes(2))), der(0x02, bytes(1)), alg, name,
                der(0x30, der(0x17, utc.format(new Date(now - 86400000L)).getBytes()),
                        der(0x17, utc.format(new Date(now + 365 * 86400000L)).getBytes())),
                name, pair.getPublic().getEncoded(),
                der(0xA3, der(0x30, der(0x30, der(0x06, bytes(0x55, 0x1D, 0x11)),
                        der(0x04, der(0x30, der(0x87, bytes(127, 0, 0, 1))))))));
        Signature signer = Signature.getInstance("SHA256withRSA", "SunRsaSign");
        signer.initSign(pair.getPrivate());
        signer.update(tbs);
        byte[] sig = signer.sign();
        byte[] bits = new byte[sig.length + 1];
        System.arraycopy(sig, 0, bits, 1, sig.length);
        Certificate cert = CertificateFactory.getInstance("X.509", "SUN")
                .generateCertificate(new ByteArrayInputStream(der(0x30, tbs, alg, der(0x03, bits))));
        char[] password = "stand-in".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("server", pair.getPrivate(), password, new Certificate[]{cert});
        store.setCertificateEntry("trusted", cert);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(store, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(store);
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }

    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) body.write(part, 0, part.length);
        int n = body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (n >= 256) {
            out.write(0x82);
            out.write(n >> 8);
        } else if (n >= 128) {
            out.write(0x81);
        }
        out.write(n);
        out.write(body.toByteArray(), 0, n);
        return out.toByteArray();
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }
}
