/*
 * Exercises the word card pager against the local test API server: opening on a tapped index,
 * fetching one more page when the user nears the end, the favourite toggle as seen from the saved
 * tab, sharing a picture of the card, and stripping part-of-speech markers from headwords.
 * openCards fetches a real page through ApiClient and inserts an AdPlaceholder at index 1, so
 * every word after the first sits one place later than in the page.
 */
package helium.wordoftheday.learnenglish.vocab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import api.ApiClient;
import api.ApiService;
import app.feed.AppInstallUtils;
import data.AdPlaceholder;
import data.SavedWord;
import helium.wordoftheday.learnfrench.bonjour.vocab.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class WordCardsTest extends AppTestBase {

    /**
     * Builds the pager on index, passing that item's id as wordId and the index itself as
     * currentWord; index must not be 1, which holds the placeholder.
     */
    private NewWordDetailActivity openCards(int index) throws Exception {
        ApiService api = ApiClient.getDefaultClient().create(ApiService.class);
        // The token hash is built from the same second that is sent with the request, so the two
        // always agree.
        int now = AppInstallUtils.currentTimeSeconds();
        List<SavedWord> page = api.getMoreWords("99999999", now, AppInstallUtils.buildTokenHash(app, now)).execute().body().words;
        ArrayList<Object> words = new ArrayList<>(page);
        // Index 2 is therefore the page's second word, and index 5 its fifth.
        words.add(1, new AdPlaceholder());
        Intent intent = new Intent(app, NewWordDetailActivity.class)
                .putExtra("useFile", false).putExtra("words", words)
                .putExtra("wordId", ((SavedWord) words.get(index)).id).putExtra("currentWord", index);
        return Robolectric.buildActivity(NewWordDetailActivity.class, intent).setup().get();
    }

    @Test
    public void opensOnTheTappedWordAndPagesMoreNearTheEnd() throws Exception {
        NewWordDetailActivity cards = openCards(5);
        waitUntil(cards, () -> pager(cards).getCurrentItem() == 5);
        // The information overlay shows until the first touch and must be gone by the end of the
        // test.
        assertEquals(View.VISIBLE, cards.findViewById(R.id.information_overlay).getVisibility());
        assertEquals("lentement adv.", ((TextView) currentCard(cards).findViewById(R.id.wordView)).getText().toString());

        // A touch-down at (10, 10) is what hides the overlay.
        cards.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Swiping on before the next page comes back asks for it once.
        for (int fromEnd = 3; fromEnd > 0; fromEnd--) {
            // This selects the items at size − 3, size − 2 and size − 1 in turn; all three are
            // near the end, yet only one page may be requested.
            pager(cards).setCurrentItem(cards.words.size() - fromEnd, false);
        }
        // The list grows from 21 items by a page of 5.
        waitUntil(cards, () -> cards.words.size() == 21 + 5);
        // The sleep and the extra idle let any second, duplicate request finish, so the recheck
        // would catch a list that grew twice.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(21 + 5, cards.words.size());
        // The grown list is saved to currentSet, which must hold a word from the new page.
        try (Scanner saved = new Scanner(app.openFileInput("currentSet"), "UTF-8")) {
            assertTrue(saved.useDelimiter("\\A").next().contains("\"ailleurs adv.\""));
        }
        assertEquals(View.GONE, cards.findViewById(R.id.information_overlay).getVisibility());
    }

    @Test
    public void withoutTheSavedListTheFileOptionClosesTheScreen() {
        // With useFile true and no saved list to read, the activity must finish at once.
        Intent intent = new Intent(app, NewWordDetailActivity.class).putExtra("useFile", true).putExtra("wordId", 1025);
        assertTrue(Robolectric.buildActivity(NewWordDetailActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void favouriteToggleReachesTheSavedTab() throws Exception {
        NewWordDetailActivity cards = openCards(2);
        waitUntil(cards, () -> pager(cards).getCurrentItem() == 2);
        // The toggle shows a toast and the full star on the card straight away.
        currentCard(cards).findViewById(R.id.saveToFavorites).performClick();
        assertEquals("Saved la maison n.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, currentCard(cards).findViewById(R.id.fullStar).getVisibility());

        // A fresh main activity reads the saved words, and its saved tab must list exactly that
        // word.
        NewMainActivity main = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        com.google.android.material.tabs.TabLayout tabs = main.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        waitUntil(main, () -> main.findViewById(R.id.noFavoritesView) != null);
        RecyclerView saved = main.findViewById(R.id.wordsRecyclerView);
        assertEquals(1, saved.getAdapter().getItemCount());
        TextView description = saved.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.contentTextView);
        assertTrue(description.getText().toString().contains("house, home"));

        // Toggling again removes the word; switching to another tab and back reloads the saved
        // tab, which must then show its empty view.
        currentCard(cards).findViewById(R.id.saveToFavorites).performClick();
        assertEquals("Removed la maison n. from saved words!", ShadowToast.getTextOfLatestToast());
        tabs.getTabAt(0).select();
        waitUntil(main, () -> main.findViewById(R.id.fab) != null);
        tabs.getTabAt(1).select();
        waitUntil(main, () -> main.findViewById(R.id.noFavoritesView) != null
                && main.findViewById(R.id.noFavoritesView).getVisibility() == View.VISIBLE);
    }

    @Test
    public void shareOffersAPictureOfTheCardThroughTheFileProvider() throws Exception {
        NewWordDetailActivity cards = openCards(0);
        // The card must be laid out, with a width above 0, before a picture of it can be drawn.
        waitUntil(cards, () -> currentCard(cards).getWidth() > 0);
        currentCard(cards).findViewById(R.id.shareWord).performClick();
        Intent chooser = shadowOf(cards).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The image sits in the chooser's wrapped intent as its stream extra, and it must be a
        // content URI under the app's own provider authority.
        Uri image = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", image.getScheme());
        assertEquals(app.getPackageName() + ".provider", image.getAuthority());
        // The top bar controls must be visible again once the share has started.
        assertEquals(View.VISIBLE, currentCard(cards).findViewById(R.id.topBarControls).getVisibility());
    }

    @Test
    public void stripPartOfSpeechCutsEachMarkerForm() {
        // Only stripPartOfSpeech is used here, so the adapter gets nulls and an empty list.
        WordDetailAdapter adapter = new WordDetailAdapter(null, null, new ArrayList<>());
        // The cases cover markers after a space, after a comma with and without a space, the "n.
        // and adj." form, and a word with no marker, which comes back unchanged.
        for (String[] c : Arrays.asList(new String[][]{{"maison n.", "maison"}, {"parler v.", "parler"},
                {"beau adj.", "beau"}, {"lentement adv.", "lentement"}, {"maison,n.", "maison"}, {"parler,v.", "parler"},
                {"beau, adj.", "beau"}, {"doux, n. and adj.", "doux"}, {"fort,n. and adj.", "fort"}, {"bonjour", "bonjour"}})) {
            assertEquals(c[1], adapter.stripPartOfSpeech(c[0]));
        }
        // "interj." is not among the markers listed above; the test requires only that some text
        // remains.
        assertFalse(adapter.stripPartOfSpeech("bonjour interj.").isEmpty());
    }
}
