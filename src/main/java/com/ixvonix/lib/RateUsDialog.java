package com.ixvonix.lib;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.norrilin.effect.name.avatar.R;
import com.norrilin.mysmokeeffect.rating.RatingBar;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Rating dialog. A listener must be set before any button or rating event, because the callbacks
 * dereference it without a null check.
 */
public class RateUsDialog extends Dialog {

    public interface RateListener {
        void onRate();
        void onLater();
    }

    private RateListener listener;
    private RatingBar ratingBar;
    private FrameLayout okButton;
    private FrameLayout laterButton;
    /**
     * Created in onCreate; events before that would hit a null timer.
     */
    Timer timer = null;
    private TimerTask pending;

    public RateUsDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public void setListener(RateListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rate_us_layout);
        ratingBar = findViewById(R.id.ratingbar);
        okButton = findViewById(R.id.ok);
        laterButton = findViewById(R.id.later);
        timer = new Timer();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onRate();
            }
        });

        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onLater();
            }
        });

        // a rating of 3 or more counts as "rate", anything lower as "later"
        ratingBar.setOnRatingChangeListener(new RatingBar.OnRatingChangeListener() {
            @Override
            public void onRatingChange(final int rating) {
                // The choice is delayed 200 ms, presumably so the selected stars show. The
                // callback runs on the Timer thread, not the UI thread, and a rating change
                // replaces the callback still pending.
                if (pending != null) {
                    pending.cancel();
                }
                timer.schedule(pending = new TimerTask() {
                    @Override
                    public void run() {
                        // A rating of 3 or more counts as rate; 1 and 2 count as later.
                        if(rating >= 3) {
                            listener.onRate();
                        }
                        else {
                            listener.onLater();
                        }
                    }
                }, 200);
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissed: the timer's thread ends with the dialog.
        timer.cancel();
    }
}
