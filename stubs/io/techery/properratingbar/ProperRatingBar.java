/*
 * Stand-in for the ProperRatingBar library, which no registry here serves: a row of five stars
 * as text, the first `rating` of them filled.
 */
package io.techery.properratingbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class ProperRatingBar extends TextView {
    private static final int TICKS = 5;

    public ProperRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setRating(0);
    }

    public void setRating(int rating) {
        StringBuilder stars = new StringBuilder();
        for (int i = 0; i < TICKS; i++) {
            stars.append(i < rating ? '\u2605' : '\u2606');
        }
        setText(stars);
    }
}
