package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * The tests' hand on the billing stand-in: it registers products and, as the only code that may,
 * gives the user a purchase.
 */
public final class PlayStore {
    private PlayStore() {
    }

    public static void clear() {
        BillingClient.products.clear();
        BillingClient.purchases.clear();
        BillingClient.flowResponseCode = BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;
        BillingClient.flowPurchases = null;
        BillingClient.lastFlow = null;
    }

    public static void register(String productJson) throws JSONException {
        BillingClient.products.add(new ProductDetails(productJson));
    }

    public static void give(String productType, Purchase purchase) {
        BillingClient.purchases.computeIfAbsent(productType, type -> new ArrayList<>()).add(purchase);
    }

    /** The user leaves every purchase flow with this response, and with these purchases if any. */
    public static void endFlowsWith(int responseCode, Purchase... purchases) {
        BillingClient.flowResponseCode = responseCode;
        BillingClient.flowPurchases = purchases.length == 0 ? null : List.of(purchases);
    }

    public static String lastFlowOfferToken() {
        return BillingClient.lastFlow.productDetailsParamsList.get(0).offerToken;
    }
}
