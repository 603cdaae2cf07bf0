/*
 * Callback pair for async results: onSuccess with a value, or onError with a code and message.
 */
package com.ixvonix.lib;

public interface ResponseListener<T> {
	void onSuccess(T object);
	void onError(int code, String msg);
}
