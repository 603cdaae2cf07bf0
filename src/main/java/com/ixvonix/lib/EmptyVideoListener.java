/*
 * Listener that drops all four video events; VideoRequestCallback uses it when no listener was
 * supplied, so VastAd.start, which rejects a null listener, can still run.
 */
package com.ixvonix.lib;

final class EmptyVideoListener implements VideoListener {
    final VideoRequestCallback callback;
    EmptyVideoListener(VideoRequestCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onError(String reason) {
    }

    @Override
    public void onSkip() {
    }

    @Override
    public void onComplete() {
    }
}
