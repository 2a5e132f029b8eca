/*
 * Wraps the Play Billing client in one shared instance that connects, loads owned purchases and
 * product details, launches purchase flows and finishes each purchase by consuming or
 * acknowledging it. Work that needs a connection goes through runWhenConnected. On a successful
 * connect, startService queries INAPP and SUBS purchases and product details. Purchase answers go
 * to processPurchaseList2 and detail answers to the callback a(). processPurchaseList2 checks
 * signatures, consumes or acknowledges each purchase, and feeds PurchaseLogic, whose flags are
 * reset per product type and applied at the end of each list. Results are published through
 * LiveData, and finished purchases go to TF_wsNewPurchase.sendPurchase with the offer info saved
 * by launchPurchaseFlow.
 */
package com.valtetor.soodexgame.utils.billing;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Purchase.PurchaseState;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.firebase.crashlytics.internal.model.ImmutableList;
import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.soodexgame.tasks.TF_wsNewPurchase;
import com.valtetor.soodexgame.utils.SoodexApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillingManager implements PurchasesUpdatedListener, ProductDetailsResponseListener {

    /**
     * Lifecycle values posted to billingState; each one is posted somewhere in this class, from
     * connection failure or readiness through launch, consume or acknowledge in progress, pending,
     * and the three end states.
     */
    public enum BillingState {
        SERVICE_UNAVAILABLE,
        SERVICE_READY,
        PURCHASE_LAUNCHED,
        PURCHASE_IN_PROGRESS,
        PURCHASE_PENDING,
        PURCHASE_COMPLETED,
        PURCHASE_CANCELLED,
        PURCHASE_ERROR
    }

    private static final String BILLING_MANAGER_TAG = "css.u.b_BM";
    /**
     * Keys under which launchPurchaseFlow saves offer info through SoodexApp.getSPMgr(), so that
     * onConsumeResult or onAcknowledgeResult can attach it when reporting the purchase.
     */
    private static final String OFFER_TOKEN_KEY = "css.u.b_BM_001";
    private static final String OFFER_DETAILS_KEY = "css.u.b_BM_002";
    // Cache Time to live 4 hours = 4 * 60 mins * 60 secs * 1000 ms
    private static final long CACHE_TIME_TO_LIVE_MS = 4 * 60 * 60 * 1000;
    /**
     * A negative start time makes the first freshness check always pass: at elapsed time 5,000 ms,
     * 5,000 - (-14,400,000) = 14,405,000, which is more than the 14,400,000 ms TTL, so the details
     * get queried.
     */
    private static final long DEFAULT_CACHE_TIME_MS = -CACHE_TIME_TO_LIVE_MS;
    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly built
     * instance to another thread.
     */
    private volatile static BillingManager instance;
    /**
     * Maps each configured product id to a MutableLiveData that receives that product's
     * ProductDetails from the details callback a().
     */
    private final Map productLiveData;
    /**
     * Fixed-size lists built from the constructor arrays, or empty lists when an array is null, so
     * that contains and iteration need no null checks.
     */
    private final List inAppSkus;
    private final List consumableSkus;
    private final List subscriptionSkus;
    private final PurchaseLogic purchaseLogic;
    // Current state of the in-app billing to track state of purchases
    private final MutableLiveData billingState = new MutableLiveData<>();
    /**
     * Done flags for the two purchase queries: index 0 is set by an INAPP list and index 1 by a
     * SUBS list, both in processPurchaseList2.
     */
    private final MutableLiveData queryDoneFlags = new MutableLiveData<>(new Boolean[]{false, false});
    /**
     * Purchases with a consume call in flight; consumePurchase skips any purchase already in this
     * set, and onConsumeResult removes it.
     */
    private final Set consumingPurchases = new HashSet<>();
    private BillingClient billingClient;
    /**
     * Elapsed-realtime timestamp of the last details query, shared by every product LiveData, so
     * one refresh covers all products.
     */
    private long lastProductQueryTime = DEFAULT_CACHE_TIME_MS;
    /**
     * Countdown set to 2 by the 60-second pending check; each processed purchase list uses one,
     * and reaching zero while still pending turns the state into cancelled.
     */
    private int pendingRetries;
    /**
     * Set only by the connection listener: true after setup answers OK, false on disconnect.
     * runWhenConnected reads it to decide whether to reconnect first.
     */
    private boolean connected;
    /**
     * Last code seen by the purchase-update callback d(); -1 before any update and after an OK
     * answer with a null list.
     */
    private int lastResponseCode = -1;

    private BillingManager(Application app, String[] inAppSkuArray, String[] consumableSkuArray,
                           String[] subscriptionSkuArray, String planIdFilter) {
        productLiveData = new HashMap();
        SoodexApp.logInfo(BILLING_MANAGER_TAG, "Creating Billing client.");
        // The builder is handed this object, which implements both billing listener interfaces
        // used by the class.
        billingClient = BillingClient.g(app)
                .b()
                .c(this)
                .a();

        inAppSkus = (inAppSkuArray == null) ? new ArrayList() : Arrays.asList(inAppSkuArray);
        consumableSkus = (consumableSkuArray == null) ? new ArrayList() : Arrays.asList(consumableSkuArray);
        subscriptionSkus = (subscriptionSkuArray == null) ? new ArrayList() : Arrays.asList(subscriptionSkuArray);
        // planIdFilter becomes PurchaseLogic's tracked product id; an INAPP list that contains it
        // enables the feature through UserMgr.setFeatureEnabled.
        purchaseLogic = new PurchaseLogic(inAppSkus, consumableSkus, subscriptionSkus, planIdFilter);
        SoodexApp.logInfo(BILLING_MANAGER_TAG, "Starting Service.");
        // The connection is started before the product map is filled. Detail answers for ids with
        // no map entry are only logged as unknown in a().
        startService();
        initProductLiveData();
    }

    /**
     * Passes the app's public key and two values from the purchase to Security.verifyPurchase. Any
     * exception, for instance from a malformed key, is logged and counts as an invalid signature,
     * so the purchase is skipped by the caller.
     */
    private boolean isSignatureValid(Purchase purchase) {
        try {
            return Security.verifyPurchase(SoodexApp.getPublicKey(), purchase.b(), purchase.f());
        } catch (Exception e) {
            SoodexApp.logError(BILLING_MANAGER_TAG, "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    /**
     * Removes the purchase from the in-flight set before checking the result, so a failed consume
     * can be retried the next time the purchase list is processed. Only on OK is the purchase
     * reported, the saved offer info cleared so it cannot be attached to a later purchase, and
     * COMPLETED posted.
     */
    private void onConsumeResult(Purchase purchase, BillingResult result, String token) {
        consumingPurchases.remove(purchase);
        if (result.b() == BillingResponseCode.OK) {
            SoodexApp.logInfo(BILLING_MANAGER_TAG, "Consumption successful. Delivering entitlement.");

            TF_wsNewPurchase.sendPurchase(purchase.b(), purchase.f(), getOfferTokenDebug(), getOfferDetailsDebug());
            clearDebugInfo();

            // Update the purchase using helper class
            purchaseLogic.onPurchaseConsumed(purchase);
            billingState.postValue(BillingState.PURCHASE_COMPLETED);
        } else {
            SoodexApp.logError(BILLING_MANAGER_TAG, "Error while consuming: " + result.a());
        }
        SoodexApp.logInfo(BILLING_MANAGER_TAG, "End consumption flow.");
    }

    /**
     * On OK the purchase is reported, COMPLETED is posted, and PurchaseLogic is switched to SUBS.
     * That switch clears its flags, so only this purchase is counted, and applyPurchaseState then
     * calls setSubsPro but not UserMgr.setFeatureEnabled. On failure, an IN_PROGRESS state becomes
     * PENDING.
     */
    private void onAcknowledgeResult(Purchase purchase, BillingResult billingResult) {
        if (billingResult.b() == BillingResponseCode.OK) {

            TF_wsNewPurchase.sendPurchase(purchase.b(), purchase.f(), getOfferTokenDebug(), getOfferDetailsDebug());
            clearDebugInfo();

            billingState.postValue(BillingState.PURCHASE_COMPLETED);
            purchaseLogic.setProductType(BillingClient.SkuType.SUBS);
            purchaseLogic.onPurchaseAcknowledged(purchase);
            purchaseLogic.applyPurchaseState();
            SoodexApp.logInfo(BILLING_MANAGER_TAG, "Purchase acknowledged OK!");
        } else {
            if(BillingState.PURCHASE_IN_PROGRESS.equals(billingState.getValue())){
                billingState.postValue(BillingState.PURCHASE_PENDING);
            }
            SoodexApp.logInfo(BILLING_MANAGER_TAG, "Purchase acknowledged ERROR. Response code:" + billingResult.b());
        }
    }

    /**
     * Handles the purchase
     * <p>Note: Notice that for each purchase, we check if signature is valid on the client.
     * It's recommended to move this check into your backend.</p>
     *
     * @param purchaseList Purchase list returned from a purchases query or from the purchases update callback
     * @param productType  Product type of the queried purchases, or null for purchase updates
     */
    private void processPurchaseList2(List purchaseList, String productType) {

        // A null list or a missing client skips all purchase handling, but the done flag for the
        // product type is still set below.
        if ((billingClient != null) && (purchaseList != null)) {
            SoodexApp.logDebug(BILLING_MANAGER_TAG, "processPurchaseList(Product Type: " + productType + ") Products:" + purchaseList.size());
            // setProductType clears PurchaseLogic's GPA and ownership flags, so each list is
            // judged on its own. Updates from d() pass null, which matches neither type, so
            // applyPurchaseState at the end does nothing for them.
            purchaseLogic.setProductType(productType);
            for (Purchase purchase : (List<Purchase>) purchaseList) {
                // Any state other than PURCHASED takes the pending branch below.
                if (purchase.d() == PurchaseState.PURCHASED) {
                    if (!isSignatureValid(purchase)) {
                        SoodexApp.logError(BILLING_MANAGER_TAG, "Invalid signature on purchase. Check to make sure your public key is correct.");
                        continue;
                    }
                    // A purchase counts as consumable when its ids are consumable. For
                    // ["coins","coins"] with coins consumable, the result is true. For
                    // ["coins","pro"], the non-consumable "pro" seen after a consumable is logged,
                    // resets the flag and stops the loop, so the purchase is acknowledged instead.
                    boolean isConsumable = false;
                    for (String sku : (List<String>) purchase.c()) {
                        if (consumableSkus.contains(sku)) {
                            isConsumable = true;
                        } else {
                            if (isConsumable) {
                                SoodexApp.logError(BILLING_MANAGER_TAG, "Purchase cannot contain a mixture of consumable and " +
                                        "non-consumable items: " + purchase.c().toString());
                                isConsumable = false;
                                break;
                            }
                        }
                    }
                    if (isConsumable) {
                        consumePurchase(purchase);
                    } else {
                        // When h() is false the purchase goes through the acknowledge call;
                        // otherwise it is recorded with PurchaseLogic right away.
                        if (!purchase.h()) {
                            // The empty catch only guards the log line, since get(0) throws on an
                            // empty id list.
                            try {
                                SoodexApp.logInfo(BILLING_MANAGER_TAG, "Purchase to be acknowledged :" + purchase.c().get(0));
                            } catch (Exception e) {
                            }
                            // IN_PROGRESS is posted first so that a failed acknowledgement can
                            // turn it into PENDING in onAcknowledgeResult.
                            billingState.postValue(BillingState.PURCHASE_IN_PROGRESS);
                            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.b()
                                    .b(purchase.e())
                                    .a();
                            // The lambda captures this purchase, so the result callback knows
                            // which purchase it answers.
                            billingClient.a(acknowledgePurchaseParams,
                                    billingResult -> onAcknowledgeResult(purchase, billingResult)
                            );
                        } else {
                            purchaseLogic.onPurchaseAcknowledged(purchase);
                        }
                    }
                } else {
                    billingState.postValue(BillingState.PURCHASE_PENDING);

                    // Some purchases e.g. cash orders might go into PENDING state, so need to query again,
                    // if this value does not change that we assume that the order has been cancelled
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                if (BillingState.PURCHASE_PENDING.equals(billingState.getValue())) {
                                    // the user has not completed their order within 1 minute so try querying a few times more
                                    pendingRetries = 2;
                                    queryPurchases2();
                                }
                            } catch (Exception e) {
                                SoodexApp.reportException(e, BILLING_MANAGER_TAG);
                            }
                        }
                        // call delay for 60 secs
                    }, 1 * 60 * 1000);
                }
            }
            // This occurs when we've sucked the cached purchase stuff and there could be a
            // pending order
            if (pendingRetries > 0) {
                pendingRetries--;
                if (0 == pendingRetries) {
                    if (BillingState.PURCHASE_PENDING.equals(billingState.getValue())) {
                        // just assume the order has been cancelled
                        billingState.postValue(BillingState.PURCHASE_CANCELLED);
                    }
                }
            }
            // Pushes the flags gathered above into PurchaseLogic's ProUnifier. For INAPP it also
            // stores whether the tracked product was found. This needs a ProUnifier created by
            // queryPurchases2.
            purchaseLogic.applyPurchaseState();

        } else {
            SoodexApp.logInfo(BILLING_MANAGER_TAG, "Empty purchase list.");
        }

        // Mark the data source of this product type as done loading
        Boolean[] flags = (Boolean[]) queryDoneFlags.getValue();
        if (BillingClient.ProductType.INAPP.equals(productType)) {
            flags[0] = true;
        } else if (BillingClient.ProductType.SUBS.equals(productType)) {
            flags[1] = true;
        }
        queryDoneFlags.postValue(flags);
    }

    /**
     * Goes to the Google server and retrieves information about the configured products
     */
    private void queryProductDetails() {

        // In-app and consumable ids are queried together as INAPP products, only when the client's
        // d() check for the given argument answers OK.
        if (billingClient.d("fff").b() == BillingResponseCode.OK) {

            ArrayList productList = new ArrayList();
            if (inAppSkus != null && !inAppSkus.isEmpty()) {
                for (String productId : (List<String>) inAppSkus) {
                    productList.add(QueryProductDetailsParams.Product.a().b(productId).c(BillingClient.ProductType.INAPP).a());
                }
            }
            if (consumableSkus != null && !consumableSkus.isEmpty()) {
                for (String productId : (List<String>) consumableSkus) {
                    productList.add(QueryProductDetailsParams.Product.a().b(productId).c(BillingClient.ProductType.INAPP).a());
                }
            }

            // No request is sent with an empty product list.
            if (!productList.isEmpty()) {
                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.a()
                                .b(productList).a();
                // Each request names this object as the listener, so answers from both requests
                // arrive in a() and are matched to the LiveData map by product id.
                billingClient.h(queryProductDetailsParams, this);
            }
        }

        if (subscriptionSkus != null && !subscriptionSkus.isEmpty()) {
            // Subscription details are requested separately, and only when the SUBSCRIPTIONS
            // feature check answers OK, the same test isFeatureSupported makes.
            if (billingClient.d(BillingClient.FeatureType.SUBSCRIPTIONS).b()
                    == BillingResponseCode.OK) {

                ArrayList productList = new ArrayList();
                for (String productId : (List<String>) subscriptionSkus) {
                    productList.add(QueryProductDetailsParams.Product.a().b(productId).c(BillingClient.ProductType.SUBS).a());
                }

                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.a()
                                .b(productList).a();
                billingClient.h(queryProductDetailsParams, this);
            }
        }
    }

    public static void setOfferTokenDebug(String offerToken) {
        // A null value removes the key instead of storing null, so getOfferTokenDebug then falls
        // back to "".
        if (offerToken != null) {
            SoodexApp.getSPMgr().putString(OFFER_TOKEN_KEY, offerToken);
        } else {
            SoodexApp.getSPMgr().remove(OFFER_TOKEN_KEY);
        }
    }

    public static void setOfferDetailsDebug(String offerToken) {
        // Same store-or-remove rule as setOfferTokenDebug, under the details key.
        if (offerToken != null) {
            SoodexApp.getSPMgr().putString(OFFER_DETAILS_KEY, offerToken);
        } else {
            SoodexApp.getSPMgr().remove(OFFER_DETAILS_KEY);
        }
    }

    /**
     * Connect to the Google Play Billing library and conduct further operations through "onReady"
     * once connected
     *
     * @param onReady Actions to conduct once connected to Google
     */
    private void connectBillingClient(Runnable onReady) {
        // Starts a connection attempt with a fresh listener each call; onReady runs only after
        // setup answers OK, so on failure the queued action is dropped.
        billingClient.m(new BillingClientStateListener() {

            @Override
            public void b(BillingResult billingResult) {
                SoodexApp.logInfo(BILLING_MANAGER_TAG, "Setup finished." + billingResult.a()
                        + " ResponseCode: " + billingResult.b());

                // The BillingClient is ready. You can query purchases and details here.
                if (billingResult.b() == BillingResponseCode.OK) {
                    // Marked connected before onReady runs, so work started inside onReady through
                    // runWhenConnected runs at once rather than reconnecting.
                    connected = true;
                    if (onReady != null) {
                        onReady.run();
                    }
                } else {
                    // Unrecoverable error - some other error occurred.
                    billingState.postValue(BillingState.SERVICE_UNAVAILABLE);
                    // Writes a default disabled feature setting only when none exists yet, keeping
                    // any value already stored.
                    if (UserMgr.getFeatureSetting() == null) {
                        UserMgr.setFeatureEnabled(false);
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clears the flag so the next runWhenConnected call reconnects before running its
                // task.
                connected = false;
            }
        });
    }

    /**
     * Add new ProductDetails to the LiveData map.
     */
    private void createProductLiveData(List items) {

        // One LiveData per id. An id listed in two arrays keeps the LiveData from the later call
        // in initProductLiveData.
        for (Object o : items) {
            String productId = (String) o;
            MutableLiveData liveData = new MutableLiveData() {

                // This is only called each time we go from inactive to active.
                @Override
                protected void onActive() {
                    // Freshness check against the shared timestamp. With the last query at
                    // 1,000,000 ms, activation at 15,000,000 gives 14,000,000, which is within the
                    // TTL, so there is no query. At 15,500,000 it gives 14,500,000, which is over
                    // the TTL, so details are queried.
                    if (SystemClock.elapsedRealtime() - lastProductQueryTime
                            > CACHE_TIME_TO_LIVE_MS) {
                        // The timestamp is updated before querying, so other products becoming
                        // active right after do not start duplicate queries; a() later sets it
                        // again or resets it.
                        lastProductQueryTime = SystemClock.elapsedRealtime();
                        Log.v(BILLING_MANAGER_TAG, "Products not fresh, requerying");
                        queryProductDetails();
                    }
                }
            };
            productLiveData.put(productId, liveData);
        }
    }

    /**
     * Removes both saved offer values after a purchase is reported, so stale offer info is not
     * sent with the next purchase.
     */
    public static void clearDebugInfo() {
        setOfferTokenDebug(null);
        setOfferDetailsDebug(null);
    }

    private void initProductLiveData() {

        createProductLiveData(inAppSkus);
        createProductLiveData(consumableSkus);
        createProductLiveData(subscriptionSkus);
    }

    public final LiveData getBillingState() {
        return billingState;
    }

    public final LiveData getQueryDoneFlags() {
        return queryDoneFlags;
    }

    /**
     * Returns null for an id that was not in any of the configured arrays.
     */
    public final LiveData getProductLiveData(String productId) {
        return (LiveData) productLiveData.get(productId);
    }

    /**
     * Call a function that requires a service connection.
     * <p>
     * Will connect to the service if its not connected and execute the function once ready
     *
     * @param runnable Actions to run after connection is ready.
     */
    private void runWhenConnected(Runnable runnable) {
        // Runs on the caller's thread when connected. Otherwise it runs from the connection
        // callback, and only if setup answers OK.
        if (connected) {
            runnable.run();
        } else {
            // If we are disconnected, we connect back only when a new task is executed.
            connectBillingClient(runnable);
        }
    }

    /**
     * Marks the purchase in flight and posts IN_PROGRESS before the async consume call, so
     * repeated list processing cannot consume it twice.
     */
    private void consumePurchase(Purchase purchase) {
        // Skip purchases that are already being consumed
        if (consumingPurchases.contains(purchase)) {
            return;
        }

        consumingPurchases.add(purchase);
        billingState.postValue(BillingState.PURCHASE_IN_PROGRESS);
        ConsumeParams consumeParams =
                ConsumeParams.b()
                        .b(purchase.e())
                        .a();
        // The lambda captures the purchase so onConsumeResult can report it and remove it from the
        // in-flight set.
        billingClient.b(consumeParams,
                (billingResult, token) -> onConsumeResult(purchase, billingResult, token)
        );
    }

    /**
     * Get a BillingManager singleton
     */
    public static BillingManager getInstance(Application app, String[] inAppSkuArray, String[] consumableSkuArray,
                                             String[] subscriptionSkuArray, String planIdFilter) {
        // Double-checked locking. Arguments are used only by the first successful call; later
        // calls return the existing instance and ignore them.
        if (instance == null) {
            synchronized (BillingManager.class) {
                if (instance == null) {
                    instance = new BillingManager(app, inAppSkuArray, consumableSkuArray, subscriptionSkuArray, planIdFilter);
                }
            }
        }
        return instance;
    }

    public static String getOfferTokenDebug() {
        // Returns "" when nothing was saved or the value was cleared.
        return SoodexApp.getSPMgr().getString(OFFER_TOKEN_KEY, "");
    }

    public static String getOfferDetailsDebug() {
        return SoodexApp.getSPMgr().getString(OFFER_DETAILS_KEY, "");
    }

    /**
     * Checks if the specified feature or capability is supported by the Play Store.
     * Call this to check if a given feature or capability is supported on the platform where
     * the app is running.
     *
     * @param feature One of {@link BillingClient.FeatureType}.
     * @return whether the feature is supported.
     */
    public boolean isFeatureSupported(String feature) {
        // Used for subscription support in queryPurchases2; the same check gates subscription
        // detail queries in queryProductDetails.
        int response = billingClient.d(feature).b();
        return response == BillingResponseCode.OK;
    }

    /**
     * Launch the billing flow.
     * <p>
     * This will launch the Google Play purchase flow and return to the previous activity with the
     * result
     *
     * @param activity    Activity to launch from
     * @param productId   Product identifier
     * @param offerToken  Offer token from the Product information
     */
    public void launchPurchaseFlow(Activity activity, String productId, String offerToken) {

        // The whole flow runs after the connection is ready. LAUNCHED is posted first, and each
        // failure below replaces it with PURCHASE_ERROR.
        runWhenConnected(new Runnable() {
            @Override
            public void run() {

                billingState.postValue(BillingState.PURCHASE_LAUNCHED);
                MutableLiveData liveData = (MutableLiveData) productLiveData.get(productId);

                if (liveData != null) {

                    // Details exist only after a() has posted them for this id. Until then the
                    // launch fails with PURCHASE_ERROR.
                    ProductDetails productDetails = (ProductDetails) liveData.getValue();
                    if (productDetails != null && billingClient != null) {

                        // Queries the purchases already owned for the product's type, taken from
                        // the details' d() value, so the launch can be skipped or turned into a
                        // subscription update.
                        QueryPurchasesParams queryPurchasesParams =
                                QueryPurchasesParams.a().b(productDetails.d()).a();

                        billingClient.j(queryPurchasesParams, new PurchasesResponseListener() {
                            @Override
                            public void a(BillingResult billingResult, List list) {
                                // purchased becomes true when any owned purchase includes this id.
                                // heldSubscriptions collects those purchases only when the id is
                                // also a configured subscription, each purchase at most once.
                                boolean purchased = false;
                                List heldSubscriptions = new LinkedList();

                                if (billingResult.b() == BillingResponseCode.OK) {

                                    if (list != null) {
                                        for (Purchase purchase : (List<Purchase>) list) {
                                            for (String purchasedSku : (List<String>) purchase.c()) {
                                                if (purchasedSku.equals(productId)) {
                                                    // keep track of the subscriptions already held for this product
                                                    for (String skuInList : (List<String>) subscriptionSkus) {
                                                        if (skuInList.equals(productId)) {
                                                            if (!heldSubscriptions.contains(purchase)) {
                                                                heldSubscriptions.add(purchase);
                                                            }
                                                        }
                                                    }
                                                    purchased = true;
                                                }
                                            }
                                        }
                                    }

                                    SoodexApp.logInfo(BILLING_MANAGER_TAG, "Product: " + productId + " Purchased?" + purchased + " HeldSubscriptions: " + heldSubscriptions.size());

                                    // Only launch the purchase flow if we haven't bought the product yet
                                    // or if exactly one subscription of it is held
                                    if (purchased == false || heldSubscriptions.size() == 1) {

                                        BillingFlowParams.Builder builder = BillingFlowParams.a();

                                        ImmutableList productDetailsParams;

                                        // Subscriptions must carry the caller's offer token. The
                                        // matching offer is then found by comparing its d() value
                                        // with that token, and its values are saved for reporting
                                        // after the purchase completes.
                                        if (productDetails.d().equals("subs")) {

                                            productDetailsParams = ImmutableList.c(
                                                    BillingFlowParams.ProductDetailsParams.a()
                                                            .c(productDetails)
                                                            .b(offerToken)
                                                            .a()
                                            );

                                            if (productDetails.e() != null) {
                                                for (ProductDetails.SubscriptionOfferDetails offerDetails : (List<ProductDetails.SubscriptionOfferDetails>) productDetails.e()) {
                                                    if (offerToken.equals(offerDetails.d())) {

                                                        setOfferTokenDebug(offerDetails.a());
                                                        setOfferDetailsDebug("ID: " + offerDetails.b() + " Plan: " + offerDetails.a() + " Tags: " + offerDetails.c());
                                                        break;
                                                    }
                                                }
                                            }
                                        } else {
                                            productDetailsParams = ImmutableList.c(
                                                    BillingFlowParams.ProductDetailsParams.a()
                                                            .c(productDetails)
                                                            .a()
                                            );
                                        }
                                        builder.b(productDetailsParams);

                                        if (productDetails.d().equals("subs")) {
                                            // With exactly one held subscription, update
                                            // parameters built from that purchase's e() value, the
                                            // same value used to consume and acknowledge, are
                                            // added to the launch.
                                            if (heldSubscriptions.size() == 1) {
                                                BillingFlowParams.SubscriptionUpdateParams subscriptionUpdateParams =
                                                        BillingFlowParams.SubscriptionUpdateParams.a()
                                                                .f(6)
                                                                .b(((Purchase) heldSubscriptions.get(0)).e())
                                                                .a();
                                                builder.c(subscriptionUpdateParams);
                                            }
                                        }

                                        // Only a failed launch is handled here. The outcome of a
                                        // launched flow arrives later through the purchase-update
                                        // callback d().
                                        BillingResult result = billingClient.f(activity, builder.a());
                                        if (result.b() != BillingResponseCode.OK) {
                                            SoodexApp.logError(BILLING_MANAGER_TAG, "Billing failed: + " + result.a());
                                            billingState.postValue(BillingState.PURCHASE_ERROR);
                                        }
                                    }

                                } else {
                                    // Handle any other error code.
                                    SoodexApp.logError(BILLING_MANAGER_TAG, "Problem getting purchases: " + billingResult.a());
                                    billingState.postValue(BillingState.PURCHASE_ERROR);
                                }
                            }
                        });
                    } else {
                        SoodexApp.logError(BILLING_MANAGER_TAG, "ProductDetails not found for: " + productId);
                        billingState.postValue(BillingState.PURCHASE_ERROR);
                    }
                } else {
                    billingState.postValue(BillingState.PURCHASE_ERROR);
                }
            }
        });
    }

    /**
     * Retrieve all purchases and update our internal PurchaseLogic
     * <p>
     * We retrieve all the current purchases from Google Play and then pipe it to the
     * PurchaseLogic to analyze.
     */
    public void queryPurchases2() {

        // Runs after connecting and starts two async queries whose answers go to
        // processPurchaseList2 with their product type. Errors are only logged, so their done
        // flags stay false.
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                try {
                    if (billingClient != null) {
                        final long startTime = System.currentTimeMillis();
                        // A fresh ProUnifier is created on each query round, and this is the only
                        // place one is created, so applyPurchaseState with a set product type
                        // needs this method to have run first.
                        purchaseLogic.initProUnifier();

                        QueryPurchasesParams queryPurchasesParams =
                                QueryPurchasesParams.a()
                                        .b(BillingClient.ProductType.INAPP)
                                        .a();

                        billingClient.j(queryPurchasesParams, new PurchasesResponseListener() {
                            @Override
                            public void a(BillingResult billingResult, List list) {
                                SoodexApp.logDebug(BILLING_MANAGER_TAG, "Querying purchases INAPP elapsed time: " + (System.currentTimeMillis() - startTime) + "ms");

                                if (billingResult.b() == BillingClient.BillingResponseCode.OK) {
                                    processPurchaseList2(list, BillingClient.ProductType.INAPP);
                                } else {
                                    SoodexApp.logWarning(BILLING_MANAGER_TAG, "queryPurchases() got an error response code: " + billingResult.b() + " result:  " + billingResult.a());
                                }
                            }
                        });

                        // The SUBS query is sent only where subscriptions are supported. Otherwise
                        // the SUBS done flag is never set.
                        if (isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)) {

                            QueryPurchasesParams queryPurchasesParams2 =
                                    QueryPurchasesParams.a()
                                            .b(BillingClient.ProductType.SUBS)
                                            .a();
                            billingClient.j(queryPurchasesParams2, new PurchasesResponseListener() {
                                @Override
                                public void a(BillingResult billingResult, List list) {
                                    SoodexApp.logDebug(BILLING_MANAGER_TAG, "Querying purchases SUBS elapsed time: " + (System.currentTimeMillis() - startTime) + "ms");
                                    if (billingResult.b() == BillingClient.BillingResponseCode.OK) {
                                        processPurchaseList2(list, BillingClient.ProductType.SUBS);
                                    } else {
                                        SoodexApp.logWarning(BILLING_MANAGER_TAG, "queryPurchases() got an error response code: " + billingResult.b() + " result:  " + billingResult.a());
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    SoodexApp.logException(e);
                }
            }
        });
    }

    public void startService() {
        // Can be called again to reconnect. On success it posts SERVICE_READY, then refreshes
        // purchases and product details.
        connectBillingClient(new Runnable() {
            @Override
            public void run() {
                billingState.postValue(BillingState.SERVICE_READY);
                SoodexApp.logInfo(BILLING_MANAGER_TAG, "Service Connected. Querying inventory.");
                queryPurchases2();
                queryProductDetails();
            }
        });
    }

    /**
     * List of query responses from the Google Play server
     */
    @Override
    public void a(BillingResult billingResult,
                  List productDetailsList) {
        // Handles detail answers from queryProductDetails. An OK answer with items posts each
        // ProductDetails into the LiveData whose id matches its c() value. Other codes are logged
        // at a level that depends on the code.
        MutableLiveData liveData;
        try {
            int responseCode = billingResult.b();
            String debugMessage = billingResult.a();
            switch (responseCode) {
                case BillingResponseCode.DEVELOPER_ERROR:
                case BillingResponseCode.SERVICE_UNAVAILABLE:
                case BillingResponseCode.SERVICE_DISCONNECTED:
                case BillingResponseCode.ERROR:
                case BillingResponseCode.BILLING_UNAVAILABLE:
                case BillingResponseCode.ITEM_UNAVAILABLE:
                    SoodexApp.logError(BILLING_MANAGER_TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);
                    break;
                case BillingResponseCode.USER_CANCELED:
                    SoodexApp.logInfo(BILLING_MANAGER_TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);
                    break;
                case BillingResponseCode.OK:
                    SoodexApp.logInfo(BILLING_MANAGER_TAG, "onProductDetailsResponse Result: " + responseCode + " List:" + productDetailsList.toString());
                    if (productDetailsList.isEmpty()) {
                        SoodexApp.logError(BILLING_MANAGER_TAG, "onProductDetailsResponse: " +
                                "Found null or empty ProductDetails. " +
                                "Check to see if the SKUs you requested are correctly published " +
                                "in the Google Play Console.");
                    } else {
                        for (ProductDetails pd : (List<ProductDetails>) productDetailsList) {
                            // Items are dropped without logging when the map is empty.
                            if (productLiveData != null && !productLiveData.isEmpty()) {
                                // Find the live data container that we made earlier and put
                                // the new data in there.
                                liveData = (MutableLiveData) productLiveData.get(pd.c());
                                if (liveData != null) {
                                    liveData.postValue(pd);
                                } else {
                                    SoodexApp.logError(BILLING_MANAGER_TAG, "Unknown product: " + pd.c());
                                }
                            }
                        }
                    }
                    break;
                default:
                    Log.wtf(BILLING_MANAGER_TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);
            }
            // Even an OK answer with an empty list counts as fresh. Any other code resets the
            // timestamp, so the next LiveData activation queries again.
            if (responseCode == BillingResponseCode.OK) {
                // Set the last query time. This factors into possible requery conditions
                lastProductQueryTime = SystemClock.elapsedRealtime();
            } else {
                // Reset the last query time. Things are broken
                lastProductQueryTime = DEFAULT_CACHE_TIME_MS;
            }
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
    }

    /**
     * Called by the billing client when purchases are updated
     */
    @Override
    public void d(BillingResult billingResult, List purchases) {

        // create a default setting here if there is none yet
        if (UserMgr.getFeatureSetting() == null) {
            // Makes sure a feature setting exists before any purchase update is handled; an
            // existing setting is left as it is.
            UserMgr.setFeatureEnabled(false);
        }
        // Recorded before the switch and read through getLastResponseCode; only the
        // OK-with-null-list case overwrites it with -1.
        lastResponseCode = billingResult.b();
        switch (billingResult.b()) {
            case BillingResponseCode.OK:
                if (purchases != null) {
                    // Updates are processed with a null product type, so purchases are consumed or
                    // acknowledged but neither done flag nor the PurchaseLogic state is applied.
                    processPurchaseList2(purchases, null);
                    return;
                }
                SoodexApp.logInfo(BILLING_MANAGER_TAG, "Null Purchase List Returned from OK response!");
                lastResponseCode = -1;
                billingState.postValue(BillingState.PURCHASE_ERROR);
                break;
            case BillingResponseCode.USER_CANCELED:
                // Handle an error caused by a user cancelling the purchase flow.
                SoodexApp.logDebug(BILLING_MANAGER_TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
                billingState.postValue(BillingState.PURCHASE_CANCELLED);
                break;
            default:
                SoodexApp.logWarning(BILLING_MANAGER_TAG, "onPurchasesUpdated() got unknown resultCode: " + billingResult.b() + " DebugMessage:" + billingResult.a());
                billingState.postValue(BillingState.PURCHASE_ERROR);
        }
    }

    /**
     * Lets callers set the state back to SERVICE_READY without reconnecting, for example after a
     * purchase flow has ended.
     */
    public void markServiceReady() {
        billingState.postValue(BillingState.SERVICE_READY);
    }

    /**
     * Returns -1 before any purchase update, or after an OK update that carried no purchase list.
     */
    public int getLastResponseCode() {
        return lastResponseCode;
    }
}
