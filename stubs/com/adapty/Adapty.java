/*
 * Stand-in for the Adapty billing SDK, which no registry here serves. It reaches no store: it
 * reads the fallback paywalls it is given, offers only the products a test hands it, restores a
 * profile with no access and completes no purchase. Only a test's own call to setStoreForTests
 * can make it offer priced products or answer a purchase as paid. Like the billing service, it
 * answers after the call returns, on the main thread.
 */
package com.adapty;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.adapty.errors.AdaptyError;
import com.adapty.models.AdaptyPaywall;
import com.adapty.models.AdaptyPaywallProduct;
import com.adapty.models.AdaptyProfile;
import com.adapty.utils.AdaptyLogLevel;
import com.adapty.utils.AdaptyResult;
import com.adapty.utils.ResultCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Adapty {
    private static final Map<String, List<String>> fallbackPaywalls = new HashMap<>();
    private static List<AdaptyPaywallProduct> storeProducts = Collections.emptyList();
    private static String paidAccessLevel;
    private static final Map<String, AdaptyProfile.AccessLevel> accessLevels = new HashMap<>();

    private Adapty() {
    }

    /**
     * This ignores the key and sets nothing up, unlike Adapty, whose activate starts the SDK with
     * that key.
     */
    public static void activate(Context context, String publicSdkKey) {
    }

    public static void setLogLevel(AdaptyLogLevel level) {
    }

    /**
     * Test hook: the products the store offers and the access level a purchase grants (null: no
     * purchase completes). Nothing in the app calls it.
     */
    public static void setStoreForTests(List<AdaptyPaywallProduct> products, String grantedAccessLevel) {
        storeProducts = new ArrayList<>(products);
        paidAccessLevel = grantedAccessLevel;
        accessLevels.clear();
    }

    /**
     * Reads the paywalls' developer ids and product ids from the fallback JSON.
     */
    public static void setFallbackPaywalls(String json) {
        try {
            JSONArray data = new JSONObject(json).getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject attributes = data.getJSONObject(i).getJSONObject("attributes");
                JSONArray products = attributes.getJSONArray("products");
                List<String> ids = new ArrayList<>();
                for (int j = 0; j < products.length(); j++) {
                    ids.add(products.getJSONObject(j).getString("vendor_product_id"));
                }
                fallbackPaywalls.put(attributes.getString("developer_id"), ids);
            }
        } catch (Exception e) {
            fallbackPaywalls.clear();
        }
    }

    /**
     * The paywall from the fallback paywalls; without one, the paywall offers what the store has.
     */
    public static void getPaywall(String id, String locale, ResultCallback<AdaptyPaywall> callback) {
        List<String> productIds = fallbackPaywalls.get(id);
        if (productIds == null && !storeProducts.isEmpty()) {
            productIds = new ArrayList<>();
            for (AdaptyPaywallProduct product : storeProducts) {
                productIds.add(product.getVendorProductId());
            }
        }
        if (productIds == null) {
            answer(callback, new AdaptyResult.Error<>(new AdaptyError("No paywall " + id)));
        } else {
            answer(callback, new AdaptyResult.Success<>(new AdaptyPaywall(productIds)));
        }
    }

    /**
     * The paywall's products that the store offers.
     */
    public static void getPaywallProducts(AdaptyPaywall paywall, ResultCallback<List<AdaptyPaywallProduct>> callback) {
        List<AdaptyPaywallProduct> offered = new ArrayList<>();
        for (AdaptyPaywallProduct product : storeProducts) {
            if (paywall.getProductIds().contains(product.getVendorProductId())) {
                offered.add(product);
            }
        }
        answer(callback, new AdaptyResult.Success<>(offered));
    }

    public static void restorePurchases(ResultCallback<AdaptyProfile> callback) {
        answer(callback, new AdaptyResult.Success<>(new AdaptyProfile(new HashMap<>(accessLevels))));
    }

    /**
     * Access is granted with no store or payment step, unlike Adapty, which opens the store's
     * billing flow.
     */
    public static void makePurchase(Activity activity, AdaptyPaywallProduct product, ResultCallback<AdaptyProfile> callback) {
        if (product == null || paidAccessLevel == null || !storeProducts.contains(product)) {
            answer(callback, new AdaptyResult.Error<>(new AdaptyError("The store is not available.")));
            return;
        }
        accessLevels.put(paidAccessLevel, new AdaptyProfile.AccessLevel(true));
        answer(callback, new AdaptyResult.Success<>(new AdaptyProfile(new HashMap<>(accessLevels))));
    }

    private static <T> void answer(ResultCallback<T> callback, AdaptyResult<T> result) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }
}
