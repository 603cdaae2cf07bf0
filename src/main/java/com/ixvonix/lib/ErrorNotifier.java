/*
 * Runs on the main thread to pass a failed video request's message to the callback's listener;
 * nothing happens when that listener is null.
 */
package com.ixvonix.lib;

final class ErrorNotifier implements Runnable {
    final VideoRequestCallback callback;
    final String message;

    ErrorNotifier(VideoRequestCallback callback, String message) {
        this.callback = callback;
        this.message = message;
    }

    public void run() {
        if (this.callback.listener != null) {
            this.callback.listener.onError(this.message);
        }
    }
}
