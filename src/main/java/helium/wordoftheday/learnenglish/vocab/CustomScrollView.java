/*
 * A ScrollView whose height is capped at half the device screen height. The constructors compute
 * the cap once, and onMeasure forces an AT_MOST height spec with it, so the view shrinks to its
 * content but never grows past the cap.
 */
package helium.wordoftheday.learnenglish.vocab;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A scroll view whose height is limited to half of the screen height.
*/
public class CustomScrollView extends ScrollView {

    private int halfScreenHeight;

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor the cap stays 0.
        if(isInEditMode())
            return;
        computeHalfHeight(context,attrs);
    }

    private void computeHalfHeight(Context context, AttributeSet attrs) {
        // With null attrs the cap stays 0, giving a zero-height view; e.g. a 1920 px screen gives
        // a 960 px cap.
        if (attrs != null) {
            halfScreenHeight = (int) (getScreenHeight() * 0.5);
        }
    }

    public static int getScreenHeight() {
        // Reads the full display height from system resources, not the window or parent size.
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Replaces whatever height spec the parent sent, so even an exact layout height is ignored
        // in favour of the cap.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(halfScreenHeight,
                MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyle) { //This constructor is called if you want to specify a default Style
        super(context, attrs, defStyle);
        if (isInEditMode())
            return;
        computeHalfHeight(context, attrs);
    }
}
