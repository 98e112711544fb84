/*
 * Shows a swipeable pager of word cards, pages in more words from a country-dependent API, and
 * adds interstitial ads, in-app purchases and favorites on top. onCreate loads the mixed item list
 * either from the private file "currentSet" or from the intent extras, moves the pager to the
 * requested word id, and starts async work: a purchase restore, a paywall and product lookup
 * through Adapty, a Remote Config fetch and an interstitial preload. Each page change may request
 * the next page of words, show or preload an interstitial, and log an event. Fetched words are
 * appended to the shared words list and written back to "currentSet", which setAdFree also
 * rewrites after pruning. WordDetailAdapter is handed this activity, and purchase results flow
 * from startPurchase through handlePurchaseResult into setAdFree.
 */
package helium.wordoftheday.learnenglish.vocab;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.adapty.Adapty;
import com.adapty.errors.AdaptyError;
import com.adapty.models.AdaptyPaywall;
import com.adapty.models.AdaptyPaywallProduct;
import com.adapty.models.AdaptyProfile;
import com.adapty.utils.AdaptyResult;
import com.github.islamkhsh.CardSliderViewPager;
import com.github.islamkhsh.viewpager2.ViewPager2;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import helium.wordoftheday.learnfrench.bonjour.vocab.R;

import app.feed.AppInstallUtils;

import data.SavedWord;
import data.WordListResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import api.ApiClient;
import api.ApiService;

/**
 * Also acts as the TextToSpeech init listener, so onInit runs once the engine created in onCreate
 * is ready.
 */
public class NewWordDetailActivity extends AppCompatActivity implements TextToSpeech.OnInitListener {
    SavedWordsHelper favorites;
    TextToSpeech tts;
    Context context;
    FirebaseAnalytics analytics;
    /**
     * Paging cursor for loadMoreWords: the date of the last SavedWord in words, with its dashes
     * stripped. It is reset after every successful page.
     */
    private String lastWordKey;
    CoordinatorLayout rootLayout;
    Snackbar snackbar;
    AppPreferences appPreferences;
    FirebaseRemoteConfig remoteConfig;
    FirebaseCrashlytics crashlytics;
    ArrayList<String> countryCodes;
    String countryCode;
    private ApiService defaultApi;
    private ApiService regionalApi;
    /**
     * Holds SavedWord items and may also hold other kinds of item. The code here checks instanceof
     * or catches cast failures wherever the kind matters.
     */
    ArrayList<Object> words;
    WordDetailAdapter cardAdapter;
    InterstitialAd interstitialAd;
    AdaptyPaywallProduct annualProduct;
    AdaptyPaywallProduct semiannualProduct;
    AdaptyPaywallProduct monthlyProduct;
    AdaptyPaywallProduct removeAdsProduct;
    int wordId;
    FrameLayout overlay;
    /**
     * Set by handleProductsResult only while it iterates over at least one product, so an empty
     * product list leaves it false.
     */
    public boolean paywallLoaded = false;
    /**
     * These ids are compared against each product's vendor product id to fill the matching product
     * fields.
     */
    String monthlyProductId = "pro_monthly";
    String annualProductId = "pro_annual";
    String removeAdsProductId = "remove_ads_499";
    String paywallId = "gopro.basic";
    boolean initialPositionSet = false;
    /**
     * Guards loadMoreWords so that only one page request is in flight. Both network callbacks
     * clear it.
     */
    boolean loadingMoreWords = false;

    /**
     * Result of the Adapty.restorePurchases call made in onCreate. An active "premium" access
     * level marks ads removed without a snackbar, an inactive one calls markOlderThan16, and a
     * missing level or an error changes nothing.
     */
    private void handleProfileResult(AdaptyResult<AdaptyProfile> result)
    {
        if(result instanceof AdaptyResult.Success)
        {
            AdaptyProfile profile = ((AdaptyResult.Success<AdaptyProfile>) result).getValue();

            AdaptyProfile.AccessLevel premium = profile.getAccessLevels().get("premium");
            if (premium != null && premium.isActive())
            {
                // Passing false skips the congratulation snackbar but still marks ads removed,
                // drops any loaded interstitial and prunes and saves the list.
                setAdFree(false);
            }
            if (premium != null && !premium.isActive())
            {
                getAppPreferences().markOlderThan16();
            }
        } else if(result instanceof AdaptyResult.Error)
        {
            AdaptyError error = ((AdaptyResult.Error)result).getError();
        }
    }
    /**
     * Receives the product list for the paywall fetched in handlePaywallResult and stores the
     * recognised products in their fields. The price strings are rebuilt after each product from
     * all products found so far, so the call after the last product passes the complete set to the
     * adapter.
     */
    private void handleProductsResult(AdaptyResult<List<AdaptyPaywallProduct>> iterProducts)
    {
        if(iterProducts instanceof AdaptyResult.Success)
        {
            List<AdaptyPaywallProduct> products = ((AdaptyResult.Success<List<AdaptyPaywallProduct>>) iterProducts).getValue();
            for(AdaptyPaywallProduct product : products)
            {
                if(product.getVendorProductId().equals(removeAdsProductId))
                    removeAdsProduct = product;
                else if(product.getVendorProductId().equals(monthlyProductId))
                    monthlyProduct = product;
                else if(product.getVendorProductId().equals(annualProductId))
                    annualProduct = product;

                // All three strings start empty on each iteration, so a product that has not been
                // found yet, or a price containing a comma, reaches the adapter as "".
                String removeAdsPriceStr = "", removeAdsTriplePriceStr = "", monthlyProductPriceStr = "";

                if(removeAdsProduct != null)
                {
                    removeAdsPriceStr = removeAdsProduct.getPrice().getLocalizedString();

                    // The tripled price swaps the numeric part for three times its value. For
                    // example "$4.99" gives formatPrice(...,1) = "4.99" and formatPrice(...,3) =
                    // "14.97", producing "$14.97". The swap only matches when the string already
                    // shows two decimals, so "$5" stays "$5".
                    if(!removeAdsPriceStr.contains(","))
                        removeAdsTriplePriceStr = removeAdsPriceStr.replace(formatPrice(removeAdsPriceStr, 1), formatPrice(removeAdsPriceStr, 3));
                }

                if(monthlyProduct != null)
                {
                    monthlyProductPriceStr = monthlyProduct.getPrice().getLocalizedString();
                    monthlyProduct.getPrice().getAmount();

                    if(!monthlyProductPriceStr.contains(","))
                        monthlyProductPriceStr.replace(formatPrice(monthlyProductPriceStr, 1), formatPrice(monthlyProductPriceStr, 12));
                }

                if(appPreferences == null)
                {
                    appPreferences = new AppPreferences(context);
                }

                // Prices are pushed to the adapter only when shouldShowAds() returns false. The
                // same condition gates the ad loading elsewhere in this class.
                if(!appPreferences.shouldShowAds())
                    cardAdapter.setPrices(monthlyProductPriceStr, removeAdsPriceStr, removeAdsTriplePriceStr);

                paywallLoaded = true;
            }
        } else if(iterProducts instanceof AdaptyResult.Error)
        {
            AdaptyError error = ((AdaptyResult.Error)iterProducts).getError();
        }
    }

    /**
     * Second step of the paywall chain started in onCreate: a loaded paywall is passed to
     * getPaywallProducts, whose result goes to handleProductsResult. Errors stop the chain without
     * feedback.
     */
    private void handlePaywallResult(AdaptyResult<AdaptyPaywall> paywall)
    {
        if(paywall instanceof AdaptyResult.Success)
        {
            Adapty.getPaywallProducts(((AdaptyResult.Success<AdaptyPaywall>)paywall).getValue(), this::handleProductsResult);
        } else if(paywall instanceof AdaptyResult.Error)
        {
            AdaptyError error = ((AdaptyResult.Error)paywall).getError();
        }
    }

    /**
     * len is the pack length given to startPurchase and is only logged here. Every outcome hides
     * the adapter's progress indicator. Success makes the app ad-free with a snackbar, and any
     * other result shows a toast and logs "subscription_error".
     */
    private void handlePurchaseResult(int len, AdaptyResult<AdaptyProfile> result)
    {
        if(result instanceof AdaptyResult.Success)
        {
            cardAdapter.hideProgress();
            setAdFree(true);

            if (analytics == null) {
                analytics = FirebaseAnalytics.getInstance(this);
            }

            getAppPreferences().markOlderThan16Check();

            Bundle bundle = new Bundle();
            bundle.putString("value", String.valueOf(len));
            analytics.logEvent("iap_complete_worddetail", bundle);

        } else if(result instanceof AdaptyResult.Error) {
            AdaptyError error = ((AdaptyResult.Error)result).getError();

            cardAdapter.hideProgress();
            Toast.makeText(NewWordDetailActivity.this, "Error processing purchase! If your payment was deducted, please contact support@app.example", Toast.LENGTH_SHORT).show();
            if (analytics == null) {
                analytics = FirebaseAnalytics.getInstance(this);
            }
            Bundle bundle = new Bundle();
            bundle.putString("value", String.valueOf(error.getMessage()));
            analytics.logEvent("subscription_error", bundle);
        } else {
            cardAdapter.hideProgress();
            Toast.makeText(NewWordDetailActivity.this, "Error processing purchase! If your payment was deducted, please contact support@app.example", Toast.LENGTH_SHORT).show();
            if (analytics == null) {
                analytics = FirebaseAnalytics.getInstance(this);
            }
            Bundle bundle = new Bundle();
            bundle.putString("value", "none_specified");
            analytics.logEvent("subscription_error", bundle);
        }
    }
    /**
     * Requests at most one interstitial at a time, and at most once every 50 seconds, using the
     * "interstitialReload" timestamp in preferences. onCreate resets that timestamp to 0 so the
     * first request always passes the check. A failed load calls back in here, but the timestamp
     * was just saved, so it is not retried at once. For example, a failure 3 seconds after the
     * request gives reloadSeconds 3, which is below 50, and nothing is sent.
     */
    private void loadInterstitial()
    {
        if(appPreferences == null)
            appPreferences = new AppPreferences(NewWordDetailActivity.this);

        if(!appPreferences.shouldShowAds())
        {
            int currentTime = AppInstallUtils.currentTimeSeconds();
            int reloadSeconds = currentTime - appPreferences.getIntValue("interstitialReload");
            if(reloadSeconds >= 50)
            {
                // Skips the request while an ad is still held. The callbacks below clear the field
                // after the ad is dismissed or fails to show, which lets the next call load a new
                // one.
                if (interstitialAd == null) {
                    appPreferences.saveInt("interstitialReload",currentTime);
                    Log.e("interstitial ad load", "requested");
                    AdRequest adRequest = new AdRequestFactory().create(NewWordDetailActivity.this);
                    InterstitialAd.load(NewWordDetailActivity.this,
                            getResources().getString(R.string.worddetail_screen_interstitial_ad_unit_id),
                            adRequest, new InterstitialAdLoadCallback() {
                                @Override
                                public void onAdLoaded(@NonNull InterstitialAd nextInterstitialAd) {
                                    Log.e("interstitial ad load", "success");
                                    interstitialAd = nextInterstitialAd;

                                    nextInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                        @Override
                                        public void onAdClicked() {
                                            if (analytics == null) {
                                                analytics = FirebaseAnalytics.getInstance(NewWordDetailActivity.this);
                                            }
                                            Bundle bundle = new Bundle();
                                            bundle.putString("ad_unit_name", "DetailScreenInterstitial");
                                            analytics.logEvent("clicked_admob_interstitial", bundle);
                                        }
                                        @Override
                                        public void onAdDismissedFullScreenContent() {
                                            // Cleared before reloading, because the request below
                                            // is skipped while interstitialAd is non-null.
                                            interstitialAd = null;
                                            if (analytics == null) {
                                                analytics = FirebaseAnalytics.getInstance(NewWordDetailActivity.this);
                                            }
                                            Bundle bundle = new Bundle();
                                            bundle.putString("ad_unit_name", "DetailScreenInterstitial");
                                            analytics.logEvent("closed_admob_interstitial", bundle);
                                            loadInterstitial();
                                        }
                                        @Override
                                        public void onAdFailedToShowFullScreenContent(AdError adError)
                                        {
                                            interstitialAd = null;

                                            if (analytics == null) {
                                                analytics = FirebaseAnalytics.getInstance(NewWordDetailActivity.this);
                                            }
                                            Bundle bundle = new Bundle();
                                            bundle.putString("ad_unit_name", "DetailScreenInterstitial");
                                            analytics.logEvent("failed_admob_interstitial", bundle);

                                            loadInterstitial();
                                        }
                                        @Override
                                        public void onAdImpression()
                                        {
                                            if (analytics == null) {
                                                analytics = FirebaseAnalytics.getInstance(NewWordDetailActivity.this);
                                            }
                                            Bundle bundle = new Bundle();
                                            bundle.putString("ad_unit_name", "DetailScreenInterstitial");
                                            analytics.logEvent("impression_admob_interstitial", bundle);
                                        }
                                        @Override
                                        public void onAdShowedFullScreenContent() {
                                            if (analytics == null) {
                                                analytics = FirebaseAnalytics.getInstance(NewWordDetailActivity.this);
                                            }
                                            Bundle bundle = new Bundle();
                                            bundle.putString("ad_unit_name", "DetailScreenInterstitial");
                                            analytics.logEvent("showed_admob_interstitial", bundle);
                                        }
                                    });
                                }

                                @Override
                                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                    interstitialAd = null;
                                    loadInterstitial();
                                }
                            });
                }
            }
        }
    }


    /**
     * Shows the held interstitial if one has loaded. The show count is incremented whenever
     * shouldShowAds() returns false, even if no ad was ready.
     */
    private void showInterstitial()
    {
        if(appPreferences == null)
        {
            appPreferences = new AppPreferences(NewWordDetailActivity.this);
        }

        if(!appPreferences.shouldShowAds())
        {
            if (interstitialAd != null) {
                interstitialAd.show(NewWordDetailActivity.this);
            }

            appPreferences.incrementAdShowCount();
        }
    }


    /**
     * Only one snackbar is kept: any visible one is dismissed before the new one is created. The
     * action is attached only when showAction is true.
     */
    public void showSnackbar(CharSequence message, int duration, boolean showAction, CharSequence actionTitle, View.OnClickListener action)
    {
        dismissSnackbar();
        snackbar = Snackbar.make(rootLayout, message, duration);
        if(showAction)
            snackbar.setAction(actionTitle, action);
        snackbar.show();
    }

    /**
     * Sees every touch before child views such as the pager consume it, so any tap or swipe
     * anywhere hides the first-run overlay.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if(overlay != null && overlay.getVisibility() == View.VISIBLE)
            overlay.setVisibility(View.GONE);
        return super.dispatchTouchEvent(event);
    }

    /**
     * Extracts the last numeric token in the string, multiplies it by x and formats it with two
     * decimals. For "US$ 9.99" and x = 12 the regex matches "9.99", giving 119.88 and the result
     * "119.88". A string with no digits yields "0.00". Commas split the number into separate
     * tokens, so "1,299.00" would read as 299.00.
     */
    public String formatPrice(String cappedPrice, int x)
    {
        DecimalFormat priceFormatter = new DecimalFormat("0.00"); //format it to 2 decimal places
        Matcher matching = Pattern.compile("[-]?[0-9]*\\.?[0-9]+").matcher(cappedPrice);

        float price = 0;
        while (matching.find())
        {
            price = Float.parseFloat(matching.group());
        }

        float finalPrice = price*x;

        return priceFormatter.format(finalPrice);
    }

    /**
     * Builds the default Retrofit service on first use and reuses it afterwards.
     */
    public ApiService getDefaultApi() {
        if (defaultApi == null) {
            Retrofit retrofit = ApiClient.getDefaultClient();
            defaultApi = retrofit.create(ApiService.class);
        }
        return defaultApi;
    }

    /**
     * Picks the regional API when the device country code is in the list below, and the default
     * API otherwise. Both services are created lazily and cached in their fields.
     */
    public ApiService getApi() {
        // Countries that are served by the regional API
        if (countryCodes == null) {
            countryCodes = new ArrayList<>();
            countryCodes.add("us");
            countryCodes.add("ca");
            countryCodes.add("br");
            countryCodes.add("mx");
            countryCodes.add("co");
            countryCodes.add("ar");
            countryCodes.add("pe");
            countryCodes.add("ve");
            countryCodes.add("cl");
            countryCodes.add("ec");
            countryCodes.add("gt");
            countryCodes.add("cu");
            countryCodes.add("do");
            countryCodes.add("ht");
            countryCodes.add("pr");
            countryCodes.add("jm");
            countryCodes.add("tt");
            countryCodes.add("gy");
            countryCodes.add("bs");
            countryCodes.add("bz");
            countryCodes.add("bb");
            countryCodes.add("gy");
        }
        if (countryCodes.contains(getCountryCode())) {
            if (regionalApi == null) {
                Retrofit retrofit = ApiClient.getRegionalClient();
                regionalApi = retrofit.create(ApiService.class);
            }
            return regionalApi;
        } else {
            return getDefaultApi();
        }
    }

    public AppPreferences getAppPreferences()
    {
        if(appPreferences == null)
            appPreferences = new AppPreferences(context);

        return appPreferences;
    }

    /**
     * Uses the SIM country ISO first, then the network country ISO, and falls back to "in" when
     * both are empty or the lookup throws. A non-empty value is cached in countryCode, so later
     * calls skip the telephony lookups. The result is lower-cased so it matches the lower-case
     * codes in getApi.
     */
    public String getCountryCode() {
        if (countryCode == null || countryCode.trim().length() <= 0) {
            TelephonyManager tm = null;
            try {
                tm = (TelephonyManager) NewWordDetailActivity.this.getSystemService(Context.TELEPHONY_SERVICE);
                countryCode = tm.getSimCountryIso();
            } catch (Exception e) {
                crashlytics.recordException(e);
            }
        }
        if (countryCode == null || countryCode.trim().length() <= 0) {
            try {
                TelephonyManager tm = (TelephonyManager) NewWordDetailActivity.this.getSystemService(Context.TELEPHONY_SERVICE);
                countryCode = tm.getNetworkCountryIso();
            } catch (Exception e) {
                crashlytics.recordException(e);
                countryCode = "in";
            }
        }
        if (countryCode == null || countryCode.trim().length() <= 0) {
            countryCode = "in";
        }
        return countryCode.toLowerCase();
    }

    /**
     * A word counts as a favorite when SavedWordsHelper finds a stored entry with its id.
     */
    public boolean isFavorite(int wordId) {
        return favorites.findWordById(wordId) != null;
    }

    @Override
    public void onBackPressed() {
        // Gives the interstitial a chance to show before the activity finishes.
        showInterstitial();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(appPreferences == null)
        {
            appPreferences = new AppPreferences(NewWordDetailActivity.this);
        }

        // Resets the throttle timestamp before anything calls loadInterstitial, so the preload
        // below is not blocked by a request made less than 50 seconds ago on an earlier screen.
        appPreferences.saveInt("interstitialReload", 0);

        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_new_word_detail);

        FirebaseAnalytics.getInstance(NewWordDetailActivity.this).logEvent("new_word_detail_screen_opened", null);

        rootLayout = findViewById(R.id.parentLayout);
        overlay = findViewById(R.id.information_overlay);

        if(remoteConfig == null) {
            remoteConfig = FirebaseRemoteConfig.getInstance();
            remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
            try {
                // Asks Remote Config for values with a 1 second minimum fetch interval and
                // activates them once the fetch succeeds. A failed or throwing fetch leaves the
                // defaults from remote_config_defaults in place.
                remoteConfig.fetch(1L)
                        .addOnCompleteListener(NewWordDetailActivity.this, new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) {
                                    remoteConfig.activate();
                                }
                            }
                        });
            } catch(Exception e) {
            }
        }

        if(!appPreferences.shouldShowAds())
            loadInterstitial();

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // Starts the purchase restore, which finishes asynchronously in handleProfileResult.
        Adapty.restorePurchases(this::handleProfileResult);

        // Registers a fallback paywall definition with Adapty before getPaywall is requested later
        // in this method. It lists the same vendor product ids that handleProductsResult looks
        // for.
        Adapty.setFallbackPaywalls("{\"data\":[{\"type\":\"adapty_inapps_fallback_paywalls\",\"id\":\"5c7cab5d-2e4c-464d-adc3-7782eaf1c6f1\",\"attributes\":{\"developer_id\":\"gopro.basic\",\"revision\":1,\"variation_id\":\"e3b3481f-54a1-4544-8c11-0c5f5d731599\",\"ab_test_name\":\"Go Pro\",\"paywall_name\":\"Go Pro\",\"paywall_updated_at\":1684230960042,\"products\":[{\"title\":null,\"is_consumable\":false,\"vendor_product_id\":\"pro_monthly\",\"promotional_offer_id\":null,\"introductory_offer_eligibility\":false,\"promotional_offer_eligibility\":false,\"timestamp\":1684231798563},{\"title\":null,\"is_consumable\":false,\"vendor_product_id\":\"pro_annual\",\"promotional_offer_id\":null,\"introductory_offer_eligibility\":false,\"promotional_offer_eligibility\":false,\"timestamp\":1684231798563},{\"title\":null,\"is_consumable\":false,\"vendor_product_id\":\"remove_ads_499\",\"promotional_offer_id\":null,\"introductory_offer_eligibility\":false,\"promotional_offer_eligibility\":false,\"timestamp\":1684231798563}],\"is_promo\":false,\"visual_paywall\":null,\"custom_payload\":null,\"remote_config\":{\"lang\":\"en\",\"data\":\"\"},\"use_paywall_builder\":null}}],\"meta\":{\"products\":[{\"title\":null,\"is_consumable\":false,\"vendor_product_id\":\"pro_annual\",\"introductory_offer_eligibility\":false,\"promotional_offer_eligibility\":false,\"timestamp\":1684231798580},{\"title\":null,\"is_consumable\":false,\"vendor_product_id\":\"remove_ads_499\",\"introductory_offer_eligibility\":false,\"promotional_offer_eligibility\":false,\"timestamp\":1684231798580},{\"title\":null,\"is_consumable\":false,\"vendor_product_id\":\"pro_semiannual\",\"introductory_offer_eligibility\":false,\"promotional_offer_eligibility\":false,\"timestamp\":1684231798580},{\"title\":null,\"is_consumable\":false,\"vendor_product_id\":\"pro_monthly\",\"introductory_offer_eligibility\":false,\"promotional_offer_eligibility\":false,\"timestamp\":1684231798580}],\"version\":1}}");

        analytics = FirebaseAnalytics.getInstance(this);
        crashlytics = FirebaseCrashlytics.getInstance();

        if(appPreferences == null)
        {
            appPreferences = new AppPreferences(this);
        }

        context = this;
        tts = new TextToSpeech(this, this);
        favorites = new SavedWordsHelper(context);

        Bundle extras = getIntent().getExtras();

        // With "useFile" true, which is the default, the list comes from the private file;
        // otherwise it comes from the serialized "words" extra. "wordId" picks the card to open on
        // and defaults to 0.
        boolean usesSaved = extras.getBoolean("useFile", true);
        wordId = extras.getInt("wordId", 0);

        if(usesSaved)
        {
            words = loadSavedWords();
        } else {
            words = (ArrayList<Object>) extras.getSerializable("words");
        }
        // Without a saved list there is no card to show.
        if(words == null) {
            finish();
            return;
        }

        // The cursor comes from the last item. If that item is not a SavedWord, the cast throws
        // and the second-to-last item is used instead.
        try {
            lastWordKey = ((SavedWord) words.get(words.size() - 1)).date.replace("-", "");
        } catch (Exception e)
        {
            lastWordKey = ((SavedWord) words.get(words.size() - 2)).date.replace("-", "");
        }

        cardAdapter = new WordDetailAdapter(NewWordDetailActivity.this, NewWordDetailActivity.this, words);
        final CardSliderViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(cardAdapter);

        // The pager starts at item 0. If that item is not the requested word, the scan counts
        // every item, including those that are not words, so idx equals the adapter position. With
        // no match the pager stays at 0, and if the id appears more than once the last match wins
        // because the loop does not break.
        if(!initialPositionSet) {
            if (((SavedWord) words.get(viewPager.getCurrentItem())).id == wordId)
            {
                initialPositionSet = true;
            } else {
                int idx = 0;
                for (Object item : words) {
                    if (!(item instanceof SavedWord)) {
                        // This item is not a SavedWord
                        idx++;
                        continue;
                    }

                    SavedWord swItem = (SavedWord) item;
                    if (swItem.id == wordId) {
                        viewPager.setCurrentItem(idx);
                        initialPositionSet = true;
                    }
                    idx++;
                }
            }
        }

        // First step of the paywall chain, which continues in handlePaywallResult and then
        // handleProductsResult.
        Adapty.getPaywall(paywallId, "en", this::handlePaywallResult);


        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback()
        {
            @Override
            public void onPageSelected(int pos)
            {
                // Requests more words when fewer than 7 items remain. For example, with 30 items,
                // selecting position 24 gives 6 and triggers loadMoreWords.
                int countFromEnd = words.size() - pos;
                if(countFromEnd < 7)
                {
                    loadMoreWords();
                }

                if(appPreferences == null)
                {
                    appPreferences = new AppPreferences(context);
                }

                if(!appPreferences.shouldShowAds())
                {
                    // An interstitial is shown on positions with remainder 2 when divided by 3. Of
                    // the excluded positions only 11 has that remainder, so ads show at 2, 5, 8,
                    // 14, 17 and so on, and every other swipe preloads an ad instead.
                    if(pos%3 == 2 && !(pos == 1 || pos == 11 || pos == 21))
                    {
                        showInterstitial();
                    } else {
                        loadInterstitial();
                    }
                }

                FirebaseAnalytics.getInstance(context).logEvent("word_card_swiped", null);
                super.onPageSelected(pos);
            }
        });

        // The information overlay is shown only on the first opening. The flag is saved at once,
        // so later openings skip it even if the overlay was never touched.
        if(!getAppPreferences().isOverlayShown()) {
            overlay.setVisibility(View.VISIBLE);
            getAppPreferences().setOverlayShown();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the speech engine created in onCreate.
        if (tts != null) {
            tts.shutdown();
        }

    }

    /**
     * Tries a French locale first, then the device default, then Locale.ROOT, and stops at the
     * first one that is neither missing data nor unsupported. Nothing is set when the engine fails
     * to initialise.
     */
    @Override
    public void onInit(int status) {

        if (status == TextToSpeech.SUCCESS) {

            Locale frenchLocale = new Locale("fr", "FR");
            int result = tts.setLanguage(frenchLocale);

            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                result = tts.setLanguage(Locale.getDefault());
            }

            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                tts.setLanguage(Locale.ROOT);
            }
        }

    }

    /**
     * Catches touches that no child view consumed. dispatchTouchEvent already hides the overlay
     * for all touches.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(overlay != null && overlay.getVisibility() == View.VISIBLE)
            overlay.setVisibility(View.GONE);

        return super.onTouchEvent(event);
    }

    public void loadMoreWords() {
        // Paging stops once the list holds 100 items, which caps both memory use and network
        // calls. One page is asked for at a time, so swipes before it returns send no repeats.
        if(words.size() >= 100 || loadingMoreWords) {
            return;
        }
        loadingMoreWords = true;
        // The request time and a token hash built from it are sent together with the cursor.
        final int requestTime = AppInstallUtils.currentTimeSeconds();
        final String requestHash = AppInstallUtils.buildTokenHash(context, requestTime);

        ApiService apiService = getApi();

        Call<WordListResponse> call = apiService.getMoreWords(lastWordKey, requestTime, requestHash);
        call.enqueue(new Callback<WordListResponse>() {
            @Override
            public void onResponse(Call<WordListResponse> call, Response<WordListResponse> response) {
                loadingMoreWords = false;

                try {
                    // A null body throws here and is caught below. The flag has already been
                    // cleared, so a later swipe can retry.
                    int oldSize = words.size();
                    ArrayList<SavedWord> additionalWords = response.body().words;
                    int thisAdd = additionalWords.size();

                    if(additionalWords.size() > 0) {
                        words.addAll(additionalWords);
                        // Refreshes from the previous last item through just past the new items.
                        // For example, oldSize 30 with 10 added refreshes 29 to 41.
                        cardAdapter.refreshRange(oldSize-1, oldSize + thisAdd + 1);

                        // Moves the cursor to the newest item, so the next page continues after
                        // it.
                        lastWordKey = ((SavedWord) words.get(words.size() - 1)).date.replace("-", "");

                        Gson gson = new Gson();
                        // Private mode overwrites the file. This is the same file
                        // loadSavedWords reads, so the extended list is what the next screen opens
                        // with.
                        FileOutputStream ofs = context.openFileOutput("currentSet", Context.MODE_PRIVATE);
                        ofs.write(gson.toJson(words).getBytes());
                        ofs.close();
                    }

                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<WordListResponse> call, Throwable t) {
                loadingMoreWords = false;
                t.printStackTrace();
            }
        });
    }

    /**
     * len selects the product: 1 is monthly, 6 is semiannual, 12 is annual, and any other value
     * such as 0 is the remove-ads purchase. The analytics event name depends on
     * markOlderThan16Check. Progress is shown first and is hidden in handlePurchaseResult or in
     * the catch block below.
     */
    public void startPurchase(int len) {
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(this);
        }

        cardAdapter.showProgress();

        if(getAppPreferences().markOlderThan16Check())
        {
            Bundle bundle = new Bundle();
            bundle.putString("pack_length", String.valueOf(len));
            analytics.logEvent("unlock_pro_clicked_word_detail_activity", bundle);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("pack_length", String.valueOf(len));
            analytics.logEvent("iap_buy_clicked", bundle);
        }

        AdaptyPaywallProduct product;
        switch (len) {
            case 1:
                product = monthlyProduct;
                break;
            case 6:
                product = semiannualProduct;
                break;
            case 12:
                product = annualProduct;
                break;

            default:
                product = removeAdsProduct;
        }


        try {
            // The lambda captures len so that handlePurchaseResult can log it once Adapty reports
            // the outcome.
            Adapty.makePurchase(this, product, result -> handlePurchaseResult(len, result));
        } catch(Exception e) {
            cardAdapter.hideProgress();
            Toast.makeText(NewWordDetailActivity.this, "Error processing purchase! If your payment was deducted, please contact support@app.example", Toast.LENGTH_SHORT).show();
            if (analytics == null) {
                analytics = FirebaseAnalytics.getInstance(this);
            }
            Bundle bundle = new Bundle();
            bundle.putString("value", e.getMessage());
            analytics.logEvent("subscription_error", bundle);
        }
    }

    /**
     * Marks ads removed and drops any loaded interstitial. It then prunes the words list and saves
     * it to "currentSet", so later openings read the pruned list. notify controls only the
     * snackbar.
     */
    public void setAdFree(boolean notify) {
        if(notify) {
            String appname = getResources().getString(R.string.app_name);
            showSnackbar("Congrats! " + appname + " is now ad-free.", Snackbar.LENGTH_LONG,
                    false, null, null);
        }

        if(appPreferences == null)
        {
            appPreferences = new AppPreferences(NewWordDetailActivity.this);
        }

        appPreferences.markAdsRemoved();

        if(interstitialAd != null)
        {
            interstitialAd = null;
        }

        // Drop non-word cards and empty words among the first 25 items
        int idx = 0;
        // Items are collected first and removed after the loop, because removing from words during
        // the for-each would throw ConcurrentModificationException. Only the first 25 items are
        // checked, so items that are not words further down remain.
        ArrayList<Object> badContents = new ArrayList<>();
        for (Object item : words) {
            idx = idx + 1;
            if(idx > 25)
                break;

            if (!(item instanceof SavedWord)) {
                badContents.add(item);
            } else {
                SavedWord swItem = (SavedWord) item;
                if (swItem.word.length() <= 0) {
                    badContents.add(item);
                }
            }
        }

        if(badContents.size() > 0)
        {
            for(Object item : badContents)
            {
                // remove(Object) deletes the first equal element, so each collected item removes
                // one entry.
                words.remove(item);
            }

            // After removals, the adapter refreshes positions 1, 11 and 21.
            cardAdapter.refreshCard(1);
            cardAdapter.refreshCard(11);
            cardAdapter.refreshCard(21);
        }

        try {
            Gson gson = new Gson();
            // Rewrites the same file that loadSavedWords reads. Write errors are ignored, so the
            // saved file may not match the list in memory.
            FileOutputStream ofs = context.openFileOutput("currentSet", Context.MODE_PRIVATE);
            ofs.write(gson.toJson(words).getBytes());
            ofs.close();
        } catch(Exception e)
        {

        }
    }

    public void dismissSnackbar() {
        if(snackbar != null && snackbar.isShown()){
            snackbar.dismiss();
        }
    }

    /**
     * Adds the word when no entry has its id and removes it otherwise, with a toast and an
     * analytics event either way.
     */
    public void toggleFavorite(SavedWord item) {
        int wid = item.id;
        String w = item.word;
        if(favorites.findWordById(wid) == null) {
            int currentCount = favorites.getCount();

            if(appPreferences == null)
                appPreferences = new AppPreferences(context);

            // When shouldShowAds() returns false, saving stops at 10 favorites. With 10 already
            // stored, the next add only shows the Pro dialog and saves nothing. Removing is never
            // limited.
            if(!appPreferences.shouldShowAds() && currentCount >= 10) {
                Bundle bundle = new Bundle();
                bundle.putString("word", item.word);
                bundle.putString("source", item.source);
                FirebaseAnalytics.getInstance(context).logEvent("favorites_limit_hit", bundle);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle("Get Pro Version!")
                        .setMessage("You can save only upto 10 favorites on the free version. To save more, get the Pro version now.")
                        .show();
            } else {
                favorites.saveWord(item);
                Bundle bundle = new Bundle();
                bundle.putString("word", item.word);
                bundle.putString("source", item.source);
                FirebaseAnalytics.getInstance(context).logEvent("saved_favorite", bundle);
                Toast.makeText(context, "Saved " + w, Toast.LENGTH_LONG).show();
            }
        } else {
            favorites.deleteWord(wid);
            Bundle bundle = new Bundle();
            bundle.putString("word", item.word);
            bundle.putString("source", item.source);
            FirebaseAnalytics.getInstance(context).logEvent("favorite_removed", bundle);
            Toast.makeText(context, "Removed " + w + " from saved words!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the whole private file, joining its lines without separators, which keeps Gson's
     * single-line JSON intact. It parses the text as a SavedWord array and returns it as a
     * growable ArrayList, so loadMoreWords can append to it. Any failure, such as a missing file,
     * returns null, which makes onCreate finish the activity.
     */
    public ArrayList<Object> loadSavedWords() {
        try
        {
            InputStream inputStream = context.openFileInput("currentSet");

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();

                String jsonData = stringBuilder.toString();
                Gson gson = new Gson();
                SavedWord[] tempWords = gson.fromJson(jsonData, SavedWord[].class);

                List<SavedWord> tempWordsList = Arrays.asList(tempWords);
                return new ArrayList<>(tempWordsList);
            }
        } catch (Exception e) {
            Log.e(">30 check", e.getMessage());
            e.printStackTrace();
        }

        return null;
    }
}
