/*
 * Wraps the Play Billing library for a native host that gets results through three static native
 * callbacks. The constructor builds the BillingClient and starts the connection. When setup
 * succeeds, connectionFuture completes, the held purchases are loaded and the host is told that
 * products are available; every public query blocks on that future before it uses the client.
 * Product IDs registered with addProduct drive the detail queries, which fill mProductsMap and
 * mProductDetails, and the cached product types then route purchase updates, detail queries and
 * billing flows. Purchases are kept in a subscription list and a one-time list, merged into
 * mPurchasedProducts under that list's lock, plus a list of consumed purchases.
 */
package de.caltaro.mobileapps;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

public class InAppPurchaseAndroid {
	/**
	 * Handed to the BillingClient builder and not read anywhere else.
	 */
	private Context context;

	private static final String LOG = "InAppPurchaseAndroid";

	private static final String TAG = InAppPurchaseAndroid.class.getName().toString();

	/**
	 * Built once in setupBillingClient and never reassigned; with auto reconnection enabled, the
	 * same instance is kept across disconnects.
	 */
	private BillingClient mBillingClient;

	/**
	 * Combined view of mPurchasedSubscriptions followed by mPurchasedOneTimeProducts, rebuilt by
	 * rebuildPurchasedProductsLocked. Its monitor is also the lock for the two source lists, so
	 * each read or write of the three lists goes through synchronized (mPurchasedProducts).
	 */
	private final List<Purchase> mPurchasedProducts = new ArrayList<>();

	/**
	 * Acknowledged subscriptions from the latest successful SUBS query, replaced as a whole on
	 * each such query.
	 */
	private final List<Purchase> mPurchasedSubscriptions = new ArrayList<>();

	/**
	 * One-time purchases in PURCHASED state with a valid signature. Each successful INAPP query
	 * replaces the list, handleOneTimePurchase adds to it, and a successful handleConsumable
	 * removes from it.
	 */
	private final List<Purchase> mPurchasedOneTimeProducts = new ArrayList<>();

	/**
	 * Consumable products that have been bought but not yet consumed get added
	 * to mPurchasedProducts and only then to mConsumedProducts. When a consumed
	 * product is checked for it is necessary to check both lists. 
	 * If consumables are accumulated inside mConsumedProducts, then contents 
	 * need to be cleared eventually
	 */
	private List<Purchase> mConsumedProducts = new ArrayList<>();

	/**
	 * Completed once by onBillingSetupFinished, either normally or with the failure. Nothing in
	 * this class replaces it, so after a failed setup every wait on it throws ExecutionException,
	 * which the waiting methods only log.
	 */
	private CompletableFuture<Void> connectionFuture = new CompletableFuture<>();

	private int counterSubscriptionDetails = 0;

	/**
	 * Field initializers, including purchasesUpdatedListener and the maps declared below, run
	 * before this body. So the listener is already set when setupBillingClient passes it to the
	 * builder.
	 */
	public InAppPurchaseAndroid(Context context) {
		this.context = context;
		setupBillingClient();
		// Starts the asynchronous connection; the constructor returns before setup has finished.
		initialize();
	}

	// Product ID -> expected base plan IDs
	private Map<String, List<String>> mExpectedProducts = new HashMap<>();

	// Dictionary to hold the possible subscription offers for each product ID and base plan ID.
	// <product id, <base plan id, <offerdetail string, offerdetail string>>>
	private Map<String, Map<String, Map<String, String>>> mProductsMap = new HashMap<>();

	/**
	 * Filled only by refreshAvailableProducts and searched by getProductTypeById. Until a refresh
	 * has delivered a product, its type resolves to the empty string.
	 */
	private Set<ProductDetails> mProductDetails = new HashSet<>();

	/**
	 * Error codes handed to errorCallback; purchasesUpdatedListener maps billing response codes
	 * onto them.
	 */
	public class IAPError {
		public static final int STORE_UNAVAILABLE       = 0;
		public static final int STORE_RESPONSE_TIMED_OUT= 1;
		public static final int PRODUCT_NOT_FOUND       = 2;
		public static final int PRODUCT_NOT_AVAILABLE   = 3;
		public static final int USER_CANCELED           = 4;
	}

	/**
	 * States handed to purchaseCallBack. A pending purchase is reported as CANCELLED, and
	 * getPurchaseState returns CONSUMED for consumed items.
	 */
	public class IAPPurchaseState {
		public static final int UNSPECIFIED = 0;
		public static final int PURCHASED = 1;
		public static final int CANCELLED = 2;
		public static final int CONSUMED  = 3;
	}

	/**
	 * Interface to handle purchase events
	 */
	PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
      // An OK result with a null list matches none of the branches below and is dropped without a
      // callback.
      if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
          purchases.forEach(purchase -> {
              // The first product of a purchase decides how the whole purchase is handled. A
              // product never seen by refreshAvailableProducts gets type "", matches neither
              // branch, and its purchase is ignored here.
              String productType = getProductTypeById(purchase.getProducts().get(0));
              if (productType.equals(BillingClient.ProductType.INAPP)) {
				handleOneTimePurchase(purchase);
              } else if (productType.equals(BillingClient.ProductType.SUBS)) {
                  // Subscriptions go through acknowledgement; their PURCHASED callback comes later
                  // from acknowledgePurchaseResponseListener.
                  handlePurchase(purchase);
              }
          });
      } else if (billingResult.getResponseCode() ==BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED){
		// Only logged. The host gets no callback for this code, for FEATURE_NOT_SUPPORTED, or for
		// any response code not listed in this chain.
		Log.w(TAG, "Tried to buy an item that was already owned!");
	  } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
          // Ignored
      } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
          errorCallback(IAPError.PRODUCT_NOT_AVAILABLE);
      } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ||
              billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
          errorCallback(IAPError.STORE_UNAVAILABLE);
      } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.NETWORK_ERROR) {
          // A network error is reported to the host as a store timeout.
          errorCallback(IAPError.STORE_RESPONSE_TIMED_OUT);
      } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
          errorCallback(IAPError.USER_CANCELED);
      }
  };

	/**
	 * Native Methods  to be called back on
	 */
    private static native void availableProductsCallback();
	/**
	 * Static native methods: their bodies live in the native host, and the listeners can call them
	 * without an instance.
	 */
	private static native void purchaseCallBack(int status);
    private static native void errorCallback (int errorCode);

	/**
	* Adds a single ProductId to be queried.
	* Resulting details can be received by getProductsMap()
	*/
	public void addProduct(String productID) {
		// Adding an ID again replaces its base plan list with an empty one. The keys of this map
		// are what every detail query iterates.
		this.mExpectedProducts.put(productID, new ArrayList<>());
	}

	/**
	 * Adds a single Base-Subscription to the Product.
	 */
	public void addBaseSubscription(String productId, String baseId) {
		// Requires an earlier addProduct for the same ID; a base plan that is already listed is
		// not added twice.
		if (this.mExpectedProducts.containsKey(productId)) {
			if (!this.mExpectedProducts.get(productId).contains(baseId)) {
				this.mExpectedProducts.get(productId).add(baseId);
			}
		} else {
			SentryLogcatAdapter.e(TAG, "Tried to add " + baseId + " to " + productId + " which was not added before!");
		}
	}

	/**
	 * Creates the billing client with pending purchases and automatic reconnection enabled
	 */
	private void setupBillingClient() {
		mBillingClient = BillingClient.newBuilder(this.context)
			.setListener(purchasesUpdatedListener)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder()
            	 .enableOneTimeProducts()
                 .build())
			.enableAutoServiceReconnection()
			.build();
	}

	public void initialize() {
		// connect bilingClient to play console
		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if (billingResult.getResponseCode() ==  BillingResponseCode.OK) {
					// Completing the future before loading purchases lets getPurchases, which
					// waits on this future through checkBillingClientConnection, go ahead instead
					// of blocking on itself.
					connectionFuture.complete(null); // Complete the future when the connection is established
					try {
						// Blocks this callback until the first of the two purchase queries has
						// answered, so the purchase lists hold data before
						// availableProductsCallback tells the host to read. If that query failed,
						// the exception skips the callback.
						getPurchases().get();
						availableProductsCallback();
					} catch (ExecutionException e) {
						Log.w(TAG, "Exception during getPurchases!");
					} catch (InterruptedException e) {
						Log.w(TAG, "Exception during getPurchases!");
					}
				} else {
					// Handle initialization error
					connectionFuture.completeExceptionally(new RuntimeException
						("BillingClient connection failed. Response code: " + billingResult.getResponseCode()));
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				// No action is taken here. connectionFuture stays completed, so later calls only
				// get a warning from checkBillingClientConnection while isReady is false.
				Log.w(TAG, "Billing service disconnected - the client reconnects automatically");
			}
		});
	}

	// Queries the details of the expected products from the Play Store, as subscriptions and as one-time products
	public void refreshAvailableProducts() {

		// Blocks until setup has finished; a failed setup is only logged, and the queries below
		// still run.
		checkBillingClientConnection();
		// Each expected ID is queried once as SUBS here and once as INAPP below, because a
		// product's type is not known until its details come back. Each response fills
		// mProductsMap and mProductDetails on its own, in whatever order they arrive.
		List<QueryProductDetailsParams.Product> tmpProductList = new ArrayList<>();
		for (String productId : this.mExpectedProducts.keySet()) {

			QueryProductDetailsParams.Product tmpProduct = QueryProductDetailsParams.Product.newBuilder()
				.setProductId(productId)
				.setProductType(ProductType.SUBS)
				.build();
			tmpProductList.add(tmpProduct);
		}
		// Sending QueryProductDetailsParams object
		QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
			.setProductList(tmpProductList)
			.build();
		// Get the data from play store
		mBillingClient.queryProductDetailsAsync(
			queryProductDetailsParams, new ProductDetailsResponseListener() {
				@Override
				public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult) {
					if (billingResult.getResponseCode() == BillingResponseCode.OK) {
						processProductDetails(productDetailsResult.getProductDetailsList());
						// Recorded after processing, so getProductTypeById sees a product's type
						// only once mProductsMap already holds its entries.
						mProductDetails.addAll(productDetailsResult.getProductDetailsList());
					}
				}
			});
		List<QueryProductDetailsParams.Product> tmpProductList2 = new ArrayList<>();
		// inapp
		for (String productId : this.mExpectedProducts.keySet()) {
			QueryProductDetailsParams.Product tmpProduct = QueryProductDetailsParams.Product.newBuilder()
				.setProductId(productId)
				.setProductType(ProductType.INAPP)
				.build();
			tmpProductList2.add(tmpProduct);
		}
		// Sending QueryProductDetailsParams object
		QueryProductDetailsParams queryProductDetailsParams2 = QueryProductDetailsParams.newBuilder()
			.setProductList(tmpProductList2)
			.build();
		// Get the data from play store
		mBillingClient.queryProductDetailsAsync(
			queryProductDetailsParams2, new ProductDetailsResponseListener() {
				@Override
				public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull QueryProductDetailsResult productDetailsResult) {
					if (billingResult.getResponseCode() ==  BillingResponseCode.OK) {
						processProductDetails(productDetailsResult.getProductDetailsList());
						mProductDetails.addAll(productDetailsResult.getProductDetailsList());
					}
				}
			});
	}

	/**
	 *
	 * @param productDetailsList this is the results from the queryProductDetailsAsync
	 */

	private void processProductDetails(List<ProductDetails> productDetailsList) {
		// Both query responses write here independently; the lock keeps their updates to
		// mProductsMap from interleaving, and it also covers the host callback at the end.
		synchronized (mProductsMap) {
			for (ProductDetails productDetails : productDetailsList) {
				// Existing entries are kept, so plans from earlier refreshes stay in the map.
				if (!mProductsMap.containsKey(productDetails.getProductId())) {
					mProductsMap.put(productDetails.getProductId(), new HashMap<>());
				}

				// In the results there can be Offers or OneTimePurchases
				if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
					for (ProductDetails.SubscriptionOfferDetails offerDetails : productDetails.getSubscriptionOfferDetails()) {
						// trialAvailable is set to "false" only when a base plan is first seen.
						// Once any offer of that base plan has a free trial, the value stays
						// "true", even across later refreshes.
						if (!mProductsMap.get(productDetails.getProductId()).containsKey(offerDetails.getBasePlanId())) {
							mProductsMap.get(productDetails.getProductId()).put(offerDetails.getBasePlanId(), new HashMap<>());
							mProductsMap.get(productDetails.getProductId()).get(offerDetails.getBasePlanId()).put("trialAvailable","false");
						}
						// Example: base plan "monthly" has a base offer and a trial offer whose
						// first phase costs 0 micros for 1 cycle. The trial offer sets
						// trialAvailable to "true" for "monthly".
						if (hasFreeTrial(offerDetails)) {
							mProductsMap.get(productDetails.getProductId()).get(offerDetails.getBasePlanId()).put("trialAvailable","true");
						}
						for (ProductDetails.PricingPhase pricingPhase : offerDetails.getPricingPhases().getPricingPhaseList()) {
							
							Log.d(TAG, "Product: " + productDetails.getProductId());
							Log.d(TAG, "Description: " + productDetails.getDescription());
							Log.d(TAG, "Price: " + pricingPhase.getFormattedPrice());
							Log.d(TAG, "BillingPeriod: " + pricingPhase.getBillingPeriod());
							Log.d(TAG, "OfferID: " + offerDetails.getOfferId());
							Log.d(TAG, "BasePlanID: " + offerDetails.getBasePlanId());
							Log.d(TAG, "ProductType: " + productDetails.getProductType());
							Log.d(TAG, "----------------------------------------");
							// Only the base offer, which has no offer ID, writes the display
							// fields, so promotional offers never overwrite the base price. If the
							// base offer has several pricing phases, the price and billing period
							// of the last phase remain.
							if (offerDetails.getOfferId() == null) {
								mProductsMap.get(productDetails.getProductId()).get(offerDetails.getBasePlanId()).put("name", productDetails.getName());
								mProductsMap.get(productDetails.getProductId()).get(offerDetails.getBasePlanId()).put("productId", productDetails.getProductId());
								mProductsMap.get(productDetails.getProductId()).get(offerDetails.getBasePlanId()).put("description", productDetails.getDescription());
								mProductsMap.get(productDetails.getProductId()).get(offerDetails.getBasePlanId()).put("price", pricingPhase.getFormattedPrice());
								mProductsMap.get(productDetails.getProductId()).get(offerDetails.getBasePlanId()).put("billingPeriod", pricingPhase.getBillingPeriod());
								mProductsMap.get(productDetails.getProductId()).get(offerDetails.getBasePlanId()).put("basePlanId", offerDetails.getBasePlanId());
							}
						}
					}
				} else if (productDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
					// One-time products are filed under the empty-string base plan key.
					ProductDetails.OneTimePurchaseOfferDetails productOfferDetails = productDetails.getOneTimePurchaseOfferDetails();

							// A fresh map replaces any earlier entry under that key on every
							// refresh. One-time entries carry no billingPeriod or basePlanId,
							// which keeps getSubscriptionFromPurchase from matching them.
							mProductsMap.get(productDetails.getProductId()).put("", new HashMap<>());
							Log.d(TAG, "Product: " + productDetails.getProductId());
							Log.d(TAG, "Description: " + productDetails.getDescription());
							Log.d(TAG, "Price: " + productOfferDetails.getFormattedPrice());
							Log.d(TAG, "ProductType: " + productDetails.getProductType());
							Log.d(TAG, "----------------------------------------");
							mProductsMap.get(productDetails.getProductId()).get("").put("name", productDetails.getName());
							mProductsMap.get(productDetails.getProductId()).get("").put("productId", productDetails.getProductId());
							mProductsMap.get(productDetails.getProductId()).get("").put("description", productDetails.getDescription());
							mProductsMap.get(productDetails.getProductId()).get("").put("price", productOfferDetails.getFormattedPrice());
				}
			}
			// Runs once per response, so a refresh in which both queries succeed notifies the host
			// twice, even when a list is empty.
			availableProductsCallback();
		}
	}

	/**
	 * True when some phase is free and limited to a positive number of cycles. Example: phases [0
	 * micros, P1W, 1 cycle] and [paid, P1M, 0 cycles] give true because of the first phase; a free
	 * phase with a cycle count of 0 does not count.
	 */
	private boolean hasFreeTrial(ProductDetails.SubscriptionOfferDetails offerDetails) {
		return offerDetails.getPricingPhases().getPricingPhaseList().stream()
			.anyMatch(pricingPhases -> pricingPhases.getPriceAmountMicros() == 0
				&& pricingPhases.getBillingCycleCount() > 0);
	}

	/**
	 * Returns the live map, not a copy, so callers read it outside the lock that
	 * processProductDetails holds.
	 */
	public Map<String, Map<String, Map<String, String>>> getProductsMap() {
		return this.mProductsMap;
	}

	/**
	 * Queries the details of all expected products and returns them keyed by product ID
	 */
	public Map<String, Map<String, String>> getAvailableProductInfo() {
		// Unlike refreshAvailableProducts, this sends one query per expected ID using the type
		// cached by getProductTypeById. It gives useful results only after a refresh has recorded
		// those types.
		checkBillingClientConnection();
		Map<String, Map<String, String>> productMapInfo = new ConcurrentHashMap<>();
		List<QueryProductDetailsParams> productDetailsParamsList = new ArrayList<>();
		for (String productId : this.mExpectedProducts.keySet()) {
			productDetailsParamsList.add(QueryProductDetailsParams.newBuilder()
				.setProductList(createProductList(productId, getProductTypeById(productId))).build());
		}
		
		// Each query becomes a future that writes its own entry, and join waits for all of them.
		// Because exceptionally absorbs each failure, the map simply lacks the products whose
		// query or conversion failed.
		CompletableFuture.allOf(productDetailsParamsList.stream()
			.map(params -> processProductDetails(params, productMapInfo))
			.toArray(size-> new CompletableFuture[size])).join();
		// Maps each product ID to the first offer's pricing phase 0, as built by
		// generateProductDetailsMapInfo.
		return productMapInfo;
	}

	/**
	 * Collects the info of the single-product purchases, keyed by product ID
	 * 
	 */
	public Map<String, Map<String, String>> getPurchasedProductInfo() {
		Map<String, Map<String, String>> purchasedProducts = new HashMap<>();

		synchronized (mPurchasedProducts) {
			for (Purchase purchase : mPurchasedProducts) {
				// Only capture single-product purchases
				if (purchase.getProducts().size() == 1) {
					Map<String, String> prodInfo = new HashMap<>();
					// Add the purchaseTime
					prodInfo.put("purchaseTime", String.valueOf(purchase.getPurchaseTime()));
					// Add the orderId
					prodInfo.put("orderId", purchase.getOrderId());
					// Add the packageName
					prodInfo.put("packageName", purchase.getPackageName());

					// A later purchase of the same product ID replaces an earlier one in the
					// result.
					String productId = purchase.getProducts().get(0);
					// If the product has known subscription plans, the basePlanId of the last plan
					// map visited is kept. When there are several, HashMap iteration order decides
					// which one that is.
					Optional<Map<String, Map<String, String>>> priceMap = getSubscriptionFromPurchase(purchase);
					if (priceMap.isPresent()) {
						for (Map<String, String> value : priceMap.get().values()) {
							if (value.containsKey("basePlanId")) {
								prodInfo.put("basePlanId", value.get("basePlanId"));
							}
						}
					}

					purchasedProducts.put(productId,prodInfo);
				}
			}
		}
		return purchasedProducts;
	}

	/**
	 * Returns the known subscription plans of the first product of the purchase that has a plan
	 * with billing period and base plan ID
	 */
	 Optional<Map<String, Map<String,String>>> getSubscriptionFromPurchase(Purchase purchase) {
        // Iterate over the products in the provided Purchase object.
        for (String pId : purchase.getProducts()) {
            // Only subscription base-offer entries carry both billingPeriod and basePlanId, so
            // one-time products and plans without a base offer never match.
            if (mProductsMap.containsKey(pId)) {
                Map<String, Map<String, String>> purchasedProductDetails = mProductsMap.get(pId);

                for (Map<String, String> purchaseDetail : purchasedProductDetails.values()) {
                    // Check if both keys are present in the values of the current map.
                    if (purchaseDetail.containsKey("billingPeriod") && purchaseDetail.containsKey("basePlanId")) {
						// Returns the product's whole plan map, not just the plan that matched.
						return Optional.of(purchasedProductDetails); // Return the matched subscription details.
                    }
                }
            }
        }

        // Return an empty Optional if no matches are found for the provided Purchase object.
		return Optional.empty();
    }


	/**
	 * Merges two productMaps. If there are conflicts between them the details from productMap will
	 * overwrite details in purchaseMap
	 */
    private Map<String, Map<String, String>> mergePurchaseMapInfo(Map<String, Map<String, String>> productMap, Map<String, Map<String, String>> purchaseMap){
		// Only the outer map is copied. The inner maps of purchaseMap are shared, and mapMerger
		// writes productMap's values into them in place, so purchaseMap's inner maps change too.
		Map<String, Map<String, String>> mergedMap = new ConcurrentHashMap<>(purchaseMap);
		// Example: purchaseMap {a={x=1}} and productMap {a={x=2,y=3}} merge to {a={x=2,y=3}}; keys
		// found only in productMap are added as copies.
		productMap.forEach((key, value) -> 
			mergedMap.merge(key, new ConcurrentHashMap<>(value), this::mapMerger)
		);
		return mergedMap;
	}

	/**
	 * Mutates and returns map1; on equal keys, map2's values win.
	 */
	private Map<String, String> mapMerger(Map<String,String> map1, Map<String, String> map2) {
		map1.putAll(map2);
		return map1;
	}

	/**
	 * Turns purchases into product ID -> purchase fields, skipping null purchases.
	 */
	private Map<String,Map<String,String>> processPurchases(List<Purchase> tmpPurchases) {
		Map<String, Map<String, String>> productMapInfo = new ConcurrentHashMap<>();
		tmpPurchases.stream().filter(tmpPurchase -> Objects.nonNull(tmpPurchase))
			.forEach(tmpPurchase -> {
				// A purchase with several products gets a separate but equal info map under each
				// product ID. A product ID that appears in several purchases keeps the last one.
				tmpPurchase.getProducts().forEach(productId -> {
					Map<String, String> productInfo = generatePurchaseMapInfo(
						tmpPurchase
					);
					if (productInfo == null) {
						Log.w(LOG, "generatePurchaseMapInfo returned null for product ID: " + productId);
						return;
					}
					productMapInfo.put(productId, productInfo);
				});
		});
		Log.w(LOG, "Check tempList: " + productMapInfo.size());
		return productMapInfo;
	}

	// A method that does some product details processing
	private CompletableFuture<Void> processProductDetails(QueryProductDetailsParams detailsParams, Map<String, Map<String, String>> targetMap) {
		// Stores one entry per returned product under its ID. A failed query, or a failure while
		// converting, is logged and turned into a normal completion, so allOf in
		// getAvailableProductInfo never fails because of it.
		return getProductDetails(detailsParams).thenAccept(productDetailsList -> 
			productDetailsList.forEach(productDetails -> 
				// Populate the provided targetMap
				targetMap.put(
					productDetails.getProductId(), 
					generateProductDetailsMapInfo(productDetails, 0)
				)
			)
		).exceptionally(ex -> {
			Log.w(LOG, "Failed to fetch product details.");
			ex.printStackTrace();
			return null;
		});
	}

	/**
	 * The caller must hold the lock on mPurchasedProducts. Rebuilding after every change to either
	 * source list keeps the combined list in subscriptions-then-one-time order.
	 */
	private void rebuildPurchasedProductsLocked() {
		mPurchasedProducts.clear();
		mPurchasedProducts.addAll(mPurchasedSubscriptions);
		mPurchasedProducts.addAll(mPurchasedOneTimeProducts);
	}

	/**
	 * Queries the acknowledged subscriptions and the one-time purchases and refreshes the purchase lists
	 */
	public CompletableFuture<List<Purchase>> getPurchases() {
		// One future is shared by both queries below, and whichever callback runs first completes
		// it. CompletableFuture ignores the later completion, but the later query still updates
		// its own purchase list.
		CompletableFuture<List<Purchase>> futurePurchases = new CompletableFuture<>();
		checkBillingClientConnection();
		// prepare query parameters

		QueryPurchasesParams queryParamSubs = QueryPurchasesParams.newBuilder()
			.setProductType(BillingClient.ProductType.SUBS)
			.build();

		mBillingClient.queryPurchasesAsync(queryParamSubs, (billingResult, tmpPurchases) -> {
			if (billingResult.getResponseCode() ==  BillingResponseCode.OK) {
				// Only acknowledged subscriptions count as purchased, so a new subscription
				// appears here only after it has been acknowledged.
				List<Purchase> tmpPurchasesSubs = tmpPurchases.stream()
					.filter(tmpPurchase -> tmpPurchase.isAcknowledged())
					.collect(Collectors.toList());
				synchronized (mPurchasedProducts) {
					mPurchasedSubscriptions.clear();
					mPurchasedSubscriptions.addAll(tmpPurchasesSubs);
					rebuildPurchasedProductsLocked();
				}
			} else {
				String errorMsg  = "Failed to fetch purchases. Response Code: " + billingResult.getResponseCode();
				futurePurchases.completeExceptionally(new Exception(errorMsg));
			}
			List<Purchase> tmpPurchasedProducts;
			synchronized (mPurchasedProducts) {
				tmpPurchasedProducts = new ArrayList<>(mPurchasedProducts);
			}
			// Completes with a snapshot copy, so later rebuilds do not change the caller's list.
			// After the completeExceptionally above, this call has no effect.
			futurePurchases.complete(tmpPurchasedProducts);
		});

		// Query for one-time products
		QueryPurchasesParams queryParamInapps = QueryPurchasesParams.newBuilder()
			.setProductType(BillingClient.ProductType.INAPP)
			.build();
		mBillingClient.queryPurchasesAsync(queryParamInapps, (tmpBillingResult, tmpPurchases) -> {
			if (tmpBillingResult.getResponseCode() ==  BillingResponseCode.OK) {
				// One-time purchases must be in PURCHASED state and pass verifyValidSignature;
				// pending ones are left out.
				List<Purchase> tmpPurchasesInapp = tmpPurchases.stream()
					.filter(tmpPurchase -> tmpPurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
						&& verifyValidSignature(tmpPurchase.getOriginalJson(), tmpPurchase.getSignature()))
					.collect(Collectors.toList());
				synchronized (mPurchasedProducts) {
					mPurchasedOneTimeProducts.clear();
					mPurchasedOneTimeProducts.addAll(tmpPurchasesInapp);
					rebuildPurchasedProductsLocked();
				}
			} else {
				String errorMsg  = "Failed to fetch purchases. Response Code: " + tmpBillingResult.getResponseCode();
				futurePurchases.completeExceptionally(new Exception(errorMsg));
			}
			List<Purchase> tmpPurchasedProducts;
			synchronized (mPurchasedProducts) {
				tmpPurchasedProducts = new ArrayList<>(mPurchasedProducts);
			}
			futurePurchases.complete(tmpPurchasedProducts);
		});
		return futurePurchases;
	}

	/**
	 * Non-empty parameters
	 * caller != "" && (schedule == "" || schedule == null)
	 * caller != "" && schedule != ""
	 */
	public void buyProduct(String caller, Activity activity) {
		try {
			// Blocks the calling thread until setup has finished. A failed setup lands in the
			// ExecutionException branch, and nothing is bought.
			connectionFuture.get();
			// createQueryParams derives the product from the caller string. The billing flow
			// starts asynchronously once details arrive, after buyProduct has returned.
			getProductDetails(createQueryParams(caller)).thenAccept(productDetailsList -> {
				// Launch the billing flow for each product
				productDetailsList.forEach(productDetails -> {
					// For a subscription, the caller string also chooses the offer or base plan.
					// One-time products pass null, which sends launchBillingFlow down the one-time
					// path.
					launchBillingFlow(activity, productDetails, productDetails.getProductType().equals(ProductType.SUBS) ? caller : null);
				});
			}).exceptionally(ex -> {
				Log.w(LOG, "Failed to fetch product details.");
				ex.printStackTrace();
				return null;
			});
		} catch (ExecutionException e) {
			Log.w(TAG, "Exception during buyProduct!");
		} catch (InterruptedException e) {
			Log.w(TAG, "Exception during buyProduct!");
		}
	}

	private void launchBillingFlow(Activity activity, ProductDetails productDetails, String caller) {
		// A null caller marks a one-time product.
		if (caller != null) {
			// Defining the caller as a simple basePlanID
			List<ProductDetails.SubscriptionOfferDetails> offerDetailsList = productDetails.getSubscriptionOfferDetails();
			Log.d("BillingFlow", "Number of offers: " + offerDetailsList.size());
			ProductDetails.SubscriptionOfferDetails selectedOfferDetails = null;
			// Check for OfferID with the caller's basePlanID
			for (int index = 0; index < offerDetailsList.size(); index++) {
				ProductDetails.SubscriptionOfferDetails offerDetails = offerDetailsList.get(index);
				if (offerDetails.getOfferId() != null && offerDetails.getOfferId().contains(caller)) {
					selectedOfferDetails = offerDetails;
				}
			}
			// If no OfferID was found, then use the basePlanID
			if (selectedOfferDetails == null) {
				// Falls back to an exact match on the base plan ID, again keeping the last
				// matching entry in list order.
				for (int index = 0; index < offerDetailsList.size(); index++) {
					ProductDetails.SubscriptionOfferDetails offerDetails = offerDetailsList.get(index);
					if (offerDetails.getBasePlanId().equals(caller)) {
						selectedOfferDetails = offerDetails;
					}
				}
			}
			// Use the selected offer details to start the billing flow
			startBillingFlowForOffer(activity, productDetails, selectedOfferDetails);
			// The return keeps a subscription from also going through the one-time path.
			return;
		}
		// Handle non-subscription products or default case
		startBillingFlowForOneTime(activity, productDetails);
	}

	/**
	 * The offer token selects which base plan and offer are bought; offerDetails must be non-null.
	 */
	private void startBillingFlowForOffer(Activity activity, ProductDetails productDetails, ProductDetails.SubscriptionOfferDetails offerDetails) {
		String offerToken = offerDetails.getOfferToken();
		BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
			.setProductDetails(productDetails)
			.setOfferToken(offerToken)
			.build();
		BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
			.setProductDetailsParamsList(List.of(productDetailsParams))
			.build();
		mBillingClient.launchBillingFlow(activity, billingFlowParams);
	}

	/**
	 * One-time products need no offer token.
	 */
	private void startBillingFlowForOneTime(Activity activity, ProductDetails productDetails) {
		BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
			.setProductDetails(productDetails)
			.build();
		BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
			.setProductDetailsParamsList(List.of(productDetailsParams))
			.build();
		mBillingClient.launchBillingFlow(activity, billingFlowParams);
	}

	/**
	 * Blocks on the connection before querying; handleBillingResult completes the returned future
	 * from the client's callback.
	 */
	private CompletableFuture<List<ProductDetails>> getProductDetails(QueryProductDetailsParams queryParams) {
		CompletableFuture<List<ProductDetails>> future = new CompletableFuture<>();
		checkBillingClientConnection();
		mBillingClient.queryProductDetailsAsync(queryParams, (BillingResult billingResult, QueryProductDetailsResult result) -> {
			handleBillingResult(billingResult, result, future);
		});
		return future;
	}

	private void handleBillingResult(BillingResult billingResult, QueryProductDetailsResult result,
									 CompletableFuture<List<ProductDetails>> future) {
		// The list is read before the response code is checked, but it is passed on only for OK.
		List<ProductDetails> newProductDetailsList = result.getProductDetailsList();
		if (billingResult.getResponseCode() == BillingResponseCode.OK) {
			future.complete(newProductDetailsList);
		} else {
			String errorMsg = "Failed to fetch product details. Response Code: " + billingResult.getResponseCode();
			Log.w("InAppPurchaseAndroid", errorMsg);
			future.completeExceptionally(new Exception(errorMsg));
		}
	}

	// Check if the billing client is initialized and the connection is established
	private void checkBillingClientConnection() {
		// Waits with no timeout, so a setup callback that never arrives blocks every caller.
		try {
			// Block until the connectionFuture completes
			connectionFuture.get();
		} catch (ExecutionException e) {
			Log.w(TAG, "Billing client not available!");
		} catch (InterruptedException e) {
			Log.w(TAG, "Billing client not available!");
		}
		// Only a warning; the caller goes on to use the client either way.
		if (!mBillingClient.isReady()) {
			Log.w(TAG, "Billing client is not ready - a reconnection is most likely still in progress");
		}
	}

	/**
	 * createProductsList
	 */
	private List<QueryProductDetailsParams.Product> createProductList(String product, String productType) {
		// Builds the immutable single-entry list that QueryProductDetailsParams takes for one
		// query.
		return List.of(
			QueryProductDetailsParams.Product.newBuilder()
				.setProductId(product)
				.setProductType(productType)
				.build()
		);
	}

	/**
	 * generatePurchaseMapInfo
	 */
	private Map<String, String> generatePurchaseMapInfo(Purchase purchase) {
		// Flattens the purchase into strings, converting numbers and booleans with String.valueOf.
		// Nullable fields such as the account identifiers are stored as null, which HashMap
		// allows.
		Map<String, String> purchaseDetailsMap = new HashMap<>();
		purchaseDetailsMap.put("obfuscatedAccountId", purchase.getAccountIdentifiers().getObfuscatedAccountId());
		purchaseDetailsMap.put("obfuscatedProfileId", purchase.getAccountIdentifiers().getObfuscatedProfileId());
		purchaseDetailsMap.put("developerPayload", purchase.getDeveloperPayload());
		purchaseDetailsMap.put("orderId", purchase.getOrderId());
		purchaseDetailsMap.put("packageName", purchase.getPackageName());
		purchaseDetailsMap.put("originalJson", purchase.getOriginalJson());
		purchaseDetailsMap.put("purchaseState", String.valueOf(purchase.getPurchaseState()));
		purchaseDetailsMap.put("purchaseTime", String.valueOf(purchase.getPurchaseTime()));
		purchaseDetailsMap.put("purchaseToken", purchase.getPurchaseToken());
		purchaseDetailsMap.put("quantity", String.valueOf(purchase.getQuantity()));
		purchaseDetailsMap.put("signature", purchase.getSignature());
		purchaseDetailsMap.put("isAcknowledged", String.valueOf(purchase.isAcknowledged()));
		purchaseDetailsMap.put("isAutoRenewing", String.valueOf(purchase.isAutoRenewing()));
		return purchaseDetailsMap;
	}

	/**
	 * generateProductDetailsMapInfo
	 * Listing product details as map
	 */
	private Map<String, String> generateProductDetailsMapInfo(ProductDetails details, int basePlanInfoIndex) {
		// Create list of prodcue's offer details
		List<Map<String, String>> offerDetailsList = new ArrayList<>();
		// One map is built per offer, but only the first is returned. basePlanInfoIndex picks the
		// pricing phase, so 0 gives the first phase, for example the free week of a trial offer.
		for (ProductDetails.SubscriptionOfferDetails offerDetails : details.getSubscriptionOfferDetails()) {
			// Pricing phase at the requested index
			ProductDetails.PricingPhase pricingPhase = offerDetails.getPricingPhases().getPricingPhaseList().get(basePlanInfoIndex);
			// Extract pricing details
			String priceFormatted = pricingPhase.getFormattedPrice();
			String currencyCode = pricingPhase.getPriceCurrencyCode();
			String billingPeriod = pricingPhase.getBillingPeriod();
			int billingCycleCount = pricingPhase.getBillingCycleCount();
			int recurrenceMode = pricingPhase.getRecurrenceMode();
			long priceAmountMicros = pricingPhase.getPriceAmountMicros();
			// Create a separate map for each set of offer details
			Map<String, String> tmpDetailsMap = new HashMap<>();
			// "title" holds the product type, not the product's title.
			tmpDetailsMap.put("title", details.getProductType());
			tmpDetailsMap.put("productName", details.getName());
			tmpDetailsMap.put("offerId", offerDetails.getOfferId());
			tmpDetailsMap.put("basePlanId", offerDetails.getBasePlanId());
			tmpDetailsMap.put("productDescription", details.getDescription());
			tmpDetailsMap.put("productType", details.getProductType());
			// priceDescription repeats the formatted price of the chosen phase only.
			String pricePhases = priceFormatted;
			tmpDetailsMap.put("productPrice", priceFormatted);
			tmpDetailsMap.put("priceDescription", pricePhases);
			tmpDetailsMap.put("priceCurrencyCode", currencyCode);
			tmpDetailsMap.put("billingCycleCount", Integer.toString(billingCycleCount));
			tmpDetailsMap.put("recurrenceMode", Integer.toString(recurrenceMode));
			tmpDetailsMap.put("priceAmountMicros", Long.toString(priceAmountMicros));
			tmpDetailsMap.put("billingPeriod", billingPeriod);
			// Add the current offerDetailsMap to the list
			offerDetailsList.add(tmpDetailsMap);
		}
		// At least one offer is required; otherwise get(0) throws IndexOutOfBoundsException.
		return offerDetailsList.get(0);
	}

	/**
	 * Returns "" for an unknown ID. If several cached details share the ID, the last one iterated
	 * decides.
	 */
	private String getProductTypeById(String productId) {
		String productType = "";
		for (ProductDetails pDetails : mProductDetails) {
			if (pDetails.getProductId().equals(productId)) {
				productType = pDetails.getProductType();
			}
		}
		return productType;
	}

	/**
	 * handlePurchase
	 */
	private void handlePurchase(Purchase purchase) {
		// Only a purchased, signature-valid subscription that is not yet acknowledged leads to an
		// acknowledge request. An invalid signature or an already acknowledged purchase produces
		// no callback here.
		if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
			if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
				// Invalid purchase
				return;
			}
			if (!purchase.isAcknowledged()) {
				AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
					.setPurchaseToken(purchase.getPurchaseToken())
					.build();
				mBillingClient.acknowledgePurchase(
					acknowledgePurchaseParams,
					acknowledgePurchaseResponseListener
				);
			}
		} else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
			// A pending payment is reported to the host as CANCELLED.
			purchaseCallBack(IAPPurchaseState.CANCELLED);
		} else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
			purchaseCallBack(IAPPurchaseState.UNSPECIFIED);
		}
	}

	/**
	 * A valid one-time purchase is added straight to the held lists and reported as PURCHASED at
	 * once, without another store query.
	 */
	private void handleOneTimePurchase(Purchase purchase) {
		if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
			if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
				// Invalid purchase
				return;
			}
			synchronized (mPurchasedProducts) {
				mPurchasedOneTimeProducts.add(purchase);
				rebuildPurchasedProductsLocked();
			}
			purchaseCallBack(IAPPurchaseState.PURCHASED);
			Log.d(TAG, "One time purchase purchased, id: " + purchase.getProducts().get(0));
			// Drops an earlier consumed copy so that getPurchaseState reports the new purchase;
			// List.remove finds it through Purchase.equals.
			mConsumedProducts.remove(purchase);
		} else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
			purchaseCallBack(IAPPurchaseState.CANCELLED);
		} else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
			purchaseCallBack(IAPPurchaseState.UNSPECIFIED);
		}
	}

	/**
	 * Consumption runs asynchronously; on a non-OK result the purchase stays held and no callback
	 * is sent.
	 */
	private void handleConsumable(Purchase purchase) {
		ConsumeParams consumeParams =  ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
		ConsumeResponseListener listener = new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull  String outToken) {
				// Handle the success of the consume operation.
				if (billingResult.getResponseCode() == BillingResponseCode.OK) {

					// The purchase leaves the held lists before it enters mConsumedProducts. Since
					// getPurchaseState checks held purchases first, it returns CONSUMED
					// afterwards.
					synchronized (mPurchasedProducts) {
						mPurchasedOneTimeProducts.remove((purchase));
						rebuildPurchasedProductsLocked();
					}
					mConsumedProducts.add(purchase);
					Log.d(TAG, "One time purchase consumed, id: " + purchase.getProducts().get(0));
					purchaseCallBack(IAPPurchaseState.CONSUMED);
				}
			}
		};
		mBillingClient.consumeAsync(consumeParams, listener);
	}


	AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
		@Override
		public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
			if (billingResult.getResponseCode() ==  BillingResponseCode.OK) {
				// Blocks this callback until a purchase query answers, so the subscription, now
				// passing the isAcknowledged filter, is in mPurchasedProducts before the host is
				// told. If the query fails, join throws and the callback is skipped.
				getPurchases().join();
				purchaseCallBack(IAPPurchaseState.PURCHASED); // Done here to make sure that the newly purchased product is in mPurchasedProducts
			}
		}
	};


	/**
	 * Signature verification!!!
	 */

	private boolean verifyValidSignature(String signedData, String signature) {
		String mBase64Key = "YOUR_BASE64_ENCODED_PUBLIC_KEY"; // PUT YOUR MERCHANT KEY HERE;
		try {
			// Delegates to Security.verifyPurchase with the key, the purchase JSON and its
			// signature; an IOException counts as an invalid signature.
			return Security.verifyPurchase(mBase64Key, signedData, signature);
		} catch (IOException e) {
			return false;
		}
	}

	private QueryProductDetailsParams createQueryParams(String caller) {
		Log.w(LOG, "createQueryParams " + caller);
		// The product ID is the first two dash-separated parts joined by an underscore, so
		// "pro-monthly" and "pro-monthly-trial" both give "pro_monthly". A caller with no dash
		// throws ArrayIndexOutOfBoundsException.
		String[] callerSplit = caller.split("-");

		var productList = callerSplit[0] + "_" + callerSplit[1];
		var params = QueryProductDetailsParams.newBuilder();
		Map<String, List<QueryProductDetailsParams.Product>> productsTypeMap = new HashMap<>();
		// Organize products in productsTypeMap
		for (String productId : this.mExpectedProducts.keySet()) {
			productsTypeMap.put(
				productId,
				createProductList(productId, getProductTypeById(productId))
			);
		}
		// Throws NullPointerException when the derived ID was never added with addProduct.
		params.setProductList(Objects.requireNonNull(productsTypeMap.get(productList)));
		return params.build();
	}


	/**
	 * Checks if a product is purchased.
	 *
	 * @param product      Product to be checked
	 * @return      true if the product is in mPurchasedProducts list, otherwise false
	 */
	public boolean isProductPurchased(String product) {

		// Exact ID match against any held subscription or one-time purchase; consumed purchases
		// are no longer held, so they give false.
		synchronized (mPurchasedProducts) {
			boolean purchased = mPurchasedProducts.stream()
					.anyMatch(purchase -> purchase.getProducts().contains(product));
			return purchased;
		}

	}

	/**
	 * Sets a purchased product as consumed (so far only implemented for GMS purchases)
	 * @param product -> just product, no wrappers
     */
	public void setConsumed(String product) {

		// Takes the first held purchase that lists the product, which can also be a subscription.
		// The lookup runs under the lock, but consumption starts after the lock is released.
		Optional<Purchase> purchase;
		synchronized (mPurchasedProducts) {
			purchase = mPurchasedProducts.stream()
				.filter(p -> p.getProducts().contains(product))
				.findFirst();
		}
		if (purchase.isPresent()){
			handleConsumable(purchase.get());
		}
		else {
			Log.w(TAG, "setConsumed: no purchase held for product " + product);
		}
	}

	/**
	 * Checks the purchase state
	 */
	public String getPurchaseState (String product) {
		// Held purchases are checked before consumed ones; this default is returned only when
		// neither matches.
		String currentState = String.valueOf(IAPPurchaseState.UNSPECIFIED);
		synchronized (mPurchasedProducts) {
			for (Purchase purchase : mPurchasedProducts) {
				for (String id : purchase.getProducts()) {
					// Matches when the argument contains the purchase's product ID as a substring,
					// so "app.pro_monthly" matches ID "pro_monthly". The returned value is the
					// library's Purchase.PurchaseState, not an IAPPurchaseState code.
					if(product.contains(id)) {
						return String.valueOf(purchase.getPurchaseState());
					}
				}		
			}			
		}
		// Reached only when no held purchase matches; a match here returns CONSUMED ("3").
		for (Purchase purchase : mConsumedProducts) {
			for (String id : purchase.getProducts()) {
				if(product.contains(id)) {
					return String.valueOf(IAPPurchaseState.CONSUMED);
				}
			}		
		}
		Log.w(LOG, "getPurchaseState: " + currentState + ", productId: " + product);
		// Returns "0" (UNSPECIFIED) when the product is neither held nor consumed.
		return currentState;
	}
}
