/*
 * Handles the result of the words request made by WordOfTheDayFragment, reading and writing the
 * fragment's package-private fields directly. On a response it saves the raw body to the private
 * file words, parses it, refills the fragment's list in place, adds ad placeholders for non-pro
 * users and records the fetch time. A second step then hands the list to the adapter, moves the
 * lastWordId cursor and logs success. Any exception in either step falls through to one failure
 * path that records it, logs an analytics event and may offer a retry. onFailure handles requests
 * that got no response and leaves the list untouched.
 */
package settings.more;

import android.content.Context;
import android.os.Bundle;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import data.AdPlaceholder;
import data.SavedWord;
import data.WordListResponse;

import java.io.FileOutputStream;
import java.util.ArrayList;

import app.feed.AppInstallUtils;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class WordFetchCallback implements Callback<ResponseBody> {
    final WordOfTheDayFragment fragment;
    final boolean showSnackbar;

    WordFetchCallback(WordOfTheDayFragment fragment, boolean showSnackbar) {
        this.fragment = fragment;
        this.showSnackbar = showSnackbar;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        Exception failure = null;
        try {
            String responseString = response.body().string();

            // The raw body is written before parsing, so this file holds the latest response even
            // when parsing fails, and loadWordsFromStorage reads it on the next view creation.
            FileOutputStream outputStream = fragment.context.openFileOutput("words", Context.MODE_PRIVATE);
            outputStream.write(responseString.getBytes());
            outputStream.close();

            Gson gson = new Gson();
            WordListResponse wordListResponse = gson.fromJson(responseString, WordListResponse.class);

            if (fragment.words == null)
                fragment.words = new ArrayList<>();
            // Refilled in place, so code holding this list object, such as the adapter, sees the
            // new contents.
            fragment.words.clear();
            fragment.words.addAll(wordListResponse.words);

            if (!fragment.proUser) {
                // With 30 words and insertPosition 1, placeholders land at 1, then 11 and 21,
                // since each of those indices still holds a word when checked. An empty list makes
                // this insert throw and take the failure path.
                fragment.words.add(fragment.insertPosition, new AdPlaceholder());
                if (fragment.words.size() > 11 && !(fragment.words.get(11) instanceof AdPlaceholder)) {
                    fragment.words.add(11, new AdPlaceholder());
                }

                if (fragment.words.size() > 21 && !(fragment.words.get(21) instanceof AdPlaceholder)) {
                    fragment.words.add(21, new AdPlaceholder());
                }
            }

            // fetchWords skips requests for 600 seconds after this saved time.
            fragment.activity.getAppPreferences().saveInt("wordsFetch", AppInstallUtils.currentTimeSeconds());
        }
        catch (Exception e) {
            // Any exception, a null body from an error status included, takes the failure path
            // below, which reports it once and offers a retry.
            failure = e;
        }

        if (failure == null) {
            try {

                if (fragment.words != null && fragment.words.size() > 0) {
                    fragment.adapter.setItems(fragment.words);
                    // This is the cursor loadMore sends; a last entry that is not a SavedWord
                    // throws here and is reported as a failure.
                    fragment.lastWordId = ((SavedWord) fragment.words.get(fragment.words.size() - 1)).date.replace("-", "");
                }

                if (showSnackbar)
                    fragment.showSnackbar("Updated.", BaseTransientBottomBar.LENGTH_LONG, false, null, null);

                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(fragment.context);
                mFirebaseAnalytics.logEvent("word_fetch_success", null);
                return;
            }
            catch (Exception e) {
                // Errors while updating the list share the failure path with parsing errors.
                failure = e;
            }
        }

        fragment.activity.getCrashlyticsInstance().recordException(failure);

        Bundle bundle = new Bundle();
        // word_fetch_failure_1 marks a response that arrived but could not be processed; onFailure
        // logs word_fetch_failure_2 instead.
        bundle.putString("error_message", failure.getMessage());
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(fragment.context);
        mFirebaseAnalytics.logEvent("word_fetch_failure_1", bundle);

        if (showSnackbar)
            fragment.showSnackbar("Couldn't connect!", BaseTransientBottomBar.LENGTH_INDEFINITE, true, "RETRY", new RetryClickListener(this));
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable e) {
        fragment.activity.getCrashlyticsInstance().recordException(e);

        Bundle bundle = new Bundle();
        bundle.putString("error_message", e.getMessage());
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(fragment.context);
        mFirebaseAnalytics.logEvent("word_fetch_failure_2", bundle);

        if (showSnackbar)
            fragment.showSnackbar("Couldn't connect!", BaseTransientBottomBar.LENGTH_INDEFINITE, true, "RETRY", new OnFailureRetryClickListener(this));
    }
}
