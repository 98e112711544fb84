/*
 * Hosts three tab fragments in one container and swaps them when a tab is selected. It lazily
 * creates shared services (preferences, the regional API and remote config) that the fragments
 * reach through getters. Purchases go through Adapty: restorePurchases at creation removes ads
 * when the premium level is active. Each resume fetches the paywall and then its products, to show
 * the remove-ads price on the Words tab, and the purchase dialog uses the product kept from that
 * fetch. Permission results lead to enableReminder, which turns the reminder on and refreshes the
 * More tab's switch.
 */
package helium.wordoftheday.learnenglish.vocab;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.adapty.Adapty;
import com.adapty.models.AdaptyPaywall;
import com.adapty.models.AdaptyPaywallProduct;
import com.adapty.models.AdaptyProfile;
import com.adapty.utils.AdaptyResult;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;

import api.ApiClient;
import api.ApiService;
import helium.wordoftheday.learnfrench.bonjour.vocab.R;
import settings.more.FavoritesFragment;
import settings.more.MoreFragment;
import settings.more.WordOfTheDayFragment;

/**
 * The main screen: the Words, Saved and More tabs, the ad-free upgrade and the daily reminder's
 * permission. A launch from a widget row opens that word.
 */
public class NewMainActivity extends AppCompatActivity {
    /**
     * The request code that onRequestPermissionsResult matches to pick out the answer to this
     * permission request.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST = 1001;
    private static final String PAYWALL_ID = "gopro.basic";
    private static final String REMOVE_ADS_PRODUCT_ID = "remove_ads_499";

    AppPreferences appPreferences;
    ApiService regionalApi;
    FirebaseRemoteConfig remoteConfig;
    Snackbar snackbar;
    View rootLayout;
    /**
     * Set when the products fetch finds REMOVE_ADS_PRODUCT_ID, and null until then.
     */
    AdaptyPaywallProduct removeAdsProduct;

    WordOfTheDayFragment wordsFragment;
    FavoritesFragment favoritesFragment;
    MoreFragment moreFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_main);
        rootLayout = findViewById(R.id.parentLayout);

        // The fragments are built once and reused, so each tab keeps the same instance across
        // switches.
        wordsFragment = WordOfTheDayFragment.newInstance(this, this);
        favoritesFragment = FavoritesFragment.newInstance(this, this);
        moreFragment = MoreFragment.newInstance(this, this);
        // The array order matches the order the tabs are added below, so a tab's position indexes
        // its fragment.
        final Fragment[] tabFragments = {wordsFragment, favoritesFragment, moreFragment};

        TabLayout tabs = findViewById(R.id.tabs);
        tabs.addTab(tabs.newTab().setText("Words"));
        tabs.addTab(tabs.newTab().setText("Saved"));
        tabs.addTab(tabs.newTab().setText("More"));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tabFragments[tab.getPosition()]);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // The first added tab is selected before the listener is attached, so the first fragment
        // is shown here directly.
        showTab(wordsFragment);

        // A restore re-applies ad removal on a device whose premium level is active.
        Adapty.restorePurchases(this::handleProfileResult);
        // The launch intent itself may come from a widget row.
        openWidgetWord(getIntent());
    }

    /**
     * The paywall is asked for once the Words tab's list exists, to hand it the prices.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so the prices are fetched again each time the screen returns.
        Adapty.getPaywall(PAYWALL_ID, "en", this::handlePaywallResult);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // While the activity is already running, a new widget tap arrives here instead of through
        // onCreate.
        openWidgetWord(intent);
    }

    private void showTab(Fragment fragment) {
        // replace removes whichever fragment the container held, so only one tab's fragment is
        // attached at a time.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
    }

    /**
     * A tapped widget row carries its word; its description comes as the server sent it, in
     * Base64.
     */
    private void openWidgetWord(Intent intent) {
        // Plain launches carry no such flag and open nothing.
        if (!intent.getBooleanExtra("openedFromWidget", false)) {
            return;
        }
        Intent detail = new Intent(this, WordDetailActivity.class);
        // Every extra (title, date, link, gradient and the rest) is copied before the description
        // is replaced by its decoded form.
        detail.putExtras(intent);
        try {
            // A missing or invalid description throws here; the copied extra then stays as it was
            // and the detail screen still opens.
            byte[] html = Base64.decode(intent.getStringExtra("description"), Base64.DEFAULT);
            detail.putExtra("description", new String(html, StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
        startActivity(detail);
    }

    public AppPreferences getAppPreferences() {
        if (appPreferences == null) {
            // Created on first use and shared with the fragments afterwards.
            appPreferences = new AppPreferences(this);
        }
        return appPreferences;
    }

    public ApiService getRegionalApi() {
        if (regionalApi == null) {
            // Built once from the regional client; later calls reuse the same service.
            regionalApi = ApiClient.getRegionalClient().create(ApiService.class);
        }
        return regionalApi;
    }

    public FirebaseCrashlytics getCrashlyticsInstance() {
        return FirebaseCrashlytics.getInstance();
    }

    /**
     * Applies the in-app defaults and activates fetched values when a fetch succeeds.
     */
    public FirebaseRemoteConfig getRemoteConfig() {
        if (remoteConfig == null) {
            remoteConfig = FirebaseRemoteConfig.getInstance();
            remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
            // A minimum fetch interval of one second; values are activated only after a successful
            // fetch, so until then the defaults or earlier activated values apply.
            remoteConfig.fetch(1L).addOnCompleteListener(this, task -> {
                if (task.isSuccessful()) {
                    remoteConfig.activate();
                }
            });
        }
        return remoteConfig;
    }

    public void showSnackbar(CharSequence message, int duration, boolean showAction, CharSequence actionTitle, View.OnClickListener action) {
        // A visible snackbar is dismissed first, so only one shows at a time.
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
        snackbar = Snackbar.make(rootLayout, message, duration);
        // actionTitle and action are used only when showAction is true.
        if (showAction)
            snackbar.setAction(actionTitle, action);
        snackbar.show();
    }

    private void handleProfileResult(AdaptyResult<AdaptyProfile> result) {
        if (result instanceof AdaptyResult.Success) {
            // Only an active "premium" access level counts; a failed result or a missing level
            // leaves ads as they are.
            AdaptyProfile.AccessLevel premium = ((AdaptyResult.Success<AdaptyProfile>) result).getValue().getAccessLevels().get("premium");
            if (premium != null && premium.isActive()) {
                // false keeps the restore silent, without the congratulation snackbar.
                updateAdFreeState(false);
            }
        }
    }

    private void handlePaywallResult(AdaptyResult<AdaptyPaywall> paywall) {
        if (paywall instanceof AdaptyResult.Success) {
            // Products are fetched only for a paywall that loaded; a failure ends the chain with
            // no message.
            Adapty.getPaywallProducts(((AdaptyResult.Success<AdaptyPaywall>) paywall).getValue(), this::handleProductsResult);
        }
    }

    /**
     * The remove-ads price is shown against three times that price, a third of it.
     */
    private void handleProductsResult(AdaptyResult<List<AdaptyPaywallProduct>> result) {
        if (!(result instanceof AdaptyResult.Success)) {
            return;
        }
        for (AdaptyPaywallProduct product : ((AdaptyResult.Success<List<AdaptyPaywallProduct>>) result).getValue()) {
            if (product.getVendorProductId().equals(REMOVE_ADS_PRODUCT_ID)) {
                removeAdsProduct = product;
                BigDecimal amount = product.getPrice().getAmount();
                String finalPrice = product.getPrice().getLocalizedString();
                // For example, amount 4.99 in "$4.99" gives an original price of "$14.97", three
                // times the amount, with the same currency text around it.
                String originalPrice = finalPrice.replace(amount.toPlainString(), amount.multiply(BigDecimal.valueOf(3)).toPlainString());
                // "67" matches the two thirds saved when the final price is a third of the tripled
                // one.
                wordsFragment.updatePrices(originalPrice, finalPrice, "67");
            }
        }
    }

    /**
     * Offers the remove-ads product and buys it through the billing service.
     */
    public void showPurchaseDialog() {
        // Before the products fetch has set the product, the message shows no price.
        String price = removeAdsProduct == null ? "" : " for " + removeAdsProduct.getPrice().getLocalizedString();
        new AlertDialog.Builder(this)
                .setTitle("Remove ads")
                .setMessage("Pay once" + price + " and use " + getString(R.string.app_name) + " without ads, forever.")
                .setPositiveButton("Buy", (dialog, which) -> purchaseRemoveAds())
                .setNegativeButton("Not now", null)
                .show();
    }

    private void purchaseRemoveAds() {
        // The click is logged before the purchase starts, whatever its outcome.
        FirebaseAnalytics.getInstance(this).logEvent("iap_buy_clicked", null);
        try {
            Adapty.makePurchase(this, removeAdsProduct, result -> {
                if (result instanceof AdaptyResult.Success) {
                    updateAdFreeState(true);
                    FirebaseAnalytics.getInstance(this).logEvent("iap_complete_main", null);
                } else {
                    // Results that are neither a success nor an error are logged as
                    // "none_specified".
                    purchaseFailed(result instanceof AdaptyResult.Error
                            ? ((AdaptyResult.Error<AdaptyProfile>) result).getError().getMessage() : "none_specified");
                }
            });
        } catch (Exception e) {
            // Exceptions thrown by makePurchase itself get the same toast and analytics event as a
            // failed result.
            purchaseFailed(e.getMessage());
        }
    }

    private void purchaseFailed(String message) {
        Toast.makeText(this, "Error processing purchase! If your payment was deducted, please contact support@app.example", Toast.LENGTH_SHORT).show();
        Bundle bundle = new Bundle();
        bundle.putString("value", message);
        FirebaseAnalytics.getInstance(this).logEvent("subscription_error", bundle);
    }

    /**
     * Removes ads for good: stores the purchase and takes the upgrade rows out of the word list.
     */
    public void updateAdFreeState(boolean notify) {
        // notify is false for a silent restore and true after a fresh purchase.
        if (notify) {
            showSnackbar("Congrats! " + getString(R.string.app_name) + " is now ad-free.", Snackbar.LENGTH_LONG, false, null, null);
        }
        getAppPreferences().markAdsRemoved();
        wordsFragment.saveWords();
    }

    /**
     * Turns the daily reminder on once notifications may be posted, asking for the permission
     * where the SDK needs it when request is true.
     */
    public void checkNotificationPermission(boolean request) {
        // Below Android 13 (TIRAMISU), posting notifications needs no runtime permission, so the
        // reminder turns on at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            enableReminder();
        } else if (request) {
            // With request false, a missing permission leaves the reminder off and nothing is
            // asked.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array means the request was cancelled, and it is treated like a
        // denial.
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            enableReminder();
        } else if (requestCode == NOTIFICATION_PERMISSION_REQUEST && moreFragment.notificationSwitch != null) {
            // On a denial the switch is redrawn to match the stored state; the null check skips
            // this while the More tab has no switch.
            moreFragment.refreshNotificationSwitch();
        }
    }

    private void enableReminder() {
        getAppPreferences().enableNotifications();
        // The preference is turned on before the reminder service is enqueued, here with an empty
        // intent.
        AlarmstartService.enqueue(this, new Intent());
        // Skipped while the More tab has no switch.
        if (moreFragment.notificationSwitch != null) {
            moreFragment.refreshNotificationSwitch();
        }
    }
}
