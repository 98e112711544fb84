/*
 * A text view that loads its typeface from the app's assets under "fonts/". The file name comes
 * from the first attribute of the CustomTextView styleable, and both constructors apply it right
 * after the superclass setup.
 */
package helium.wordoftheday.learnenglish.vocab;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import helium.wordoftheday.learnfrench.bonjour.vocab.R;

public class CustomTextView extends AppCompatTextView {

    private void applyFont(AttributeSet attrs) {//Apply the font to the given attributes
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CustomTextView);
            // Index 0 is the first attribute declared in the CustomTextView styleable.
            String fontName = a.getString(0);

            if (fontName != null) {
                try {
                    // e.g. fontName "x.ttf" loads "fonts/x.ttf"; if loading throws, the trace is
                    // printed and the default typeface stays.
                    setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + fontName));

                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            // The TypedArray must be recycled after reading.
            a.recycle();
        }
    }
    public CustomTextView(Context context, AttributeSet attrs, int defStyle) { //This constructor is called if you want to specify a default Style
        super(context,attrs,defStyle);
        applyFont(attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context,attrs);
        applyFont(attrs);
    }
}
