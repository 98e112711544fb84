package settings.more;

import android.view.View;

/**
 * Snackbar retry after a response that could not be processed: a click reruns the fragment's
 * refresh with the callback's snackbar setting.
 */
class RetryClickListener implements View.OnClickListener {
    final WordFetchCallback callback;

    RetryClickListener(WordFetchCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) { callback.fragment.refresh(callback.showSnackbar); }
}
