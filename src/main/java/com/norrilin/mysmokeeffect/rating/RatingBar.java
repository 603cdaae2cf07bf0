/*
 * A five-star rating view that moves in whole stars and tells its listener, as an int, only about
 * changes the user makes.
 */
package com.norrilin.mysmokeeffect.rating;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Five-star rating view. A touch sets the rating in whole stars and tells the listener.
 */
public class RatingBar extends android.widget.RatingBar {

    public interface OnRatingChangeListener {
        void onRatingChange(int rating);
    }

    public RatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNumStars(5);
        // A step of 1 keeps every rating whole, so the int cast below loses nothing: 4.0 becomes
        // 4.
        setStepSize(1);
    }

    public void setOnRatingChangeListener(final OnRatingChangeListener listener) {
        setOnRatingBarChangeListener(new OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(android.widget.RatingBar ratingBar, float rating, boolean fromUser) {
                // Changes made from code arrive with fromUser false and are not passed on.
                if (fromUser) {
                    listener.onRatingChange((int) rating);
                }
            }
        });
    }
}
