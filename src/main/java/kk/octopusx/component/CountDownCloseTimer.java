/*
 * Drives a CountDownCloseView. About every 100 ms it writes the remaining fraction and whole
 * seconds into the view's fields and posts a redraw to the main thread. On completion it marks the
 * view finished and notifies its listener if one is set.
 */
package kk.octopusx.component;

import android.os.CountDownTimer;

public final class CountDownCloseTimer extends CountDownTimer {
        final CountDownCloseView view;

        public CountDownCloseTimer(CountDownCloseView countDownCloseView, long totalTime) {
            super(totalTime, 100);
            view = countDownCloseView;
        }

        public final void onFinish() {
            view.markFinished();
            if(view.countDownListener != null) {
                view.countDownListener.onCountDownFinished();
            }
        }

        public final void onTick(long millisLeft) {
            // The view's totalTime is in seconds, so it is scaled to milliseconds; for example,
            // totalTime 5 with 2300 ms left gives 0.46.
            float progress = (float) millisLeft / (view.totalTime * 1000);
            view.progress = progress;
            // This truncates and then adds one, so 2300 ms shows 3, and exactly 2000 ms also shows
            // 3.
            view.secondsLeft = (int) (millisLeft / 1000.0f) + 1;
            view.getMainHandler().post(new Runnable() {
                public final void run() {
                    view.invalidate();
                }
            });
        }
    }
