/*
 * Extends the load callbacks with a notice for when a load times out.
 */
package com.ixvonix.lib;

public interface RetryCallback extends LoadCallback {

    void onTimeout();
}
