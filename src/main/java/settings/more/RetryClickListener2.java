package settings.more;

import android.view.View;

class RetryClickListener2 implements View.OnClickListener {
    final WordFetchCallback callback;

    RetryClickListener2(WordFetchCallback callback) {
        this.callback = callback;
    }

    /**
     * Same retry as RetryClickListener, used from onFailure.
     */
    @Override
    public void onClick(View v) { callback.fragment.refresh(callback.showSnackbar); }
}
