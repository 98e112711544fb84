/*
 * Hands a Google page opened in a pop-up window over to the activity's pop WebView. When a URL
 * containing "google." starts loading and popLoaded is false, the URL is reloaded in popWebView
 * with the main page as Referer. The new-window view is then detached and popLoaded is set, so
 * this happens once per window.
 */
package helium.wordoftheday.learnenglish.vocab;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

class GoogleRedirectClient extends WebViewActivity.PageClient {

    final WebViewActivity webViewActivity;

    GoogleRedirectClient(WebViewActivity webViewActivity, boolean isPopUp) {
        // PageClient is an inner class, so its constructor needs an enclosing WebViewActivity,
        // which this qualified super call supplies.
        webViewActivity.super(isPopUp);
        this.webViewActivity = webViewActivity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {

        if (url.contains("google.")) {
            if (!webViewActivity.popLoaded && webViewActivity.popWebView != null) {
                Map<String, String> extraHeaders = new HashMap<>();
                extraHeaders.put("Referer", webViewActivity.mainWebView.getUrl());

                webViewActivity.popWebView.loadUrl("about:blank");
                webViewActivity.popWebView.loadUrl(url, extraHeaders);

                webViewActivity.popContainer.removeView(webViewActivity.newWindowWebView);
                webViewActivity.popWebView.setVisibility(View.VISIBLE);

                webViewActivity.popLoaded = true;
            }
        }
    }
}
