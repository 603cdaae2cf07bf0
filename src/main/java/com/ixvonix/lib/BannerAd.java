/*
 * Banner creative built from an ad response. New instances start inline, loading and visible, and
 * HttpClient fills in the content and size.
 */
package com.ixvonix.lib;

public final class BannerAd implements AdCreative, AdOptions {
	public String content;
	public int width;
	public int height;
	public DisplayMode displayMode;
	public LoadState loadState;
	public boolean visible;
	
	public BannerAd() {
		this.displayMode = DisplayMode.inline;
		this.loadState = LoadState.Loading;
		this.visible = true;
	}
	
	@Override
	public final String getType() {
		return "banner";
	}
}
