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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Purchases.class)
public class InAppPurchaseAndroidTest {
    private static final String SUBSCRIPTION = "{\"productId\":\"pro_monthly\",\"type\":\"subs\",\"name\":\"Pro\","
            + "\"description\":\"All probes\",\"subscriptionOfferDetails\":["
            + "{\"basePlanId\":\"pro-monthly\",\"offerToken\":\"token-base\",\"pricingPhases\":[{\"formattedPrice\":\"4,99 €\","
            + "\"billingPeriod\":\"P1M\",\"priceCurrencyCode\":\"EUR\",\"priceAmountMicros\":4990000,\"recurrenceMode\":1}]},"
            + "{\"basePlanId\":\"pro-monthly\",\"offerId\":\"intro-pro-monthly\",\"offerToken\":\"token-intro\",\"pricingPhases\":["
            + "{\"formattedPrice\":\"0 €\",\"billingPeriod\":\"P1W\",\"priceAmountMicros\":0,\"billingCycleCount\":1,\"recurrenceMode\":2}]}]}";
    private static final String ONE_TIME = "{\"productId\":\"probe_pack\",\"type\":\"inapp\",\"name\":\"Probe pack\","
            + "\"description\":\"Extra probes\",\"oneTimePurchaseOfferDetails\":{\"formattedPrice\":\"9,99 €\"}}";

    @Before
    public void setUp() throws Exception {
        Host.calls.clear();
        PlayStore.clear();
        PlayStore.register(SUBSCRIPTION);
        PlayStore.register(ONE_TIME);
    }

    private static Purchase purchase(String product, boolean acknowledged, String token) throws Exception {
        return new Purchase("{\"productIds\":[\"" + product + "\"],\"purchaseState\":1,\"acknowledged\":" + acknowledged
                + ",\"purchaseToken\":\"" + token + "\",\"orderId\":\"GPA." + token + "\",\"packageName\":\"de.caltaro.smartprobesappgen2\","
                + "\"purchaseTime\":1700000000000}", "c2lnbmF0dXJl");
    }

    private static InAppPurchaseAndroid catalogue() {
        InAppPurchaseAndroid iap = new InAppPurchaseAndroid(RuntimeEnvironment.getApplication());
        iap.addProduct("pro_monthly");
        iap.addBaseSubscription("pro_monthly", "pro-monthly");
        iap.addProduct("probe_pack");
        iap.refreshAvailableProducts();
        return iap;
    }

    @Test
    public void connectingCallsBackOnceWithNothingPurchased() {
        InAppPurchaseAndroid iap = new InAppPurchaseAndroid(RuntimeEnvironment.getApplication());
        assertEquals("[availableProductsCallback[]]", Host.calls.toString());
        assertFalse(iap.isProductPurchased("pro_monthly"));
        assertEquals("0", iap.getPurchaseState("pro_monthly"));
        assertTrue(iap.getPurchasedProductInfo().isEmpty());
    }

    @Test
    public void refreshFillsTheProductsMapFromTheStore() {
        InAppPurchaseAndroid iap = catalogue();
        assertEquals(3, Host.calls.size());

        Map<String, String> basePlan = iap.getProductsMap().get("pro_monthly").get("pro-monthly");
        assertEquals("Pro", basePlan.get("name"));
        assertEquals("4,99 €", basePlan.get("price"));
        assertEquals("P1M", basePlan.get("billingPeriod"));
        assertEquals("true", basePlan.get("trialAvailable"));
        Map<String, String> oneTime = iap.getProductsMap().get("probe_pack").get("");
        assertEquals("Probe pack", oneTime.get("name"));
        assertEquals("9,99 €", oneTime.get("price"));

        Map<String, String> info = iap.getAvailableProductInfo().get("pro_monthly");
        assertEquals("pro-monthly", info.get("basePlanId"));
        assertEquals("4,99 €", info.get("productPrice"));
        assertEquals("EUR", info.get("priceCurrencyCode"));
        assertEquals("subs", info.get("productType"));
    }

    @Test
    public void buyingLaunchesTheChosenOfferAndTheUnpaidAnswerReachesTheHost() {
        InAppPurchaseAndroid iap = catalogue();
        Host.calls.clear();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        iap.buyProduct("pro-monthly", activity);
        assertEquals("token-intro", PlayStore.lastFlowOfferToken());
        assertEquals("[errorCallback[" + InAppPurchaseAndroid.IAPError.STORE_UNAVAILABLE + "]]", Host.calls.toString());

        PlayStore.endFlowsWith(BillingResponseCode.USER_CANCELED);
        iap.buyProduct("pro-monthly", activity);
        assertEquals("errorCallback[4]", Host.calls.get(1));
        assertFalse(iap.isProductPurchased("pro_monthly"));
    }

    @Test
    public void heldSubscriptionsCountAndUnverifiedOneTimePurchasesDoNot() throws Exception {
        PlayStore.give(ProductType.SUBS, purchase("pro_monthly", true, "sub-1"));
        PlayStore.give(ProductType.INAPP, purchase("probe_pack", true, "pack-1"));
        InAppPurchaseAndroid iap = catalogue();
        assertTrue(iap.isProductPurchased("pro_monthly"));
        assertEquals("1", iap.getPurchaseState("pro_monthly"));
        assertEquals("GPA.sub-1", iap.getPurchasedProductInfo().get("pro_monthly").get("orderId"));
        assertEquals("pro-monthly", iap.getPurchasedProductInfo().get("pro_monthly").get("basePlanId"));
        assertFalse(iap.isProductPurchased("probe_pack"));

        Host.calls.clear();
        iap.purchasesUpdatedListener.onPurchasesUpdated(PlayStore.result(BillingResponseCode.OK),
                List.of(purchase("probe_pack", false, "pack-2")));
        assertFalse(iap.isProductPurchased("probe_pack"));
        assertTrue(Host.calls.isEmpty());
    }

    @Test
    public void consumingAHeldPurchaseCallsBackOnlyForIt() throws Exception {
        PlayStore.give(ProductType.SUBS, purchase("pro_monthly", true, "sub-1"));
        InAppPurchaseAndroid iap = catalogue();
        Host.calls.clear();
        iap.setConsumed("probe_pack");
        assertTrue(Host.calls.isEmpty());

        iap.setConsumed("pro_monthly");
        assertEquals("[purchaseCallBack[3]]", Host.calls.toString());
        iap.getPurchases().get();
        assertEquals("3", iap.getPurchaseState("pro_monthly"));
    }

    @Test
    public void signaturesVerifyOnlyUnderTheirKey() throws Exception {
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
        assertFalse(Security.verifyPurchase(key, data.replace('1', '2'), signature));
        String otherKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
        assertFalse(Security.verifyPurchase(otherKey, data, signature));
        assertFalse(Security.verifyPurchase(key, data, "not base64!"));
        assertFalse(Security.verifyPurchase(key, "", signature));
        assertThrows(java.io.IOException.class, () -> Security.verifyPurchase("YOUR_BASE64_ENCODED_PUBLIC_KEY", data, signature));
    }
}
