/*
 * Video creative holding the content string from a video ad response.
 */
package com.ixvonix.lib;

public final class VideoAd implements AdCreative {
	public String content;
	
	@Override
	public final  String getType() {
		return "video";
	}
}
