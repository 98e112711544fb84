package helium.wordoftheday.learnenglish.vocab.inhouseadviews;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * An in-house banner: a view that a word-list ad row shows inside its card.
 */
public class BannerAd extends FrameLayout {
    /**
     * A code-only constructor; inflating this view from XML would need the (Context, AttributeSet)
     * one.
     */
    public BannerAd(Context context) {
        super(context);
    }
}
