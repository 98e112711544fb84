/*
 * Exercises the in-app browser opened with a page URL. The page client's link rules decide which
 * links it handles itself. The offline screen has retry and refresh buttons. Back presses step
 * through a pop-up window's sheet, then the page history, before leaving. A file-chooser result is
 * handed to the page. Each test fixes connectivity before building the activity, because the
 * offline test shows the activity already in its offline layout right after it opens. Nothing
 * loads over the network: the shadow WebView records the requested URL and headers, and history
 * entries are pushed onto it by hand.
 */
package helium.wordoftheday.learnenglish.vocab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import helium.wordoftheday.learnfrench.bonjour.vocab.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

public class BrowserTest extends AppTestBase {
    private static final String PAGE = "https://dictionary.example/fr/maison";

    private WebViewActivity open() {
        // "url" and "gradientValue" are the extras the activity is opened with; the value 3 is
        // passed as it stands.
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("url", PAGE).putExtra("gradientValue", 3);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    private void setOnline(boolean online) {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Online installs a connected Wi-Fi network; offline leaves no active network at all.
        shadowOf(connectivity).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void shouldOverrideUrlLoadingFollowsTheLinkRules() {
        setOnline(true);
        WebViewActivity browser = open();
        assertEquals(PAGE, shadowOf(browser.mainWebView).getLastLoadedUrl());
        // The first load is expected to send the page URL as its own Referer header.
        assertEquals(PAGE, shadowOf(browser.mainWebView).getLastAdditionalHttpHeaders().get("Referer"));
        // A client built directly on the activity lets each link be tried without a real
        // navigation.
        WebViewActivity.PageClient client = browser.new PageClient(false);

        // True means the client took the link and the WebView must not load it; a tel: link starts
        // the dialer.
        assertTrue(client.shouldOverrideUrlLoading(browser.mainWebView, "tel:0123456789"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(browser).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(browser.mainWebView, "mailto:hello@app.example"));
        // mailto: opens a chooser whose wrapped intent, kept in EXTRA_INTENT, is the SENDTO
        // action.
        Intent chooser = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // Intent and market schemes, store links and the two link-redirect hosts are each reported
        // as handled, so none of them loads in the page.
        for (String blocked : new String[]{"intent://scan/#Intent;end", "market://details?id=x",
                "https://play.google.com/store/apps/details?id=x", "https://app.adjust.com/abc", "https://go.onelink.me/x"}) {
            assertTrue(blocked, client.shouldOverrideUrlLoading(browser.mainWebView, blocked));
        }
        // Ordinary web links and unknown custom schemes return false and load in the WebView as
        // usual.
        assertFalse(client.shouldOverrideUrlLoading(browser.mainWebView, "https://dictionary.example/fr/livre"));
        assertFalse(client.shouldOverrideUrlLoading(browser.mainWebView, "snapdeal://deals.example/x"));
    }

    @Test
    public void offlineShowsTheRetryScreenWithItsToolbarUntilTheNetworkIsBack() {
        setOnline(false);
        WebViewActivity browser = open();
        View page = browser.findViewById(R.id.webViewParentLayout);
        View offline = browser.findViewById(R.id.webViewNoInternetLayout);
        assertEquals(View.VISIBLE, offline.getVisibility());
        assertEquals(View.GONE, page.getVisibility());

        // Retrying while still offline keeps the offline layout, and its toolbar with refresh and
        // close stays visible.
        browser.findViewById(R.id.retryButton).performClick();
        assertEquals(View.VISIBLE, offline.getVisibility());
        assertTrue(browser.findViewById(R.id.refreshButton).isShown());
        assertTrue(browser.findViewById(R.id.closeButton).isShown());

        setOnline(true);
        // Once online, refresh swaps the layouts back and loads the original page again.
        browser.findViewById(R.id.refreshButton).performClick();
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(View.GONE, offline.getVisibility());
        assertEquals(PAGE, shadowOf(browser.mainWebView).getLastLoadedUrl());
    }

    @Test
    public void backWalksTheSheetThenClosesItThenWalksThePageThenLeaves() {
        setOnline(true);
        WebViewActivity browser = open();
        // The pages each view has shown.
        shadowOf(browser.mainWebView).pushEntryToHistory(PAGE);
        shadowOf(browser.mainWebView).pushEntryToHistory(PAGE + "/2");
        // Simulates the page opening a new window. onCreateWindow receives a message whose obj is
        // the WebViewTransport to fill, with dialog false and user gesture true. Returning true
        // accepts the window, which appears in an expanded bottom sheet.
        WebChromeClient chrome = shadowOf(browser.mainWebView).getWebChromeClient();
        Message window = Message.obtain(new Handler(Looper.getMainLooper()));
        window.obj = browser.mainWebView.new WebViewTransport();
        assertTrue(chrome.onCreateWindow(browser.mainWebView, false, true, window));
        View sheet = browser.findViewById(R.id.newWindowBottomSheet);
        BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(sheet);
        assertEquals(View.VISIBLE, sheet.getVisibility());
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, behavior.getState());
        WebView newWindow = browser.newWindowWebView;
        shadowOf(newWindow).pushEntryToHistory("https://popup.example/1");
        shadowOf(newWindow).pushEntryToHistory("https://popup.example/2");

        // Trace: the pop-up holds two entries and the page holds two. Back 1 moves the pop-up to
        // its first entry. Back 2 hides and collapses the sheet. Back 3 moves the page to its
        // first entry. Back 4 finishes the activity.
        browser.onBackPressed();
        assertEquals("https://popup.example/1", newWindow.getUrl());
        assertEquals(View.VISIBLE, sheet.getVisibility());
        browser.onBackPressed();
        assertEquals(View.GONE, sheet.getVisibility());
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, behavior.getState());
        browser.onBackPressed();
        assertEquals(PAGE, browser.mainWebView.getUrl());
        assertFalse(browser.isFinishing());
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void fileChooserResultReachesThePageOnce() {
        setOnline(true);
        WebViewActivity browser = open();
        WebChromeClient chrome = shadowOf(browser.mainWebView).getWebChromeClient();
        List<Uri[]> received = new ArrayList<>();
        ValueCallback<Uri[]> page = received::add;

        // With null chooser params the activity still starts a chooser for result; its answer
        // comes back under request code 1.
        assertTrue(chrome.onShowFileChooser(browser.mainWebView, page, null));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(browser).getNextStartedActivityForResult().intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/1");
        browser.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(picked));
        // The repeated result must not reach the page again, so the callback is used for one
        // answer only.
        browser.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, received.size());
        assertArrayEquals(new Uri[]{picked}, received.get(0));

        chrome.onShowFileChooser(browser.mainWebView, page, null);
        // A cancelled pick hands the page null rather than an empty array.
        browser.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertEquals(2, received.size());
        assertNull(received.get(1));

        // A camera that answers with an empty intent has saved the photo to the prepared file.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.example";
        camera.activityInfo.name = "camera.example.Capture";
        // Registers an app that answers image capture, and creates the pictures folder so a file
        // for the photo can be prepared.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        chrome.onShowFileChooser(browser.mainWebView, page, null);
        // A result with no data means the photo went to the prepared file, which the page receives
        // as a file: URI.
        browser.onActivityResult(1, Activity.RESULT_OK, new Intent());
        assertEquals("file", received.get(2)[0].getScheme());
    }
}
