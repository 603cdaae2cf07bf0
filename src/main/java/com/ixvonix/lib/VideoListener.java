/*
 * Events reported for a video ad: ready, failure with a text reason, skip and completion.
 */
package com.ixvonix.lib;

public interface VideoListener {
    void onReady();
    void onError(String reason);

    void onSkip();
    void onComplete();
}
