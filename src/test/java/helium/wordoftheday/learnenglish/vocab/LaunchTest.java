/*
 * Follows the launch path. The splash starts the main activity and finishes. Once the server's
 * words arrive, the main screen's Words list shows the expected first title and places upgrade
 * rows for a user without a subscription. The splash only needs create() for this.
 */
package helium.wordoftheday.learnenglish.vocab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import helium.wordoftheday.learnfrench.bonjour.vocab.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppTestBase {

    @Test
    public void splashOpensMainScreenWhoseWordsTabListsTheServersWords() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        // The intent the splash started is reused to build the main activity, so it gets the same
        // extras.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(NewMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        NewMainActivity main = Robolectric.buildActivity(NewMainActivity.class, next).setup().get();
        RecyclerView list = main.findViewById(R.id.wordsRecyclerView);
        // The list fills asynchronously, so this waits until the first row shows the server's
        // first word.
        waitUntil(main, () -> ((TextView) list.getChildAt(0).findViewById(R.id.titleTextView))
                .getText().toString().equals("bonjour interj."));
        // A free user sees the upgrade row at 1, 11 and 21.
        for (int position : new int[]{1, 11, 21}) {
            // The upgrade rows are ten apart, starting at position 1.
            assertEquals(4, list.getAdapter().getItemViewType(position));
        }
    }
}
