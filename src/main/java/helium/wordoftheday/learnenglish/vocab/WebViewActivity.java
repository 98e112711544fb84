/*
 * Shows the page named by the launch intent in a main WebView and puts any window it opens into a
 * bottom sheet. onCreate reads the intent, binds views, builds the new-window and pop WebViews,
 * configures the sheet, and calls setupMainWebView last, which loads the page or shows the
 * no-internet layout. window.open from the main page reaches ChromeClient.onCreateWindow, which
 * hands a fresh newWindowWebView to the sheet; GoogleRedirectClient may then move a Google page
 * into popWebView. PageClient decides which URLs a WebView may load. File uploads pass from
 * onShowFileChooser through a chooser activity to onActivityResult, sharing filePathCallback and
 * cameraImagePath.
 */
package helium.wordoftheday.learnenglish.vocab;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import helium.wordoftheday.learnfrench.bonjour.vocab.R;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebViewActivity extends AppCompatActivity {

    /**
     * mainWebView shows the intent URL, popWebView is the layout's pop view that takes over Google
     * pages, and newWindowWebView is rebuilt for every window.open and placed in popContainer.
     */
    WebView mainWebView, popWebView, newWindowWebView;
    LinearLayout webViewHolder, appTestToolbar, popContainer;
    ImageView closeButton, refreshButton;
    CoordinatorLayout coordinatorLayout;
    ProgressBar progressBar, popProgressBar;
    FrameLayout progressBarHolder, popProgressBarHolder;
    LocationManager locationManager;
    String initialUrl;
    /**
     * The URL that the retry and refresh buttons load after an offline spell; it is set only by
     * showNoInternet.
     */
    String currentUrl;
    String webkitVersion;
    String chromeVersion;
    TextView retryButton;
    LinearLayout webViewParentLayout;
    LinearLayout noInternetLayout;
    /**
     * The last snackbar shown, kept so showSnackbar can dismiss it before showing the next one.
     */
    Snackbar snackbar;
    Context context;
    AppPreferences appPreferences;

    LinearLayout bottomSheetLayout;
    private BottomSheetBehavior bottomSheetBehavior;

    TextView popCloseButton;

    FirebaseAnalytics analytics;
    FirebaseRemoteConfig remoteConfig;

    /**
     * Upper-cases the first letter after each whitespace run and copies every other character
     * unchanged; null or empty input is returned as is. For example, "samsung sm-g" becomes
     * "Samsung Sm-g", and "(abc" becomes "(Abc" because "(" is neither a letter nor whitespace, so
     * the flag survives it.
     */
    private static String capitalizeWords(String s) {
        if (TextUtils.isEmpty(s)) return s;
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                // Skips the append below, so the upper-cased letter is not added a second time in
                // its original case.
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }

        return phrase.toString();
    }

    /**
     * A "file:" URI string for the photo file that was last prepared; onActivityResult returns it
     * when the camera sends back no data.
     */
    private String cameraImagePath;

    /**
     * The pending upload callback from the WebView; it is answered once and then cleared, either
     * in onActivityResult or with null when a new chooser replaces it.
     */
    private ValueCallback<Uri[]> filePathCallback;

    /**
     * Creates an empty file in the public Pictures directory named "img_", a yyyyMMdd_HHmmss
     * timestamp, "_", digits added by createTempFile, and ".jpg". An IOException propagates, and
     * onShowFileChooser then drops the camera option.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timeStamp + "_";

        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName ,/* prefix */
                ".jpg", /* suffix */
                storageDir      /* directory */
        );

        return image;
    }

    /**
     * Used in every user-agent string. If the model already starts with the manufacturer, only the
     * model is capitalized, so the name is not repeated; otherwise the result is the capitalized
     * manufacturer plus the raw model. For example, "samsung" and "SM-G991B" give "Samsung
     * SM-G991B". The check is case-sensitive.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalizeWords(model);
        } else {
            return capitalizeWords(manufacturer) + " " + model;
        }
    }

    /**
     * Replaces the WebView that receives window.open results. The old one is blanked, detached and
     * destroyed first so it stops loading, is never attached twice and frees its resources.
     * popLoaded is reset so GoogleRedirectClient can hand the next Google page to popWebView.
     */
    private void setupNewWindowWebView() {

        popLoaded = false;
        if (newWindowWebView != null) {
            newWindowWebView.loadUrl("about:blank");
            popContainer.removeView(newWindowWebView);
            newWindowWebView.destroy();
        }

        newWindowWebView = new WebView(this);

        newWindowWebView.setVerticalScrollBarEnabled(false);
        newWindowWebView.setHorizontalScrollBarEnabled(false);
        // isPopUp is true, so PageClient's URL handling rewrites popWebView's user agent rather
        // than the main one.
        newWindowWebView.setWebViewClient(new GoogleRedirectClient(this, true));
        newWindowWebView.setWebChromeClient(new ChromeClient(true));
        // The user agent is built from the Android release, the device name and the version
        // strings read in onCreate; it has no "wv" token, unlike popWebView's.
        newWindowWebView.getSettings().setUserAgentString(
                "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + getDeviceName() + ") AppleWebKit/" + webkitVersion + " (KHTML, like Gecko) Chrome/" + chromeVersion + " Mobile Safari/" + webkitVersion);
        newWindowWebView.getSettings().setJavaScriptEnabled(true);
        newWindowWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        newWindowWebView.getSettings().setDomStorageEnabled(true);
        newWindowWebView.getSettings().setLoadsImagesAutomatically(true);
        newWindowWebView.getSettings().setAllowFileAccess(true);
        newWindowWebView.getSettings().setLoadWithOverviewMode(true);
        newWindowWebView.getSettings().setGeolocationEnabled(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            newWindowWebView.getSettings().setGeolocationDatabasePath(getFilesDir().getPath());
        }
    }

    /**
     * Binds the pop view from the layout. Its user agent carries the "wv" and "Version/4.0"
     * tokens, the same form PageClient switches to for Facebook URLs.
     */
    private void setupPopWebView() {

        popWebView = findViewById(R.id.webviewPopActual);
        popWebView.setVerticalScrollBarEnabled(false);
        popWebView.setHorizontalScrollBarEnabled(false);
        popWebView.setWebViewClient(new PageClient( true));
        popWebView.setWebChromeClient(new ChromeClient( true));
        popWebView.getSettings().setUserAgentString(
                "Mozilla/5.0 (Linux; Android  " + Build.VERSION.RELEASE + "; " + getDeviceName() + "; wv) AppleWebKit/" + webkitVersion + " (KHTML, like Gecko) Version/4.0 Chrome/" + chromeVersion + " Mobile Safari/" + webkitVersion);
        popWebView.getSettings().setJavaScriptEnabled(true);
        popWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        popWebView.getSettings().setDomStorageEnabled(true);
        popWebView.getSettings().setLoadsImagesAutomatically(true);
        popWebView.getSettings().setAllowFileAccess(true);
        popWebView.getSettings().setLoadWithOverviewMode(true);
        popWebView.getSettings().setGeolocationEnabled(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            popWebView.getSettings().setGeolocationDatabasePath(getFilesDir().getPath());
        }
    }

    /**
     * Needs initialUrl, the version strings and the no-internet layouts set first, because it ends
     * by loading the page or calling showNoInternet; onCreate therefore calls it last.
     */
    private void setupMainWebView() {

        // Returning false leaves the touch unconsumed, so the WebView still scrolls and handles
        // taps itself.
        mainWebView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        mainWebView.getSettings().setJavaScriptEnabled(true);
        mainWebView.getSettings().setDomStorageEnabled(true);
        mainWebView.setWebViewClient(new PageClient( false));

        mainWebView.getSettings().setUserAgentString(
                "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + getDeviceName() + ") AppleWebKit/" + webkitVersion + " (KHTML, like Gecko) Chrome/" + chromeVersion + " Mobile Safari/" + webkitVersion);
        mainWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        mainWebView.getSettings().setLoadsImagesAutomatically(true);
        // Together with the next setting, this routes window.open calls to
        // ChromeClient.onCreateWindow instead of loading them in the same view.
        mainWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mainWebView.getSettings().setSupportMultipleWindows(true);    //if true go to oncreatewindow
        mainWebView.getSettings().setAllowFileAccess(true);
        mainWebView.getSettings().setLoadWithOverviewMode(true);
        mainWebView.getSettings().setGeolocationEnabled(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            mainWebView.getSettings().setGeolocationDatabasePath(getFilesDir().getPath());
        }

        mainWebView.setWebChromeClient(new ChromeClient( false));
        mainWebView.requestFocus();

        // Each download asks for both storage permissions through Dexter. When both are granted, a
        // DownloadManager request is queued with the page's cookies and the WebView's user agent,
        // so the server sees the same session. The file name comes from the URL,
        // Content-Disposition and MIME type, and the file is saved to public Downloads. If either
        // permission is refused, only a snackbar is shown.
        mainWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, String userAgent, final String contentDisposition, final String mimeType, long contentLength) {

                Dexter.withActivity(WebViewActivity.this)
                        .withPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                if (report.areAllPermissionsGranted()) {
                                    android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(Uri.parse(url));
                                    request.setMimeType(mimeType);
                                    String cookie = CookieManager.getInstance().getCookie(url);
                                    request.addRequestHeader("cookie", cookie);
                                    request.addRequestHeader("User-Agent", userAgent);
                                    request.setDescription("Downloading file...");
                                    request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType));
                                    request.allowScanningByMediaScanner();
                                    request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimeType));
                                    android.app.DownloadManager dm = (android.app.DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                                    dm.enqueue(request);
                                    showSnackbar("Downloading File!", Snackbar.LENGTH_LONG);
                                } else {
                                    showSnackbar("Storage Permission denied! Can't download file.", Snackbar.LENGTH_LONG);
                                }

                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken token) {
                                // Continues straight to the system permission dialog without
                                // showing a rationale.
                                token.continuePermissionRequest();
                            }
                        }).check();
            }
        });

        CookieManager.getInstance().setAcceptThirdPartyCookies(mainWebView, true);

        // The first load sends initialUrl as its own Referer. When offline, the no-internet layout
        // is shown and initialUrl is saved, so retry can load it later.
        if (isNetworkAvailable(this)) {
            Map<String, String> extraHeaders = new HashMap<String, String>();
            extraHeaders.put("Referer", initialUrl);
            mainWebView.loadUrl(initialUrl, extraHeaders);

        } else {
            showNoInternet(initialUrl);

        }

    }

    /**
     * getActiveNetworkInfo returns null when there is no active network, which counts as
     * unavailable; a network that exists but is not connected is unavailable too.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null
                && activeNetworkInfo.isConnected();
    }

    /**
     * After an offline spell the WebView area is hidden, so the page is restored and currentUrl is
     * loaded explicitly. Otherwise the current page is reloaded. When still offline, the WebView's
     * present URL is saved for the next retry.
     */
    private void reloadPage() {
        if (isNetworkAvailable(this)) {
            if (webViewParentLayout.getVisibility() != View.VISIBLE) {
                webViewParentLayout.setVisibility(View.VISIBLE);
                noInternetLayout.setVisibility(View.GONE);
                mainWebView.loadUrl(currentUrl);
            } else {
                mainWebView.reload();
            }
        } else {
            showNoInternet(mainWebView.getUrl());
        }
    }

    /**
     * Dismisses any earlier snackbar first, so at most one is on screen.
     */
    public void showSnackbar(String text, int length) {
        dismissSnackbar();

        snackbar = Snackbar.make(coordinatorLayout, text, length);
        snackbar.show();
    }

    public void dismissSnackbar() {
        if (snackbar != null) {
            if (snackbar.isShown()) {
                snackbar.dismiss();
            }
        }
    }

    /**
     * Swaps the WebView area for the no-internet layout and records url, which the retry and
     * refresh buttons load once the network returns.
     */
    public void showNoInternet(String url) {
        webViewParentLayout.setVisibility(View.GONE);
        noInternetLayout.setVisibility(View.VISIBLE);
        currentUrl = url;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Request code 1 is the one onShowFileChooser starts the chooser with; other results go to
        // the superclass.
        if(requestCode==1 && filePathCallback != null) {
            Uri[] result = null;

            if(resultCode == Activity.RESULT_OK) {
                // A camera capture using EXTRA_OUTPUT usually returns no data intent, or one
                // without data, so the prepared file path is used. A gallery pick returns its URI
                // in the data.
                if(intent == null || intent.getDataString() == null) {
                    if (cameraImagePath != null) {
                        result = new Uri[]{Uri.parse(cameraImagePath)};
                    }
                } else {
                    String dataString = intent.getDataString();

                    if(dataString != null) {
                        result = new Uri[]{Uri.parse(dataString)};
                    }
                }

            }

            // The callback is answered even when result is null (cancelled, or no path available),
            // so the page's file input finishes. Clearing it afterwards stops a later result from
            // answering it twice.
            filePathCallback.onReceiveValue(result);
            filePathCallback = null;

        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * isPopup selects which progress bar is driven and whether this client may create new windows.
     */
    private class ChromeClient extends WebChromeClient {

        boolean isPopup;

        ChromeClient(boolean isPopUp) {
            this.isPopup = isPopUp;
        }

        @Override
        public void onCloseWindow(WebView window) {

            // window.close() from a pop-up page reuses the close button's handler, which collapses
            // and hides the sheet; the main view ignores the call.
            if (isPopup) {
                popCloseButton.performClick();
            }
        }

        /**
         * Only the main view's client builds windows. The order matters: setupNewWindowWebView
         * runs first so the transport receives a fresh, unattached view, and sendToTarget then
         * lets the new window load into it. popWebView is hidden so the new view is the one seen,
         * and it can be added to popContainer because setup removed the old one. Returning true
         * reports the window as created.
         */
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {

            if (!isPopup) {
                setupNewWindowWebView();

                bottomSheetLayout.setVisibility(View.VISIBLE);
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWindowWebView);
                resultMsg.sendToTarget();

                popWebView.setVisibility(View.GONE);

                popContainer.addView(newWindowWebView);
            }

            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            super.onProgressChanged(view, newProgress);
            if (!isPopup) {
                // The holder is shown for any value below 100 and hidden at 100. For example, 40
                // shows the bar at 40, and 100 sets the bar full and then hides it.
                if (newProgress < 100) {
                    progressBarHolder.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress);
                if (newProgress == 100) {
                    progressBarHolder.setVisibility(View.GONE);
                }
            } else {
                if (newProgress < 100) {
                    popProgressBarHolder.setVisibility(View.VISIBLE);
                }
                popProgressBar.setProgress(newProgress);
                if (newProgress == 100) {
                    popProgressBarHolder.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Any earlier callback that is still pending is answered with null before it is replaced.
         * A camera option is offered only when a camera app resolves and the photo file is
         * created; otherwise only the image picker appears. Returning true tells the WebView that
         * the app will answer the callback.
         */
        @Override
        public boolean onShowFileChooser(
                WebView webView, ValueCallback<Uri[]> filePathCallback,
                FileChooserParams fileChooserParams) {

            if (WebViewActivity.this.filePathCallback != null) {
                WebViewActivity.this.filePathCallback.onReceiveValue(null);
            }
            WebViewActivity.this.filePathCallback = filePathCallback;

            Intent takePictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                    takePictureIntent.putExtra("PhotoPath", cameraImagePath);
                } catch (IOException ex) {

                }

                if (photoFile != null) {
                    // EXTRA_OUTPUT makes the camera write into this file, and the stored URI lets
                    // onActivityResult return it when the camera sends no data.
                    cameraImagePath = "file:" + photoFile.getAbsolutePath();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                } else {
                    // A null intent leaves intentArray empty below, so the chooser shows only the
                    // image picker.
                    takePictureIntent = null;
                }
            }

            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");

            Intent[] intentArray;

            if (takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else {
                intentArray = new Intent[0];
            }

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            // The picker is the chooser's main intent, and the camera, if present, is added as an
            // extra initial choice.
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            startActivityForResult(chooserIntent, 1);

            return true;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        }

    }

    /**
     * Reset to false by each setupNewWindowWebView and set to true once GoogleRedirectClient moves
     * a Google page into popWebView, so only the first such page per window is moved.
     */
    boolean popLoaded = false;

    /**
     * While the sheet is not collapsed, Back first walks popWebView's history if it is visible,
     * then newWindowWebView's, and collapses and hides the sheet when there is no history left.
     * popWebView is checked first because after a Google hand-off it is the visible view. With the
     * sheet collapsed, Back walks the main history and then falls through to the default, which
     * leaves the activity.
     */
    @Override
    public void onBackPressed() {

        if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED) {

            if (popWebView != null && popWebView.getVisibility() == View.VISIBLE) {
                if (popWebView.canGoBack()) {
                    popWebView.goBack();
                } else {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    bottomSheetLayout.setVisibility(View.GONE);
                }

            } else if (newWindowWebView != null && newWindowWebView.getVisibility() == View.VISIBLE) {
                if (newWindowWebView.canGoBack()) {
                    newWindowWebView.goBack();
                } else {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    bottomSheetLayout.setVisibility(View.GONE);
                }

            } else {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                bottomSheetLayout.setVisibility(View.GONE);
            }
        } else {
            if (mainWebView.canGoBack()) {
                mainWebView.goBack();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);

        analytics = FirebaseAnalytics.getInstance(this);

        // Applies in-app defaults first, then fetches. fetch(1L) is passed 1 as a long, and activate()
        // runs only when the task reports success. Any exception from the fetch call is ignored, so the
        // defaults stay in effect.
        if (remoteConfig == null) {
            remoteConfig = FirebaseRemoteConfig.getInstance();
            remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
            try {
                remoteConfig.fetch(1L).addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {

                        if (task.isSuccessful()) {
                            remoteConfig.activate();

                        }
                    }
                });
            } catch (Exception e) {

            }
        }

        // The layout extends under the status bar, which is made transparent so the toolbar
        // background shows behind it.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        Toolbar toolbar = findViewById(R.id.toolbar);

        Intent intent = getIntent();

        context = this;

        // Values 1 to 5 pick the matching gradient, and any other value falls back to gradient 1.
        // For example, 7 gives gradient 1, while a missing extra defaults to 5.
        int gradientId = intent.getIntExtra("gradientValue", 5);

        switch (gradientId) {
            case 1:
                toolbar.setBackground(ContextCompat.getDrawable(context, R.drawable.background_gradient_1));
                break;
            case 2:
                toolbar.setBackground(ContextCompat.getDrawable(context, R.drawable.background_gradient_2));
                break;
            case 3:
                toolbar.setBackground(ContextCompat.getDrawable(context, R.drawable.background_gradient_3));
                break;
            case 4:
                toolbar.setBackground(ContextCompat.getDrawable(context, R.drawable.background_gradient_4));
                break;
            case 5:
                toolbar.setBackground(ContextCompat.getDrawable(context, R.drawable.background_gradient_5));
                break;
            default:
                toolbar.setBackground(ContextCompat.getDrawable(context, R.drawable.background_gradient_1));
        }

        appPreferences = new AppPreferences(this);

        coordinatorLayout = findViewById(R.id.layout);

        // These strings feed every user-agent string, so they must be read before any
        // setup*WebView call.
        webkitVersion = getResources().getString(R.string.webkit_version);
        chromeVersion = getResources().getString(R.string.chrome_version);
        chromeVersion = getResources().getString(R.string.firefox_version);

        mainWebView = findViewById(R.id.webView);

        popContainer = findViewById(R.id.webviewPopContainer);

        appTestToolbar = findViewById(R.id.appTestToolbar);
        webViewHolder = findViewById(R.id.webViewHolder);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        closeButton = findViewById(R.id.closeButton);
        refreshButton = findViewById(R.id.refreshButton);

        // Read here and loaded later by setupMainWebView.
        initialUrl = intent.getStringExtra("url");

        webViewParentLayout = findViewById(R.id.webViewParentLayout);
        noInternetLayout = findViewById(R.id.webViewNoInternetLayout);

        retryButton = findViewById(R.id.retryButton);

        // Loads the URL saved by showNoInternet when the network is back; otherwise it shows the
        // no-internet layout again with the same URL.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isNetworkAvailable(context)) {
                    webViewParentLayout.setVisibility(View.VISIBLE);
                    noInternetLayout.setVisibility(View.GONE);
                    mainWebView.loadUrl(currentUrl);
                } else {
                    showNoInternet(currentUrl);
                }
            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadPage();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

            // Both bars start visible at 24 of 100 until the first onProgressChanged call sets the
            // real value.
            progressBarHolder = findViewById(R.id.progressBarHolder);
            progressBar = findViewById(R.id.progressBar);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setMax(100);
            progressBar.setBackgroundColor(Color.WHITE);
            progressBar.setProgress(24);

            popProgressBarHolder = findViewById(R.id.progressBarHolderPop);
            popProgressBar = findViewById(R.id.progressBarPop);
            popProgressBar.setVisibility(View.VISIBLE);
            popProgressBar.setMax(100);
            popProgressBar.setBackgroundColor(Color.WHITE);
            popProgressBar.setProgress(24);

        // Both pop views must exist before the third-party cookie calls below, which take them as
        // arguments.
        setupNewWindowWebView();
        setupPopWebView();

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(mainWebView, true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(newWindowWebView, true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(popWebView, true);

        bottomSheetLayout = findViewById(R.id.newWindowBottomSheet);
        // The sheet starts collapsed with a 100-pixel peek; its layout is made visible only by
        // onCreateWindow.
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout);
        bottomSheetBehavior.setPeekHeight(100);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {

                // Any drag is forced back to expanded, so the user cannot drag the sheet shut; it
                // closes only through the close button, Back or window.close().
                if (newState == BottomSheetBehavior.STATE_DRAGGING) {

                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });

        // This handler collapses and hides the sheet, and ChromeClient.onCloseWindow triggers it
        // through performClick.
        popCloseButton = findViewById(R.id.popViewCloseButton);
        popCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                bottomSheetLayout.setVisibility(View.GONE);
            }
        });

        // Runs last because it may load the page or call showNoInternet, and its clients use the
        // sheet, pop views and progress bars bound above.
        setupMainWebView();
    }

    /**
     * isPopup selects whose user agent shouldOverrideUrlLoading rewrites; when it is true,
     * popWebView's settings change whichever view made the request. GoogleRedirectClient extends
     * this class.
     */
    class PageClient extends WebViewClient {

        boolean isPopup;

        PageClient(boolean isPopUp) {
            this.isPopup = isPopUp;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        @TargetApi(21)
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // The request-based overload forwards to the string overload, which defers to the
            // default, so no request is intercepted here.
            return shouldInterceptRequest(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The newer request-based overload forwards here, so both API levels share the string
            // overload's rules.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        @TargetApi(23)
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
        }

        /**
         * Facebook URLs ("facebook." or "fb.") switch the target view to the "wv"/"Version/4.0"
         * user agent, and any other URL switches it back to the plain one. This runs before every
         * decision below, including for URLs that are then blocked.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (url.contains("facebook.") || url.contains("fb.")) {
                if (isPopup) {
                    popWebView.getSettings().setUserAgentString(
                            "Mozilla/5.0 (Linux; Android  " + Build.VERSION.RELEASE + "; " + getDeviceName() + "; wv) AppleWebKit/" + webkitVersion + " (KHTML, like Gecko) Version/4.0 Chrome/" + chromeVersion + " Mobile Safari/" + webkitVersion);

                } else {
                    mainWebView.getSettings().setUserAgentString(
                            "Mozilla/5.0 (Linux; Android  " + Build.VERSION.RELEASE + "; " + getDeviceName() + "; wv) AppleWebKit/" + webkitVersion + " (KHTML, like Gecko) Version/4.0 Chrome/" + chromeVersion + " Mobile Safari/" + webkitVersion);

                }
            } else {
                if (isPopup) {
                    popWebView.getSettings().setUserAgentString(
                            "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + getDeviceName() + ") AppleWebKit/" + webkitVersion + " (KHTML, like Gecko) Chrome/" + chromeVersion + " Mobile Safari/" + webkitVersion);

                } else {
                    mainWebView.getSettings().setUserAgentString(
                            "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + getDeviceName() + ") AppleWebKit/" + webkitVersion + " (KHTML, like Gecko) Chrome/" + chromeVersion + " Mobile Safari/" + webkitVersion);

                }
            }

            // tel: opens the dialer and mailto: opens an email chooser; returning true keeps the
            // WebView from loading either.
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
                return true;
            } else if (url.startsWith("mailto:")) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse(url));
                startActivity(Intent.createChooser(intent, "Email via. . ."));
                return true;
            }

            if (isNetworkAvailable(WebViewActivity.this)) {

                String urlReplaced = url.replace("snapdeal://", "http://");

                URL urlUtil;
                try {
                    urlUtil = new URL(urlReplaced);
                    String protocol = urlUtil.getProtocol();

                    if (!(protocol.equals("http") || protocol.equals("https"))) {
                        return true;
                    }
                } catch (Exception e) {
                    return true;
                }

                if (urlReplaced.contains("apple.com") || urlReplaced.contains("market://")
                        || urlReplaced.contains("ad.apsalar.com") || urlReplaced.contains("app.adjust.com")
                        || urlReplaced.contains("://play.google.com") || urlReplaced.contains("appredirect")
                        || urlReplaced.contains("onelink.me") || urlReplaced.contains("measurementapi.com")) {

                    return true;
                } else {
                    return !urlReplaced.contains("http://") && !urlReplaced.contains("https://");
                }
            } else
                showNoInternet(url);

            // Offline, showNoInternet has already hidden the WebView area and saved the URL for
            // retry; returning false still lets the WebView attempt the load.
            return false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mainWebView.onPause();
        // pauseTimers applies to all WebViews in the process, not just mainWebView; onResume
        // reverses it.
        mainWebView.pauseTimers();
    }

    /**
     * onRequestPermissionsResult reacts only to requests made with this code.
     */
    private int permissionRequestCode = 23;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            // Only the first result is checked. An empty array, as from a cancelled request,
            // counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // after requesting permissions we are showing
                // users a toast message of permission granted.
                Toast.makeText(this, "Permission granted Now you can download the file", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "Oops you just denied the permission", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mainWebView.onResume();
        // Undoes onPause: resumes the main view and the process-wide WebView timers.
        mainWebView.resumeTimers();
    }


}
