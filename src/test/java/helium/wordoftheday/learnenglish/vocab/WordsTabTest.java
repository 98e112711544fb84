/*
 * Tests the main screen's words tab against the local test API server: a refresh that caches the
 * server's words to the "words" file and is then held back, paging older words with loading and
 * retry rows, the bundled words when the server cannot be reached, and the upgrade row that only
 * non-pro users see. Each test starts NewMainActivity through Robolectric and waits on snackbars,
 * toasts or row types, since network answers arrive later on the main looper.
 */
package helium.wordoftheday.learnenglish.vocab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.ApiClient;
import api.ApiService;
import app.feed.AppInstallUtils;
import helium.wordoftheday.learnfrench.bonjour.vocab.R;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.ApiServer;

public class WordsTabTest extends AppTestBase {
    /**
     * View types the words list adapter reports for each kind of row; assertions compare against
     * these numbers.
     */
    private static final int WORD_ROW = 1, LOADING_ROW = 2, RETRY_ROW = 3, UPGRADE_ROW = 4;

    private NewMainActivity start() {
        return Robolectric.buildActivity(NewMainActivity.class).setup().get();
    }

    private static RecyclerView list(NewMainActivity main) {
        return main.findViewById(R.id.wordsRecyclerView);
    }

    @Test
    public void refreshCachesTheServersWordsThenIsThrottled() throws Exception {
        NewMainActivity main = start();
        // "Updated." signals that the refresh has finished, and by then the server's words must be
        // in the cache file.
        waitUntil(main, () -> snackbarText(main).equals("Updated."));
        try (Scanner cache = new Scanner(app.openFileInput("words"), "UTF-8")) {
            assertTrue(cache.useDelimiter("\\A").next().contains("\"bonjour interj.\""));
        }

        // Within 600 s nothing is sent: with the server gone, a request would fail.
        server.stop();
        NewMainActivity again = start();
        waitUntil(again, () -> snackbarText(again).equals("Already up to date."));
    }

    @Test
    public void aFreshInstallPagesOnToTheServersOlderWordsAfterTheRefresh() throws Exception {
        // As on a device, the first frame shows the bundled words while the refresh is on its way.
        ActivityController<NewMainActivity> controller = Robolectric.buildActivity(NewMainActivity.class)
                .create().start().postCreate(null).resume();
        NewMainActivity main = controller.get();
        RecyclerView list = list(main);
        // The list is laid out and the first frame drawn before the refresh answers, so paging
        // starts from the bundled list.
        layout(main);
        controller.visible();
        waitUntil(main, () -> snackbarText(main).equals("Updated."));
        // Scrolling to the last row is what asks for the next page.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // The older words follow (a "No more words!" before them would stop paging for the
        // session); the page after them may already be loading.
        waitUntil(main, () -> list.getAdapter().getItemCount() >= ApiServer.PAGE_SIZE + 3 + 5);
        // Once the count reaches PAGE_SIZE + 8, index PAGE_SIZE + 7 is the last of those rows, and
        // it must be a word, not a loading or retry row.
        assertEquals(WORD_ROW, list.getAdapter().getItemViewType(ApiServer.PAGE_SIZE + 7));

        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // Paging again finds no more words; the toast appears and the count stays at PAGE_SIZE +
        // 8.
        waitUntil(main, () -> "No more words!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(ApiServer.PAGE_SIZE + 3 + 5, list.getAdapter().getItemCount());
        // The floating button scrolls the list back to the top.
        main.findViewById(R.id.fab).performClick();
        waitUntil(main, () -> ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() == 0);

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent card = shadowOf(main).getNextStartedActivity();
        assertEquals(NewWordDetailActivity.class.getName(), card.getComponent().getClassName());
        // Tapping the top row opens the pager with useFile false and wordId 1025.
        assertFalse(card.getBooleanExtra("useFile", true));
        assertEquals(1025, card.getIntExtra("wordId", 0));
    }

    @Test
    public void aFailedPageShowsARetryRowThatLoadsIt() throws Exception {
        // The server's first page is cached and fresh, so the tab starts from it.
        ApiService api = ApiClient.getDefaultClient().create(ApiService.class);
        int now = AppInstallUtils.currentTimeSeconds();
        // The first page is fetched straight from the server and written as the "words" cache.
        String body = api.getWords(now, AppInstallUtils.buildTokenHash(app, now)).execute().body().string();
        try (FileOutputStream out = app.openFileOutput("words", 0)) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Storing the fetch time as now marks the cache fresh, so the tab starts from it without
        // refreshing.
        new AppPreferences(app).saveInt("wordsFetch", now);

        NewMainActivity main = start();
        RecyclerView list = list(main);
        assertEquals(ApiServer.PAGE_SIZE + 3, list.getAdapter().getItemCount());

        // The port is kept so the server can be restarted at the same address the app already
        // uses.
        int port = server.getPort();
        server.stop();
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // With the server gone, the page request fails and the last row becomes a retry row, while
        // the floating button stays visible.
        waitUntil(main, () -> list.getAdapter().getItemViewType(list.getAdapter().getItemCount() - 1) == RETRY_ROW);
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab).getVisibility());

        server = ApiServer.start(port);
        RecyclerView.ViewHolder retryRow = list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1);
        retryRow.itemView.performClick();
        // The click replaces the retry row with a loading row at once, before any answer comes
        // back.
        assertEquals(LOADING_ROW, list.getAdapter().getItemViewType(list.getAdapter().getItemCount() - 1));
        // A successful load adds a page of 5 words.
        waitUntil(main, () -> list.getAdapter().getItemCount() == ApiServer.PAGE_SIZE + 3 + 5);
        assertEquals(WORD_ROW, list.getAdapter().getItemViewType(ApiServer.PAGE_SIZE + 7));
    }

    @Test
    public void withTheServerDownTheBundledWordsShowAndRetryFetchesAgain() throws Exception {
        // An error answer is no update either.
        System.setProperty("api.default.url", "http://localhost:" + server.getPort() + "/missing/");
        NewMainActivity refused = start();
        waitUntil(refused, () -> snackbarText(refused).equals("Couldn't connect!"));
        // The working address is restored before the remaining activities start.
        System.setProperty("api.default.url", "http://localhost:" + server.getPort() + "/");

        int port = server.getPort();
        server.stop();
        NewMainActivity free = start();
        RecyclerView list = list(free);
        // With nothing fetched, the bundled words show, with the upgrade row at index 1.
        assertEquals(WORD_ROW, list.getAdapter().getItemViewType(0));
        assertEquals(UPGRADE_ROW, list.getAdapter().getItemViewType(1));
        waitUntil(free, () -> snackbarText(free).equals("Couldn't connect!"));

        server = ApiServer.start(port);
        // The snackbar's action fetches again, and this time it succeeds.
        free.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        waitUntil(free, () -> snackbarText(free).equals("Updated."));

        // Once ads are marked removed, a new activity shows no upgrade row at all.
        new AppPreferences(app).markAdsRemoved();
        NewMainActivity pro = start();
        RecyclerView proList = list(pro);
        for (int i = 0; i < proList.getAdapter().getItemCount(); i++) {
            assertFalse(proList.getAdapter().getItemViewType(i) == UPGRADE_ROW);
        }
    }
}
