/*
 * Codes HttpClient passes to onError; ERROR_PARSE has no initializer, so it holds 0.
 */
package com.ixvonix.lib;

public final class ErrorCode {
	public static int ERROR_NO_DATA = 1;
	public static int ERROR_NETWORK = 2;
	public static int ERROR_PARSE;
	public static int ERROR_OTHER = 3;
}
