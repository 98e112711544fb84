package settings.more;

import android.view.View;

/**
 * Snackbar retry after a words request that got no response: a click reruns the fragment's refresh
 * with the callback's snackbar setting.
 */
class OnFailureRetryClickListener implements View.OnClickListener {
    final WordFetchCallback callback;

    OnFailureRetryClickListener(WordFetchCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) { callback.fragment.refresh(callback.showSnackbar); }
}
