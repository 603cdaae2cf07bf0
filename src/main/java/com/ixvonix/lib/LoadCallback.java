/*
 * Callback for a load's lifecycle: start, failure with code and message, finish.
 */
package com.ixvonix.lib;

public interface LoadCallback {
    void onStart();

    void onError(int code, String message);

    void onFinish();
}
