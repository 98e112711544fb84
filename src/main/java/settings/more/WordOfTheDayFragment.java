/*
 * Shows the daily word feed in a vertical list, with ad placeholders for users who are not pro,
 * paged further on scroll and refreshed from the network. onCreateView fills words from the saved
 * response or a bundled asset and builds the adapter over that list. A scroll listener calls
 * loadMore near the end, and onResume calls refresh, which fetchWords throttles before handing the
 * response to WordFetchCallback. The words list, the lastWordId cursor and the loading flag are
 * shared by these paths, and WordFetchCallback changes them directly. Once the user is pro,
 * saveWords strips the placeholders and saves the list.
 */
package settings.more;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.feed.AppInstallUtils;
import app.feed.WordCardAdapter;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.gson.Gson;

import data.AdPlaceholder;
import data.LoadErrorItem;
import data.SavedWord;
import data.WordListResponse;

import helium.wordoftheday.learnenglish.vocab.AppPreferences;
import helium.wordoftheday.learnenglish.vocab.NewMainActivity;
import helium.wordoftheday.learnenglish.vocab.inhouseadviews.BannerAd;
import helium.wordoftheday.learnfrench.bonjour.vocab.R;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WordOfTheDayFragment extends Fragment {

    // recyclerView
    private RecyclerView recyclerView;
    /**
     * Mixes SavedWord items with AdPlaceholder, LoadErrorItem and a null loading row; the adapter
     * is built over this same list object.
     */
    ArrayList<Object> words;
    /**
     * Paging cursor for getMoreWords: the last SavedWord's date with its hyphens removed.
     */
    String lastWordId;

    WordCardAdapter adapter;
    private LinearLayoutManager layoutManager;

    private int lastVisibleItem, totalItemCount;
    /**
     * Paging starts when the item count is at most the last visible position plus this value: with
     * 40 items it starts once position 35 is visible.
     */
    private final int loadThreshold = 5;
    /**
     * While this is true the scroll listener starts no paging. Only a successful page sets it back
     * to false, so after an empty page or an error, scrolling no longer pages.
     */
    private boolean loading = false;
    private ImageView fab;
    private final int columns = 3;
    public boolean proUser = false;
    AppPreferences preferences;

    Context context;
    NewMainActivity activity;
    /**
     * Index of the first ad placeholder, also used by WordFetchCallback.
     */
    int insertPosition = 1;

    View rootView;

    private boolean refreshPending = false;

    final void showSnackbar(CharSequence message, int duration, boolean error, CharSequence actionButton, View.OnClickListener onClickListener) {
        // Falls back to getActivity() when no activity was supplied; the cast requires a NewMainActivity.
        if (activity == null)
            activity = (NewMainActivity) getActivity();
        activity.showSnackbar(message, duration, error, actionButton, onClickListener);
    }

    /**
     * Throttles on the time saved after the last processed response: with 1000 saved and 1500 now,
     * the gap is 500, under 600, so nothing is requested.
     */
    private void fetchWords(boolean showSnackbar) {
        int currentTime = AppInstallUtils.currentTimeSeconds();
        if (currentTime - activity.getAppPreferences().getIntValue("wordsFetch") < 600) {
            if (showSnackbar)
                showSnackbar("Already up to date.", BaseTransientBottomBar.LENGTH_LONG, false, null, null);
            return;
        }
        if (showSnackbar)
            showSnackbar("Fetching new words", BaseTransientBottomBar.LENGTH_INDEFINITE, false, null, null);
        // The token hash is built from the same timestamp that is sent with the request.
        String tokenHash = AppInstallUtils.buildTokenHash(context, currentTime);
        Call<ResponseBody> call = activity.getRegionalApi().getWords(currentTime, tokenHash);
        // The request runs asynchronously; WordFetchCallback updates this fragment when it
        // completes.
        call.enqueue(new WordFetchCallback(this, showSnackbar));
    }


    public static WordOfTheDayFragment newInstance(Context mContext, Activity activity) {
        WordOfTheDayFragment fragment = new WordOfTheDayFragment();
        fragment.initFields(mContext, activity);
        return fragment;
    }

    private void initFields(Context mContext, Activity mActivity){
        context = mContext;
        activity = (NewMainActivity) mActivity;
    }

    /**
     * Entry point for onResume and the snackbar retry actions.
     */
    final void refresh(boolean showSnackbar) {
        fetchWords(showSnackbar);
    }

    @Override
    public void onAttach(Context attachedContext) {
        super.onAttach(attachedContext);
        if (context == null) {
            context = attachedContext;
        }
        if (activity == null) {
            activity = (NewMainActivity) attachedContext;
        }

        if (preferences == null) {
            preferences = new AppPreferences(context);
        }
        // proUser is reread from preferences on every attach.
        proUser = preferences.isProUser();
    }

    // insert ads
    public void insertAds() {
        if (proUser)
            return;

        if (words == null || words.size() == 0 || adapter == null)
            return;

        // Each slot is checked before inserting, so repeated calls add no duplicate placeholder,
        // and each insert notifies only its own row.
        if (!(words.get(insertPosition) instanceof AdPlaceholder)) {
            words.add(insertPosition, new AdPlaceholder());
            adapter.notifyItemInserted(insertPosition);
        }

        if (words.size() > 11 && !(words.get(11) instanceof AdPlaceholder)) {
            words.add(11, new AdPlaceholder());
            adapter.notifyItemInserted(11);
        }

        if (words.size() > 21 && !(words.get(21) instanceof AdPlaceholder)) {
            words.add(21, new AdPlaceholder());
            adapter.notifyItemInserted(21);
        }
    }

    public void loadMore(boolean retry) {

        // Paging stops once the list holds 100 entries, counting placeholders and extra rows.
        if (words.size() >= 100)
            return;

        // A retry first drops the last entry, such as an earlier loading or error row.
        if (retry) {
            words.remove(words.size() - 1);
            // After the removal, the list size equals the removed index.
            adapter.notifyItemRemoved(words.size());
        }

        // A null entry is the in-progress row at the end; every response path removes that row,
        // and removes nothing when a refresh has replaced the list meanwhile.
        words.add(null);
        adapter.notifyItemInserted(words.size() - 1);

        int timestamp = AppInstallUtils.currentTimeSeconds();
        String tokenHash = AppInstallUtils.buildTokenHash(context, timestamp);

        Call<WordListResponse> call = activity.getRegionalApi().getMoreWords(lastWordId, timestamp, tokenHash);

        call.enqueue(new Callback<WordListResponse>() {
            @Override
            public void onResponse(Call<WordListResponse> call, Response<WordListResponse> response) {
                try {
                    // A null body throws here and takes the error path below.
                    ArrayList<SavedWord> newWords = response.body().words;
                    if (newWords.size() > 0) {
                        // remove(null) drops the first null, which is the loading row added above.
                        words.remove(null);
                        words.addAll(newWords);
                        adapter.notifyDataSetChanged();
                        // The next-page cursor is the last word's date with hyphens removed, so
                        // "2026-12-01" becomes "20261201". The last entry must be a SavedWord.
                        lastWordId = ((SavedWord) words.get((words.size() - 1))).date.replace("-", "");
                        loading = false;

                        Gson gson = new Gson();
                        // The grown list, placeholders included, is written as JSON to the private
                        // file currentSet, replacing its contents.
                        FileOutputStream outputStream = context.openFileOutput("currentSet", Context.MODE_PRIVATE);
                        outputStream.write(gson.toJson(words).getBytes());
                        outputStream.close();
                    } else {
                        words.remove(null);
                        adapter.notifyDataSetChanged();
                        // No more words: loading stays true, so scrolling asks for no further
                        // pages.
                        loading = true;
                        Toast.makeText(context, "No more words!", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    loading = true;
                    words.remove(null);
                    // The error row becomes the last entry, which loadMore(true) removes before
                    // retrying.
                    words.add(new LoadErrorItem());
                    adapter.notifyDataSetChanged();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<WordListResponse> call, Throwable e) {
                e.printStackTrace();
                // Transport failures get the same error row as processing failures.
                words.remove(null);
                words.add(new LoadErrorItem());
                adapter.notifyDataSetChanged();
                loading = true;
            }
        });
    }

    /**
     * Prepares the list for a pro user. Removes AdPlaceholder and BannerAd entries among the first
     * 25, saves the list as JSON to currentSet and sets proUser so later inserts are skipped.
     * Write failures are ignored.
     */
    public void saveWords() {
        // remove placeholders
        List<Object> toBeRemovedList = new ArrayList<>();
        if (words != null && words.size() > 0 && adapter != null) {
            int count = 0;
            for (Object item: words) {
                count++;
                // Only the first 25 entries are scanned; placeholders at 1, 11 and 21 fall inside
                // this range.
                if (count > 25) break;
                if (item instanceof AdPlaceholder) {
                    toBeRemovedList.add(item);
                }
                if (item instanceof BannerAd) {
                    toBeRemovedList.add(item);
                }
            }

            if (toBeRemovedList.size() > 0) {
                for (Object w : toBeRemovedList) {
                    words.remove(w);
                }
                // Rows 0 to 24 are rebound after the removals.
                adapter.notifyItemRangeChanged(0, 25);
            }
        }

        try {
            Gson gson = new Gson();
            FileOutputStream outputStream = context.openFileOutput("currentSet", Context.MODE_PRIVATE);
            outputStream.write(gson.toJson(words).getBytes());
            outputStream.close();
        } catch (Exception ignored) {
        }

        proUser = true;
    }

    public void updatePrices(String originalPrice, String finalPrice, String percentageOff) {
        // The adapter takes the final price first, then the original price.
        if (adapter != null)
            adapter.updatePrices(finalPrice, originalPrice, percentageOff);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_new_main, container, false);

        try {
            // preferences may already exist from onAttach; any failure here keeps the earlier
            // proUser value.
            if (preferences == null) {
                preferences = new AppPreferences(getActivity());
            }
            proUser = preferences.isProUser();
        } catch (Exception e) {
        }

        fab = rootView.findViewById(R.id.fab);
        recyclerView = rootView.findViewById(R.id.wordsRecyclerView);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recyclerView.smoothScrollToPosition(0);
            }
        });

        // Emptied before reloading so that recreating the view does not duplicate entries.
        if (words != null)
            words.clear();

        loadWordsFromStorage();

        String subscribeButtonSubtitle = "*pay only once, get pro forever!";
        if (preferences.hasFreeTrial()) {
            subscribeButtonSubtitle = "*free 3 days trial, cancel anytime!";
        }
        adapter = new WordCardAdapter(context, activity, this, words, true, subscribeButtonSubtitle, false);
        layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                if (!loading && totalItemCount <= lastVisibleItem + loadThreshold) {
                    loading = true;
                    loadMore(false);
                }

                // The scroll-to-top button shows only when the first visible position is past 3.
                int visibility = (layoutManager.findFirstVisibleItemPosition() <= 3) ? View.GONE : View.VISIBLE;
                fab.setVisibility(visibility);
            }
        });

        // The next onResume call fetches with a snackbar; later calls fetch without one.
        refreshPending = true;

        return rootView;
    }

    /**
     * Reads the last saved words response from the private file words. If that fails for any
     * reason, such as no file before the first fetch, it reads the bundled asset words in the same
     * format. Lines are joined without separators before JSON parsing. For users who are not pro,
     * placeholders then go in the same way as in WordFetchCallback.
     */
    public void loadWordsFromStorage() {

        try {
            InputStream inputStream = context.openFileInput("words");

            if (inputStream!=null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ((receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();

                String responseString = stringBuilder.toString();
                Gson gson = new Gson();
                WordListResponse response = gson.fromJson(responseString, WordListResponse.class);

                if (this.words == null)
                    this.words = new ArrayList<>();
                this.words.clear();
                this.words.addAll(response.words);

                if (this.words != null && this.words.size() > 0)
                    lastWordId = ((SavedWord) words.get(words.size() - 1)).date.replace("-", "");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            try {
                InputStream inputStream = context.getAssets().open("words");

                if (inputStream!=null) {
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    StringBuilder stringBuilder = new StringBuilder();
                    String receiveString = "";

                    while ((receiveString = bufferedReader.readLine()) != null) {
                        stringBuilder.append(receiveString);
                    }

                    inputStream.close();

                    String responseString = stringBuilder.toString();
                    Gson gson = new Gson();
                    WordListResponse response = gson.fromJson(responseString, WordListResponse.class);

                    if (this.words == null)
                        this.words = new ArrayList<>();
                    this.words.clear();
                    this.words.addAll(response.words);

                    if (words != null && words.size() > 0)
                        lastWordId = ((SavedWord) words.get(words.size() - 1)).date.replace("-", "");
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // The first placeholder is added without a check, since the list was just refilled.
        if (!proUser) {
            words.add(insertPosition, new AdPlaceholder());
            if (words.size() > 11 && !(words.get(11) instanceof AdPlaceholder)) {
                words.add(11, new AdPlaceholder());
            }

            if (words.size() > 21 && !(words.get(21) instanceof AdPlaceholder)) {
                words.add(21, new AdPlaceholder());
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (context == null)
            context = getActivity();

        // Checked on every resume, so a user who became pro meanwhile has the placeholders removed
        // here.
        if ((new AppPreferences(context)).isProUser())
            saveWords();

        // When refreshPending is true the fetch shows snackbars; fetchWords still skips the
        // request within 600 seconds of the last fetch.
        refresh(refreshPending);
        // Cleared so only the first onResume after onCreateView shows fetch snackbars.
        refreshPending = false;
    }
}
