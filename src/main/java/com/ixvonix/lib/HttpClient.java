/*
 * Runs the SDK's HTTP calls on a shared pool of worker threads and reports each result to a
 * ResponseListener from the worker thread. postAdRequest signs an AdRequest2, appends its query
 * string, POSTs its reflective JSON, and turns the response envelope of code, msg and data into a
 * BannerAd, NativeAd2 or VideoAd. getText and loadBitmap issue GETs for text and https images,
 * while readUrl is a blocking GET on the caller's thread. The pooled requests send userAgent as
 * their User-Agent header; UserAgentTask fills it from WebSettings.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide client with a lazily created pool of 10 threads. userAgent stays null until it is
 * set by AdSdk.init.
 */
public class HttpClient {
	
	private static HttpClient instance;
	public Context context;
	public static final String TAG = "com.ixvonix.lib.cp";
	public String userAgent;
	private ScheduledExecutorService executor;
	
	public static HttpClient getInstance() {
		if (instance == null) {
			instance = new HttpClient();
		}
		return instance;
	}
	
	/**
	 * Blocking GET on the caller's thread with 5-second connect and read timeouts. Any status
	 * other than 200 is thrown as an IOException that carries the code. The stream and connection
	 * are released in finally even then, and the result is null only if the connection yields no
	 * stream.
	 */
	public static String readUrl(URL url) throws IOException {
		InputStream inputStream = null;
		HttpURLConnection connection = null;
		String ret = null;
		try {
			connection = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout(5000);
			connection.setConnectTimeout(5000);
			connection.setRequestMethod("GET");
			connection.setDoInput(true);
			connection.connect();
			int response = connection.getResponseCode();
			if (response != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP error code: " + response);
			}
			inputStream = connection.getInputStream();
			if (inputStream != null) {
				ret = readStream(inputStream);
			}
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		return ret;
	}
	
	/**
	 * Reads the whole stream into memory in 1024-char chunks using the default charset, and leaves
	 * closing the stream to the caller.
	 */
	private static String readStream(InputStream is) throws IOException {
		StringBuilder sb = new StringBuilder();
		InputStreamReader inputStreamReader = new InputStreamReader(is);
		BufferedReader reader = new BufferedReader(inputStreamReader);
		char[] rawBuffer = new char[1024];
		int readSize;
		while ((readSize = reader.read(rawBuffer)) != -1) {
			sb.append(rawBuffer, 0, readSize);
		}
		return sb.toString();
	}
	
	/**
	 * Built on first use with 10 core threads and shared by every request; tasks are submitted to
	 * run at once, never with a delay.
	 */
	private ScheduledExecutorService getExecutor() {
		if (executor == null) {
			executor = Executors.newScheduledThreadPool(10);
		}
		return executor;
	}
	
	/**
	 * sign runs on the caller's thread before the task is queued, so a failure there reaches the
	 * caller. Everything else, including every listener callback, runs on a pool thread.
	 */
	public final void postAdRequest(final String url, final AdRequest2 request, final ResponseListener<AdCreative> listener) {
		request.sign();
		getExecutor().submit(new Runnable() {
			@Override
			public final void run() {
				HttpURLConnection conn = null;
				try {
					if(TextUtils.isEmpty(url)) {
						throw new IllegalArgumentException("url is null");
					}
					// The query string is appended with a question mark only when it is non-empty,
					// so url must not already hold a query; for example a base of /ad with query
					// a=1 becomes /ad?a=1.
					StringBuilder urlSb = new StringBuilder(url);
					if (request != null) {
						String queryStr = request.toQueryString();
						if(!TextUtils.isEmpty(queryStr)) {
							urlSb.append("?");
							urlSb.append(queryStr);
						}
					}
					String urlStr = urlSb.toString();
					conn = (HttpURLConnection) new URL(urlStr).openConnection();
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					conn.setDoInput(true);
					conn.setDoOutput(true);
					conn.setUseCaches(false);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "application/json");
					conn.setRequestProperty("User-Agent", userAgent);
					// The body is JsonSerializer's JSON of the request, written as UTF-8 and
					// closed before getResponseCode sends the request and reads the status.
					DataOutputStream out = new DataOutputStream(conn.getOutputStream());
					String json = JsonSerializer.toJson(request);
					Log.i("OX.adRequest", json);
					out.write(json.getBytes("UTF-8"));
					out.flush();
					out.close();
					
					int httpStatusCode = conn.getResponseCode();
					String httpResponseMessage = conn.getResponseMessage();
					// Errors map as follows: a non-200 status passes the HTTP code and message; a
					// body code other than 0 passes the server's code and msg; malformed JSON or a
					// missing key gives ERROR_PARSE; a failed body read gives ERROR_NETWORK.
					if(httpStatusCode == HttpURLConnection.HTTP_OK) {
						try {
							JSONObject responseJson;
							String response = readStream(conn.getInputStream());
							//check json
							try {
								responseJson = new JSONObject(response);
								int code = responseJson.getInt("code");
								String msg = responseJson.getString("msg");
								if(code == 0) {
									JSONObject data = responseJson.getJSONObject("data");
									if(data == null) {
										listener.onError(ErrorCode.ERROR_PARSE, "response is null");
										return;
									}
									// creativeId is optional and only logged.
									if(data.has("creativeId")) {
										Log.i("OX.adCreativeId", data.getString("creativeId"));
									}
									
									final String adType = data.getString("adType");
									if(adType.equals("banner")) {
										// Width and height default to 0 when the response omits
										// them; bannerAd and its content are required, and a
										// missing one throws JSONException, which is reported as
										// ERROR_PARSE.
										int w=0,h=0;
										if(data.has("width"))
											w = data.getInt("width");
										if(data.has("height"))
											h = data.getInt("height");
										
										final JSONObject ad = (JSONObject)data.get("bannerAd");
										BannerAd bannerAd = new BannerAd();
										bannerAd.width = w;
										bannerAd.height = h;
										bannerAd.content = ad.getString("content");
										listener.onSuccess(bannerAd);
									} else if(adType.equals("native")) {
										// nativeAd.native is required, while assets, imptrackers
										// and link are optional; link must hold url, and
										// clicktrackers inside it is optional. JSONException
										// thrown by the NativeAd2 parsers also ends as
										// ERROR_PARSE.
										JSONObject nativeAd = (JSONObject)data.get("nativeAd");
										JSONObject nativeBody = (JSONObject)nativeAd.get("native");
										JSONObject linkObj;
										NativeAd2 nd = new NativeAd2();
										if(nativeBody.has("assets")) {
											nd.parseAssets(nativeBody.getJSONArray("assets"));
										}
										
										if(nativeBody.has("imptrackers")) { // flag to get the impression-tracking urls
											nd.parseImpressionTrackers(nativeBody.getJSONArray("imptrackers"));
										}
										if(nativeBody.has("link")) {
											linkObj  = (JSONObject)nativeBody.get("link");
											nd.clickUrl = linkObj.getString("url");
											if(linkObj.has("clicktrackers")) {
												nd.parseClickTrackers(linkObj.getJSONArray("clicktrackers"));
											}
										}
										listener.onSuccess(nd);
									} else if(adType.equals("video")) {
										JSONObject videoObj = (JSONObject)data.get("videoAd");
										VideoAd videoAd = new VideoAd();
										videoAd.content = videoObj.getString("content");
										listener.onSuccess(videoAd);
									} else {
										listener.onError(ErrorCode.ERROR_PARSE, "unknown ad type: " + adType);
									}
								} else {
									listener.onError(code, msg);
								}
							} catch (JSONException e) {
								listener.onError(ErrorCode.ERROR_PARSE, "content parse error");
							}
						} catch (IOException e) {
							listener.onError(ErrorCode.ERROR_NETWORK, "network error");
						}
					} else {
						listener.onError(httpStatusCode, httpResponseMessage);
					}
				} catch (IOException e) {
					if(listener != null) {
						listener.onError(ErrorCode.ERROR_NETWORK, "network error");
					}
				} finally {
					if(conn != null) {
						conn.disconnect();
					}
				}
			}
		});
	}
	
	/**
	 * With a null listener, as for impression trackers, this only sends the request. With a
	 * listener, a 200 with a non-empty body yields the text, an empty body or any other status
	 * yields ERROR_NO_DATA, and an I/O failure yields ERROR_NETWORK.
	 */
	public final void getText(final String url, final ResponseListener<String> listener) {
		getExecutor().submit(new Runnable() {
			@Override
			public final void run() {
				if(TextUtils.isEmpty(url)) {
					throw new IllegalArgumentException("url is null");
				}
				StringBuilder sb = new StringBuilder(url);
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(sb.toString()).openConnection();
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					conn.setDoInput(true);
					conn.setRequestMethod("GET");
					conn.addRequestProperty("User-Agent", userAgent);
					conn.connect();
					int resCode = conn.getResponseCode();
					if(listener != null) {
						if(resCode == HttpURLConnection.HTTP_OK) {
							InputStream is = conn.getInputStream();
							String str = null;
							if(is != null && !TextUtils.isEmpty(str = readStream(is))) {
								listener.onSuccess(str);
							} else {
								listener.onError(ErrorCode.ERROR_NO_DATA, "response data null");
							}
						} else {
							listener.onError(ErrorCode.ERROR_NO_DATA, "server response error");
						}
					}
				} catch (IOException e) {
					if(listener != null) {
						listener.onError(ErrorCode.ERROR_NETWORK, "network error" );
					}
				} finally {
					if(conn != null) {
						conn.disconnect();
					}
				}
			}
		});
	}
	
	/**
	 * Only https URLs are loaded; any other URL, a non-200 status or an undecodable image is
	 * reported through onError.
	 */
	public final void loadBitmap(final String url, final ResponseListener<Bitmap> listener) {
		
		getExecutor().submit(new Runnable() {
			@Override
			public final void run() {
				HttpsURLConnection conn = null;
				try {
					// openConnection on an http URL returns a plain HttpURLConnection, so this
					// cast throws ClassCastException, which is caught below as ERROR_OTHER.
					conn =  (HttpsURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					conn.setDoInput(true);
					conn.setRequestMethod("GET");
					conn.addRequestProperty("User-Agent", userAgent);
					conn.connect();
					if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream is = conn.getInputStream();
						// decodeStream returns null for data it cannot decode, and that null is
						// what leads to ERROR_PARSE.
						Bitmap bitmap = BitmapFactory.decodeStream(is);
						if(bitmap != null) {
							listener.onSuccess(bitmap);
						} else {
							listener.onError(ErrorCode.ERROR_PARSE, "image decode error");
						}
					} else {
						listener.onError(ErrorCode.ERROR_NO_DATA, "server response error");
					}
				} catch (IOException e) {
					listener.onError(ErrorCode.ERROR_NETWORK, "network error");
				} catch (ClassCastException e) {
					listener.onError(ErrorCode.ERROR_OTHER, "not an https url");
				} finally {
					if(conn != null) {
						conn.disconnect();
					}
				}
			}
		});
	}
	
	/**
	 * Reads the system default WebView user agent into the client; on failure it only logs, and
	 * userAgent keeps whatever value it held before.
	 */
	public static final class UserAgentTask implements Runnable {
		
		final Context context;
		final HttpClient client;
		
		public UserAgentTask(HttpClient httpclient, Context context) {
			client = httpclient;
			this.context = context;
		}
		
		@Override
		public final void run() {
			try {
				client.userAgent = WebSettings.getDefaultUserAgent(context);
				return;
			} catch (Exception e) {
				Log.e(HttpClient.TAG, "init user agent exception: " + e.toString());
			}
		}
	}
}
