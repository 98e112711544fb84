/*
 * Shows the user's saved words in a vertical list, or an empty-state view when there are none. The
 * factory stores the context and activity, and onAttach fills in whichever is still null from the
 * attached context. onCreateView reads the saved words, sets the visibility of the list and the
 * empty view, and creates the adapter. onResume then reloads through refreshList, so the screen
 * follows changes made while it was away. refreshList needs the views and adapter from
 * onCreateView, so it only works once the view exists.
 */
package settings.more;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.feed.WordCardAdapter;

import helium.wordoftheday.learnenglish.vocab.SavedWordsHelper;
import helium.wordoftheday.learnfrench.bonjour.vocab.R;

import java.util.ArrayList;

public class FavoritesFragment extends Fragment  {

    private SavedWordsHelper favorites;
    private RecyclerView recyclerView;
    private ArrayList<Object> words;
    private WordCardAdapter adapter;
    private LinearLayout emptyView;

    private Context context;
    private Activity activity;

    /**
     * Context and activity are kept in plain fields, not arguments, so a fragment created without
     * this factory gets them in onAttach instead.
     */
    public static FavoritesFragment newInstance(Context mContext, Activity mActivity) {
        FavoritesFragment fragment = new FavoritesFragment();
        fragment.initFields(mContext, mActivity);
        return fragment;
    }

    /**
     * Reuses the helper when present and hands the fresh list to the existing adapter rather than
     * building a new one.
     */
    private void refreshList() {
        if (favorites == null)
            favorites = new SavedWordsHelper(context);
        words = favorites.getSavedWords();
        if (words.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        adapter.setItems(words);
    }

    private void initFields(Context mContext, Activity mActivity){
        context = mContext;
        activity = mActivity;
    }

    @Override
    public void onAttach(Context attachedContext) {
        super.onAttach(attachedContext);
        if (context == null) {
            context = attachedContext;
        }
        if (activity == null) {
            // The cast requires the host context to be an Activity; any other context throws
            // ClassCastException.
            activity = (Activity) attachedContext;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_favorites, container, false);

        recyclerView = rootView.findViewById(R.id.wordsRecyclerView);
        emptyView = rootView.findViewById(R.id.noFavoritesView);
        TextView saveFavoriteWordButton = rootView.findViewById(R.id.saveFavoriteWord);
        TextView savedFavoriteWordsButton = rootView.findViewById(R.id.savedFavoriteWords);

        favorites = new SavedWordsHelper(context);
        words = favorites.getSavedWords();
        if (words.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        adapter = new WordCardAdapter(context, activity, this, words, true, "", true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On first show this runs right after onCreateView, so the saved words are read twice
        // then, once in each method.
        refreshList();
    }
}
