/*
 * Common type of parsed ad creatives; getType names the kind, such as banner, native or video.
 */
package com.ixvonix.lib;

public interface AdCreative {
	String getType();
}
