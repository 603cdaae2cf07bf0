package com.ixvonix.lib;

import android.content.Context;
import android.util.Log;
import android.webkit.WebSettings;

/**
 * Task that fills the client's userAgent from the WebView default; failures are logged and leave
 * it unchanged.
 */
public final class HttpClient$1 implements Runnable {

	final Context context;
	final HttpClient client;

	public HttpClient$1(HttpClient httpclient, Context context) {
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
