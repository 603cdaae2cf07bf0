/*
 * Native ad creative filled from the native object of an ad response. parseAssets maps numbered
 * assets to text, image and rating fields, and the tracker parsers store lists of URLs.
 * fireImpressions later requests each impression tracker once through HttpClient.getText, while
 * clickUrl and clickTrackers stay public for the caller to use.
 */
package com.ixvonix.lib;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NativeAd2 implements AdCreative {
	public String title;
	public String description;
	public String body;
	private float rating;
	public String iconUrl;
	private int iconWidth,iconHeight;
	public String imageUrl;
	private int imageWidth,imageHeight;
	public String callToAction;
	public String clickUrl;
	
	private String[] impressionTrackers;
	public String[] clickTrackers;
	
	private boolean impressionFired = false;
	
	@Override
	public final String getType() {
		return "native";
	}
	
	/**
	 * The asset id selects the field: 1 title, 2 body, 3 icon, 4 main image, 5 call to action, 6
	 * rating, 7 description. Other ids are skipped, and a repeated id overwrites the earlier
	 * value; for example {id:3, img:{url:u, w:50, h:50}} sets iconUrl to u at 50 by 50.
	 */
	public final void parseAssets(JSONArray assets) throws JSONException {
		JSONObject asset;
		JSONObject dataValue;
		final int len = assets.length();
		
		for (int i = 0; i < len; i++) {
			asset = (JSONObject) assets.get(i);
			final int id = asset.getInt("id");
			switch (id) {
				case 1:
					dataValue = (JSONObject) asset.get("title");
					title = dataValue.getString("text");
					break;
				case 2:
					dataValue = (JSONObject) asset.get("data");
					body = dataValue.getString("value");
					break;
				case 3:
					dataValue = (JSONObject) asset.get("img");
					iconUrl = dataValue.getString("url");
					iconWidth = dataValue.getInt("w");
					iconHeight = dataValue.getInt("h");
					break;
				case 4:
					dataValue = (JSONObject) asset.get("img");
					imageUrl = dataValue.getString("url");
					imageWidth = dataValue.getInt("w");
					imageHeight = dataValue.getInt("h");
					break;
				case 5:
					dataValue = (JSONObject) asset.get("data");
					callToAction = dataValue.getString("value");
					break;
				case 6:
					dataValue = (JSONObject) asset.get("data");
					// The rating arrives as a string; text that is not a number throws
					// NumberFormatException rather than JSONException.
					rating = Float.parseFloat(dataValue.getString("value"));
					break;
				case 7:
					dataValue = (JSONObject) asset.get("data");
					description = dataValue.getString("value");
					break;
			}
		}
	}
	
	/**
	 * Requests each tracker URL once with no listener. It does nothing until
	 * parseImpressionTrackers has run, and the flag is set only after all requests are queued.
	 */
	public final void fireImpressions() {
		if (impressionFired)
			return;
		if (impressionTrackers == null)
			return;
		for (String url : impressionTrackers) {
			HttpClient.getInstance().getText(url, null);
		}
		impressionFired = true;
	}
	
	/**
	 * Replaces any earlier list with a new array of the JSON length; a non-string entry that
	 * cannot be read throws JSONException.
	 */
	public final void parseClickTrackers(JSONArray array) throws JSONException {
		final int len = array.length();
		clickTrackers = new String[len];
		for (int i = 0; i < len; i++) {
			clickTrackers[i] = array.getString(i);
		}
	}
	
	public final void parseImpressionTrackers(JSONArray array) throws JSONException {
		final int len = array.length();
		impressionTrackers = new String[len];
		for (int i = 0; i < len; i++) {
			impressionTrackers[i] = array.getString(i);
		}
	}
}
