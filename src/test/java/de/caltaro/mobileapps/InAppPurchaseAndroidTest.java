/*
 * Robolectric tests for the Play Billing adapter InAppPurchaseAndroid and for the Security
 * signature check. Before each test, PlayStore is cleared and given three product definitions as
 * JSON: two subscriptions and one one-time product. catalogue() then builds an adapter, declares
 * those products and refreshes them from the store. Tests seed held purchases with PlayStore.give
 * or set how purchase flows end with endFlowsWith. They check the adapter's maps, its purchase
 * states and the callbacks recorded in Host.calls through the Host.Purchases shadow.
 */
package de.caltaro.mobileapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;

import de.caltaro.Host;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Purchases.class)
public class InAppPurchaseAndroidTest {
    /**
     * A monthly subscription with two offers on the same base plan: a base offer at 4,99 € a
     * month, and an offer with an offerId that is free for one week for one billing cycle.
     */
    private static final String SUBSCRIPTION = "{\"productId\":\"pro_monthly\",\"type\":\"subs\",\"name\":\"Pro\","
            + "\"description\":\"All probes\",\"subscriptionOfferDetails\":["
            + "{\"basePlanId\":\"pro-monthly\",\"offerToken\":\"token-base\",\"pricingPhases\":[{\"formattedPrice\":\"4,99 €\","
            + "\"billingPeriod\":\"P1M\",\"priceCurrencyCode\":\"EUR\",\"priceAmountMicros\":4990000,\"recurrenceMode\":1}]},"
            + "{\"basePlanId\":\"pro-monthly\",\"offerId\":\"intro-pro-monthly\",\"offerToken\":\"token-intro\",\"pricingPhases\":["
            + "{\"formattedPrice\":\"0 €\",\"billingPeriod\":\"P1W\",\"priceAmountMicros\":0,\"billingCycleCount\":1,\"recurrenceMode\":2}]}]}";
    /**
     * A yearly subscription with a single base offer and no offerId.
     */
    private static final String YEARLY = "{\"productId\":\"pro_yearly\",\"type\":\"subs\",\"name\":\"Pro year\","
            + "\"description\":\"All probes\",\"subscriptionOfferDetails\":[{\"basePlanId\":\"pro-yearly\",\"offerToken\":\"token-year\","
            + "\"pricingPhases\":[{\"formattedPrice\":\"49,99 €\",\"billingPeriod\":\"P1Y\",\"priceCurrencyCode\":\"EUR\",\"recurrenceMode\":1}]}]}";
    private static final String ONE_TIME = "{\"productId\":\"probe_pack\",\"type\":\"inapp\",\"name\":\"Probe pack\","
            + "\"description\":\"Extra probes\",\"oneTimePurchaseOfferDetails\":{\"formattedPrice\":\"9,99 €\"}}";

    @Before
    public void setUp() throws Exception {
        Host.calls.clear();
        PlayStore.clear();
        PlayStore.register(SUBSCRIPTION);
        PlayStore.register(YEARLY);
        PlayStore.register(ONE_TIME);
    }

    /**
     * Builds a Purchase in state 1 for one product, with the order id formed as "GPA." plus the
     * token. The signature string is the same for every purchase built here.
     */
    private static Purchase purchase(String product, boolean acknowledged, String token) throws Exception {
        return new Purchase("{\"productIds\":[\"" + product + "\"],\"purchaseState\":1,\"acknowledged\":" + acknowledged
                + ",\"purchaseToken\":\"" + token + "\",\"orderId\":\"GPA." + token + "\",\"packageName\":\"de.caltaro.smartprobesappgen2\","
                + "\"purchaseTime\":1700000000000}", "c2lnbmF0dXJl");
    }

    /**
     * Declares all three products and attaches each subscription to its base plan, then refreshes
     * so the products map is filled from PlayStore.
     */
    private static InAppPurchaseAndroid catalogue() {
        InAppPurchaseAndroid iap = new InAppPurchaseAndroid(RuntimeEnvironment.getApplication());
        iap.addProduct("pro_monthly");
        iap.addBaseSubscription("pro_monthly", "pro-monthly");
        iap.addProduct("pro_yearly");
        iap.addBaseSubscription("pro_yearly", "pro-yearly");
        iap.addProduct("probe_pack");
        iap.refreshAvailableProducts();
        return iap;
    }

    @Test
    public void connectingCallsBackOnceWithNothingPurchased() {
        InAppPurchaseAndroid iap = new InAppPurchaseAndroid(RuntimeEnvironment.getApplication());
        // Construction connects and calls back once with an empty product list, before any product
        // is declared.
        assertEquals("[availableProductsCallback[]]", Host.calls.toString());
        assertFalse(iap.isProductPurchased("pro_monthly"));
        // A product never bought has purchase state "0".
        assertEquals("0", iap.getPurchaseState("pro_monthly"));
        assertTrue(iap.getPurchasedProductInfo().isEmpty());
    }

    @Test
    public void refreshFillsTheProductsMapFromTheStore() {
        InAppPurchaseAndroid iap = catalogue();
        // Three host calls in all, one of them from construction, as the previous test shows.
        assertEquals(3, Host.calls.size());

        // The map is keyed by product id, then by base plan id. trialAvailable is expected to be
        // "true" for the plan that also carries the free offer.
        Map<String, String> basePlan = iap.getProductsMap().get("pro_monthly").get("pro-monthly");
        assertEquals("Pro", basePlan.get("name"));
        assertEquals("4,99 €", basePlan.get("price"));
        assertEquals("P1M", basePlan.get("billingPeriod"));
        assertEquals("true", basePlan.get("trialAvailable"));
        // A one-time product has no base plan, so its entry sits under the empty key.
        Map<String, String> oneTime = iap.getProductsMap().get("probe_pack").get("");
        assertEquals("Probe pack", oneTime.get("name"));
        assertEquals("9,99 €", oneTime.get("price"));

        // Subscription offers only, as written: the one-time product stays out.
        Map<String, Map<String, String>> available = iap.getAvailableProductInfo();
        assertEquals(Set.of("pro_monthly", "pro_yearly"), available.keySet());
        Map<String, String> info = available.get("pro_monthly");
        assertEquals("pro-monthly", info.get("basePlanId"));
        assertEquals("4,99 €", info.get("productPrice"));
        assertEquals("EUR", info.get("priceCurrencyCode"));
        assertEquals("subs", info.get("productType"));
        assertEquals("pro-yearly", available.get("pro_yearly").get("basePlanId"));
        assertEquals("49,99 €", available.get("pro_yearly").get("productPrice"));
    }

    @Test
    public void buyingLaunchesTheChosenOfferAndTheUnpaidAnswerReachesTheHost() {
        InAppPurchaseAndroid iap = catalogue();
        Host.calls.clear();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        iap.buyProduct("pro-monthly", activity);
        // Buying the base plan launches the flow with the token of the offer that has an offerId,
        // not the base offer's. With no ending set, the flow reports the store as unavailable.
        assertEquals("token-intro", PlayStore.lastFlowOfferToken());
        assertEquals("[errorCallback[" + InAppPurchaseAndroid.IAPError.STORE_UNAVAILABLE + "]]", Host.calls.toString());

        // A canceled flow reaches the host as errorCallback[4] and leaves the subscription
        // unbought.
        PlayStore.endFlowsWith(BillingResponseCode.USER_CANCELED);
        iap.buyProduct("pro-monthly", activity);
        assertEquals("errorCallback[4]", Host.calls.get(1));
        assertFalse(iap.isProductPurchased("pro_monthly"));
    }

    @Test
    public void heldSubscriptionsCountAndUnverifiedOneTimePurchasesDoNot() throws Exception {
        // The purchases are given before catalogue(), so the adapter finds them while it is built
        // and refreshed.
        PlayStore.give(ProductType.SUBS, purchase("pro_monthly", true, "sub-1"));
        PlayStore.give(ProductType.INAPP, purchase("probe_pack", true, "pack-1"));
        InAppPurchaseAndroid iap = catalogue();
        assertTrue(iap.isProductPurchased("pro_monthly"));
        // A held, acknowledged subscription reports state "1", and its info carries the order id
        // and the base plan it was bought under.
        assertEquals("1", iap.getPurchaseState("pro_monthly"));
        assertEquals("GPA.sub-1", iap.getPurchasedProductInfo().get("pro_monthly").get("orderId"));
        assertEquals("pro-monthly", iap.getPurchasedProductInfo().get("pro_monthly").get("basePlanId"));
        assertFalse(iap.isProductPurchased("probe_pack"));

        // A flow that ends with an unverified purchase and a pending one: only the pending one is reported.
        Host.calls.clear();
        Purchase pending = new Purchase("{\"productIds\":[\"probe_pack\"],\"purchaseState\":2,\"purchaseToken\":\"pack-3\"}", "");
        PlayStore.endFlowsWith(BillingResponseCode.OK, purchase("probe_pack", false, "pack-2"), pending);
        // The unverified purchase is not held, and the host gets a single purchase callback.
        iap.buyProduct("probe-pack", Robolectric.buildActivity(Activity.class).setup().get());
        assertFalse(iap.isProductPurchased("probe_pack"));
        assertEquals("[purchaseCallBack[" + InAppPurchaseAndroid.IAPPurchaseState.CANCELLED + "]]", Host.calls.toString());
    }

    @Test
    public void consumingAHeldPurchaseCallsBackOnlyForIt() throws Exception {
        InAppPurchaseAndroid iap = catalogue();
        Host.calls.clear();
        // Consuming a product that is not held must not call the host.
        iap.setConsumed("probe_pack");
        assertTrue(Host.calls.isEmpty());

        // The test begins behind the signature check, which the placeholder key never passes:
        // the one-time purchase is held as if it had verified.
        Purchase pack = purchase("probe_pack", true, "pack-1");
        PlayStore.give(ProductType.INAPP, pack);
        // The pack goes straight into mPurchasedOneTimeProducts, and
        // rebuildPurchasedProductsLocked is called so the purchased products reflect it.
        ReflectionHelpers.<List<Purchase>>getField(iap, "mPurchasedOneTimeProducts").add(pack);
        ReflectionHelpers.callInstanceMethod(iap, "rebuildPurchasedProductsLocked");

        iap.setConsumed("probe_pack");
        // Consuming a held purchase calls back with state 3. After that getPurchaseState answers
        // "3" and the product no longer counts as purchased.
        assertEquals("[purchaseCallBack[3]]", Host.calls.toString());
        assertEquals("3", iap.getPurchaseState("probe_pack"));
        assertFalse(iap.isProductPurchased("probe_pack"));
    }

    @Test
    public void signaturesVerifyOnlyUnderTheirKey() throws Exception {
        // A fresh RSA key pair signs the UTF-8 bytes of the data with SHA1withRSA. The public key
        // is passed as Base64 of its X.509 encoding, a form verifyPurchase accepts.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        String key = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
        String data = "{\"productIds\":[\"probe_pack\"],\"purchaseState\":1}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getEncoder().encodeToString(signer.sign());

        assertTrue(Security.verifyPurchase(key, data, signature));
        // Verification answers false for changed data (purchaseState 1 becomes 2), another key, a
        // signature that is not Base64, or empty data.
        assertFalse(Security.verifyPurchase(key, data.replace('1', '2'), signature));
        String otherKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
        assertFalse(Security.verifyPurchase(otherKey, data, signature));
        assertFalse(Security.verifyPurchase(key, data, "not base64!"));
        assertFalse(Security.verifyPurchase(key, "", signature));
        // For this key string verifyPurchase throws IOException instead of answering false.
        assertThrows(java.io.IOException.class, () -> Security.verifyPurchase("YOUR_BASE64_ENCODED_PUBLIC_KEY", data, signature));
    }
}
