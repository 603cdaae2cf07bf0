/*
 * Holds one VAST video ad and drives its loading. start reads XML from an app asset or from a
 * VideoAd's content, and parseXml parses it with DOM and collects tracker URLs. It follows a
 * VASTAdTagURI redirect by fetching and parsing the next document; otherwise it reads title,
 * duration, click-through, playable media files and an optional companion. On success it launches
 * VastVideoActivity and posts onReady. Each failure posts onError with a short reason to the main
 * thread, and most failure paths also fire the error trackers. Tracker lists are only appended to,
 * so URLs from every wrapper in a redirect chain pile up with those of the final ad.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import kk.octopusx.vast.VastVideoActivity;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class VastAd {
    /**
     * Created on first use by postToMain and then reused for every listener call.
     */
    private Handler mainHandler = null;

    /**
     * Impression, tracking, click and error URL lists; parseTrackers appends to them for every
     * parsed document, including each redirect hop.
     */
    private List<String> impressionUrls = new ArrayList<String>();
    public List<String> startTrackers = new ArrayList<String>();
    public List<String> firstQuartileTrackers = new ArrayList<String>();
    public List<String> midpointTrackers = new ArrayList<String>();
    public List<String> thirdQuartileTrackers = new ArrayList<String>();
    public List<String> completeTrackers = new ArrayList<String>();
    private List<String> pauseTrackers = new ArrayList<String>();
    private List<String> muteTrackers = new ArrayList<String>();
    private List<String> unmuteTrackers = new ArrayList<String>();
    private List<String> fullscreenTrackers = new ArrayList<String>();
    private List<String> clickTrackers = new ArrayList<String>();
    private List<String> errorTrackers = new ArrayList<String>();
    /**
     * Only files whose type is one of the four accepted video MIME types are added here; see
     * parseMediaFiles.
     */
    private List<MediaFile> mediaFiles = new ArrayList<MediaFile>();

    /**
     * Set after the first fireImpressions call, so later calls send nothing.
     */
    private boolean impressionFired = false;

    private Context context;

    /**
     * Must be set before start. from_assets reads assetName, from_obj reads sourceObject, and any
     * other non-null value makes start do nothing.
     */
    String sourceType;
    String assetName;
    public String clickThrough;
    public String duration;
    private String adTitle;
    public boolean firstQuartileFired = false;
    public boolean midpointFired = false;
    public boolean thirdQuartileFired = false;
    /** VastVideoActivity reports onComplete here when the video plays to its end. */
    public VideoListener listener;

    VideoAd sourceObject;
    public CompanionAd companionAd;

    /**
     * One MediaFile element. bitrate, scalable and maintainAspectRatio stay 0 or false when their
     * attributes are absent, and url is the element's trimmed text.
     */
    public final class MediaFile {
        String delivery;
        public int width;
        public int height;
        String mimeType;
        int bitrate;
        boolean scalable;
        boolean maintainAspectRatio;
        public String url;
    }

    /**
     * Return the best-matched media file with given size
     */
    public final MediaFile getBestMediaFile(int width, int height) {
        if (this.mediaFiles.isEmpty()) {
            return null;
        }
        MediaFile bestFile = null;
        Iterator<MediaFile> it;
        // A landscape request (width greater than height) picks the file whose height is closest;
        // any other request picks the closest width. The strict comparison keeps the earlier file
        // on ties. For example, for 720 by 1280 with file widths 640 and 1280, the gaps are 80 and
        // 560, so the 640 file wins.
        if (width > height) {
            for (it = this.mediaFiles.iterator(); it.hasNext(); ) {
                MediaFile file = it.next();
                if (bestFile == null
                        || Math.abs(bestFile.height - height) > Math.abs(file.height - height)) {
                    bestFile = file;
                }
            }
        } else {
            for (it = this.mediaFiles.iterator(); it.hasNext(); ) {
                MediaFile file = it.next();
                if (bestFile == null
                        || Math.abs(bestFile.width - width) > Math.abs(file.width - width)) {
                    bestFile = file;
                }
            }
        }
        return bestFile;
    }

    /**
     * Filled from the first Companion element, the first StaticResource element and the first
     * CompanionClickThrough element anywhere in the document.
     */
    public final class CompanionAd {
        public String clickThrough;
        public String resourceUrl;
        public String creativeType;
        int width;
        int height;

        public final int getWidth() {
            // Reads the enclosing VastAd's companionAd rather than this object, and returns 0 when
            // none is set.
            if (companionAd != null) {
                return companionAd.width;
            }
            return 0;
        }

        public final int getHeight() {
            if (companionAd != null) {
                return companionAd.height;
            }
            return 0;
        }
    }

    /**
     * The only place context is set; parseXml uses it to launch the video activity.
     */
    public static VastAd create(Context context) {
        VastAd vastAd = new VastAd();
        vastAd.context = context;
        return vastAd;
    }

    /**
     * fire all impression urls defined in ad creative, should only be called once
     */
    public final void fireImpressions() {
        // Requests go out with no response listener, so failures are not reported; the flag is set
        // only after every URL has been requested.
        if (impressionFired) {
            return;
        }
        for (String url : impressionUrls) {
            HttpClient.getInstance().getText(url, null);
        }
        impressionFired = true;
    }

    public final void fireClickTrackers() {
        // Unlike impressions, click trackers are sent again on each call.
        for (String url : clickTrackers) {
            HttpClient.getInstance().getText(url, null);
        }
    }

    /**
     * Attempt to parse vast ad by given xmlString
     */
    final void parseXml(String xmlString) {
        // Runs on the caller's thread, while every listener call is posted to the main looper.
        // TextUtils.isEmpty treats null and an empty string alike.
        if (TextUtils.isEmpty(xmlString)) {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    listener.onError("input string is null");
                }
            });
            fireErrorTrackers();
            return;
        }
        StringReader reader = new StringReader(xmlString);
        InputSource inputSource = new InputSource(reader);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // refuse DOCTYPE declarations where the parser supports it
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // not supported by this parser, keep its defaults
        }
        DocumentBuilder builder;
        try {
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    listener.onError("parse configuration error");
                }
            });
            fireErrorTrackers();
            return;
        }
        Document document;
        try {
            // Malformed XML and read failures are both reported as sax error.
            document = builder.parse(inputSource);
        } catch (SAXException e) {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    listener.onError("sax error");
                }
            });
            fireErrorTrackers();
            return;
        } catch (IOException e) {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    listener.onError("sax error");
                }
            });
            fireErrorTrackers();
            return;
        }
        if (document == null) {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    listener.onError("document error");
                }
            });
            fireErrorTrackers();
            return;
        }

        // Trackers are collected before the redirect check, so a wrapper's impression, tracking,
        // click and error URLs are kept and later fired together with those of the ad it points
        // to.
        parseTrackers(document);

        NodeList redirectNodeList = document.getElementsByTagName("VASTAdTagURI");
        if (redirectNodeList.getLength() != 0) {
            // Only the first VASTAdTagURI is followed, and this document's own ad info, media
            // files and companion are not read.
            final String redirectUrl = getNodeText(redirectNodeList.item(0));

            // request another ad
            HttpClient.getInstance().getText(redirectUrl, new ResponseListener() {
                @Override
                public void onError(int errorCode, String message) {
                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError("redirect error");
                        }
                    });
                    fireErrorTrackers();
                }

                @Override
                public void onSuccess(Object result) {
                    // The fetched text re-enters parseXml on whichever thread HttpClient calls
                    // back on; postToMain still keeps the listener on the main thread.
                    String xmlString = (String) result;
                    // continue parse redirected vast
                    parseXml(xmlString);
                }
            });
            return;
        }
        try {
            // Any exception here ends up in the catch below as parse ad error. Examples are a
            // NumberFormatException from a missing width attribute, or a null pointer from a
            // missing AdTitle or Duration element.
            parseAdInfo(document);
            if (this.mediaFiles.isEmpty()) {
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError("no available media file");
                    }
                });
                fireErrorTrackers();
                return;
            }
            Intent intent = new Intent(context, VastVideoActivity.class);
            // Needed because context may not be an Activity, and starting an activity from any
            // other context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The activity is started before onReady is posted, so onReady arrives after playback
            // has been requested.
            context.startActivity(intent);
            postToMain(new Runnable() {
                @Override
                public void run() {
                    listener.onReady();
                }
            });
        }
        catch (Exception e){
            postToMain(new Runnable() {
                @Override
                public void run() {
                    listener.onError("parse ad error");
                }
            });
        }
    }

    final void postToMain(Runnable runnable) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(runnable);
    }

    /**
     * Returns the trimmed text of the first child that is not blank, such as a CDATA section after
     * a whitespace-only text node. When all children are blank it returns the empty trimmed value
     * of the last child, and with no children it returns null. Every child is cast to
     * CharacterData, so the node may hold only text or CDATA.
     */
    private static String getNodeText(Node node) {
        NodeList childNodes = node.getChildNodes();
        String data = null;
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node n = childNodes.item(i);
            data = ((CharacterData) n).getData().trim();
            if (data.length() != 0) {
                break;
            }
        }
        return data;
    }

    /**
     * Returns an empty string, never null, when the node or the attribute is missing, which makes
     * Integer.parseInt fail for a required number.
     */
    private static String getAttributeValue(Node node, String name) {
        String str = "";
        if (node != null) {
            Node item = node.getAttributes().getNamedItem(name);
            if (item != null) {
                str = item.getNodeValue();
            }
        }
        return str;
    }

    private void parseAdInfo(Document document ) {
        this.adTitle = getNodeText(document.getElementsByTagName("AdTitle").item(0));
        this.duration = getNodeText(document.getElementsByTagName("Duration").item(0));

        NodeList clickThroughElement = document.getElementsByTagName("ClickThrough");
        // ClickThrough is optional; when it is absent, clickThrough keeps its previous value.
        if (clickThroughElement != null) {
            if (clickThroughElement.getLength() > 0) {
                this.clickThrough = getNodeText(clickThroughElement.item(0));
            }
        }

        this.parseMediaFiles(document.getElementsByTagName("MediaFile"));
        NodeList companion = document.getElementsByTagName("CompanionAds");
        // The companion is parsed only when a CompanionAds element exists; otherwise companionAd
        // stays null and hasCompanionAd reports false.
        if (companion.getLength() > 0) {
            this.companionAd = parseCompanion(document);
        }
    }

    private CompanionAd parseCompanion(Document doc) {
        CompanionAd companionAd = new CompanionAd();
        // get companion
        Node companionNode = doc.getElementsByTagName("Companion").item(0);
        companionAd.width = Integer.parseInt(getAttributeValue(companionNode, "width"));
        companionAd.height = Integer.parseInt(getAttributeValue(companionNode, "height"));
        // The search covers the whole document, so the first StaticResource wins even if it
        // belongs to another Companion.
        Node resource = doc.getElementsByTagName("StaticResource").item(0);
        companionAd.creativeType = getAttributeValue(resource, "creativeType");
        companionAd.resourceUrl = getNodeText(resource);
        companionAd.clickThrough = getNodeText(doc.getElementsByTagName("CompanionClickThrough").item(0));
        return companionAd;
    }

    private void parseTrackers(Document document) {
        this.addImpressionUrls(document.getElementsByTagName("Impression"));
        this.parseTrackingEvents(document.getElementsByTagName("Tracking"));
        this.addClickTrackers(document.getElementsByTagName("ClickTracking"));
        this.addErrorTrackers(document.getElementsByTagName("Error"));
    }

    private void addImpressionUrls(NodeList impressionList) {
        int length = impressionList.getLength();
        for (int i = 0; i < length; i++) {
            Node node = impressionList.item(i);
            this.impressionUrls.add(getNodeText(node));
        }
    }

    private void addClickTrackers(NodeList clickTrackerList) {
        if (clickTrackerList == null) {
            return;
        }
        int length = clickTrackerList.getLength();
        for (int i = 0; i < length; i++) {
            Node node = clickTrackerList.item(i);
            this.clickTrackers.add(getNodeText(node));
        }
    }

    private void parseTrackingEvents(NodeList eventList) {
        int length = eventList.getLength();
        for (int i = 0; i < length; i++) {
            Node node = eventList.item(i);
            // Elements without an event attribute give an empty string and are skipped, like
            // unlisted events such as close.
            String evtTypeStr = getAttributeValue(node, "event");
            List urlList = null;
            if (evtTypeStr.equals("start")) {
                urlList = this.startTrackers;
            } else if (evtTypeStr.equals("firstQuartile")) {
                urlList = this.firstQuartileTrackers;
            } else if (evtTypeStr.equals("midpoint")) {
                urlList = this.midpointTrackers;
            } else if (evtTypeStr.equals("thirdQuartile")) {
                urlList = this.thirdQuartileTrackers;
            } else if (evtTypeStr.equals("complete")) {
                urlList = this.completeTrackers;
            } else if (evtTypeStr.equals("pause")) {
                urlList = this.pauseTrackers;
            } else if (evtTypeStr.equals("mute")) {
                urlList = this.muteTrackers;
            } else if (evtTypeStr.equals("unmute")) {
                urlList = this.unmuteTrackers;
            } else if (evtTypeStr.equals("fullscreen")) {
                urlList = this.fullscreenTrackers;
            }
            if (urlList != null) {
                String trackUrl = getNodeText(node);
                urlList.add(trackUrl);
            }
        }
    }

    private void addErrorTrackers(NodeList errList) {
        if (errList == null) {
            return;
        }
        int length = errList.getLength();
        for (int i = 0; i < length; i++) {
            Node node = errList.item(i);
            this.errorTrackers.add(getNodeText(node));
        }
    }

    private void parseMediaFiles(NodeList mediaList) {
        int length = mediaList.getLength();
        for (int i = 0; i < length; i++) {
            MediaFile mediaFile = parseMediaFile(mediaList.item(i));
            // Files of any other MIME type, or with no type attribute, are dropped. This can leave
            // mediaFiles empty and make parseXml report no available media file.
            if (mediaFile.mimeType.equals("video/x-flv")
                    || mediaFile.mimeType.equals("video/mp4")
                    || mediaFile.mimeType.equals("application/x-mpegURL")
                    || mediaFile.mimeType.equals("video/3gpp")) {
                this.mediaFiles.add(mediaFile);
            }
        }
    }

    private MediaFile parseMediaFile(Node mediaNode) {
        MediaFile mediaFile = new MediaFile();
        mediaFile.delivery = getAttributeValue(mediaNode, "delivery");
        // width and height are parsed without a check, so a MediaFile lacking either throws and
        // fails the whole parse.
        mediaFile.width = Integer.parseInt(getAttributeValue(mediaNode, "width"));
        mediaFile.height = Integer.parseInt(getAttributeValue(mediaNode, "height"));
        mediaFile.mimeType = getAttributeValue(mediaNode, "type");
        String bitrate = getAttributeValue(mediaNode, "bitrate");
        if (!TextUtils.isEmpty(bitrate)) {
            mediaFile.bitrate = Integer.parseInt(bitrate);
        }
        String scalable = getAttributeValue(mediaNode, "scalable");
        if (!TextUtils.isEmpty(scalable)) {
            mediaFile.scalable = Boolean.parseBoolean(scalable);
        }
        String maintainAspectRatio = getAttributeValue(mediaNode, "maintainAspectRatio");
        if (!TextUtils.isEmpty(maintainAspectRatio)) {
            mediaFile.maintainAspectRatio = Boolean.parseBoolean(maintainAspectRatio);
        }
        mediaFile.url = getNodeText(mediaNode);
        return mediaFile;
    }

    public final void fireErrorTrackers() {
        // Like the other trackers, these requests are sent without a response listener. Each call
        // sends every error URL collected so far, across all redirect hops.
        for (String url : errorTrackers) {
            HttpClient.getInstance().getText(url, null);
        }
    }

    public final void start(Context context) {
        // The listener is required up front because every later outcome, including those from
        // network callbacks, is delivered through it.
        if (this.listener == null) {
            throw new IllegalArgumentException("vast ad listener not defined");
        }
        if (this.sourceType.equals("from_assets")) {
            try {
                String xmlString = AppUtils.readAsset(context, this.assetName);
                parseXml(xmlString);
            } catch (IOException e) {
                // Error trackers are not fired here: nothing has been parsed yet, so the list is
                // still empty.
                this.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError("asset file damaged");
                    }
                });
            }
        } else if (this.sourceType.equals("from_obj")) {
            // sourceObject must be set for this branch; its content goes through the same parse as
            // asset text.
            parseXml(this.sourceObject.content);
        }
    }

    /**
     * Return whether there has companion ad defined in this vast ad or not
     */
    public final boolean hasCompanionAd() {
        // True only after a CompanionAds element was found and its companion was parsed without an
        // exception.
        return companionAd != null;
    }
}
