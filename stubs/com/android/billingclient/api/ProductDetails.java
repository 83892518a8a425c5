/*
 * Stand-in for Play Billing's product details, read from the product's JSON as the billing service
 * describes it: productId, type, name, description, subscriptionOfferDetails (basePlanId, offerId,
 * offerToken, pricingPhases) or oneTimePurchaseOfferDetails (formattedPrice).
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProductDetails {
    private final JSONObject json;

    ProductDetails(String json) throws JSONException {
        this.json = new JSONObject(json);
    }

    private static String string(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    public String getProductId() { return string(json, "productId"); }

    public String getProductType() { return string(json, "type"); }

    public String getName() { return string(json, "name"); }

    public String getDescription() { return string(json, "description"); }

    /** Null for a one-time product. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        JSONArray offers = json.optJSONArray("subscriptionOfferDetails");
        if (offers == null) return null;
        List<SubscriptionOfferDetails> list = new ArrayList<>();
        for (int i = 0; i < offers.length(); i++) list.add(new SubscriptionOfferDetails(offers.optJSONObject(i)));
        return list;
    }

    /** Null for a subscription. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        JSONObject offer = json.optJSONObject("oneTimePurchaseOfferDetails");
        return offer == null ? null : new OneTimePurchaseOfferDetails(offer);
    }

    public static final class SubscriptionOfferDetails {
        private final JSONObject json;

        SubscriptionOfferDetails(JSONObject json) { this.json = json; }

        public String getBasePlanId() { return string(json, "basePlanId"); }

        public String getOfferId() { return string(json, "offerId"); }

        public String getOfferToken() { return string(json, "offerToken"); }

        public PricingPhases getPricingPhases() { return new PricingPhases(json.optJSONArray("pricingPhases")); }
    }

    public static final class PricingPhases {
        private final JSONArray json;

        PricingPhases(JSONArray json) { this.json = json; }

        public List<PricingPhase> getPricingPhaseList() {
            List<PricingPhase> list = new ArrayList<>();
            for (int i = 0; json != null && i < json.length(); i++) list.add(new PricingPhase(json.optJSONObject(i)));
            return list;
        }
    }

    public static final class PricingPhase {
        private final JSONObject json;

        PricingPhase(JSONObject json) { this.json = json; }

        public String getFormattedPrice() { return string(json, "formattedPrice"); }

        public String getBillingPeriod() { return string(json, "billingPeriod"); }

        public String getPriceCurrencyCode() { return string(json, "priceCurrencyCode"); }

        public long getPriceAmountMicros() { return json.optLong("priceAmountMicros"); }

        public int getBillingCycleCount() { return json.optInt("billingCycleCount"); }

        public int getRecurrenceMode() { return json.optInt("recurrenceMode"); }
    }

    /**
     * Only formattedPrice is read, while Play Billing's class also gives the price in micros and
     * its currency code.
     */
    public static final class OneTimePurchaseOfferDetails {
        private final JSONObject json;

        OneTimePurchaseOfferDetails(JSONObject json) { this.json = json; }

        public String getFormattedPrice() { return string(json, "formattedPrice"); }
    }
}
