/*
 * Plain stand-in (not rebuilt) for Google Play Billing 6.x (com.android.billingclient.api), which
 * no registry here serves. Every class in this package is written from the project's callers
 * (BillingManager, PurchaseLogic, PurchaseFragment) with the member names they call, which are the
 * library's obfuscated letters (BillingClient.m = startConnection, h = queryProductDetailsAsync, ...).
 * Response codes and types keep their real values. The client connects, answers product-detail
 * queries with a price and answers unpaid: a purchase flow ends cancelled, and no purchase exists
 * unless a test's own call adds one. Callbacks arrive on the main thread. Named in the README.
 * Test hooks: setSetupResponseCode, addPurchase, reset.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface SkuType {
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
        String PRODUCT_DETAILS = "fff";
    }

    private static int setupResponseCode = BillingResponseCode.OK;
    // the purchases that exist, each with its product type
    private static final Map<Purchase, String> purchases = new LinkedHashMap<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * Test hook: the result every later connection reports, OK by default. A test makes billing
     * unavailable with e.g. BillingResponseCode.BILLING_UNAVAILABLE.
     */
    public static void setSetupResponseCode(int responseCode) {
        setupResponseCode = responseCode;
    }

    /**
     * Test hook, and the only way a purchase exists: later purchase queries of productType
     * (ProductType.INAPP or SUBS) report it. Build it like the real one:
     * new Purchase(originalJson, signature).
     */
    public static void addPurchase(String productType, Purchase purchase) {
        purchases.put(purchase, productType);
    }

    /**
     * Test hook: no purchases and an OK setup again.
     */
    public static void reset() {
        purchases.clear();
        setupResponseCode = BillingResponseCode.OK;
    }

    // newBuilder
    public static Builder g(Context context) {
        return new Builder();
    }

    // startConnection
    public void m(BillingClientStateListener listener) {
        int responseCode = setupResponseCode;
        post(() -> {
            // This flag never drops back; the library may later call onBillingServiceDisconnected,
            // but this stub never does.
            ready = responseCode == BillingResponseCode.OK;
            listener.b(result(responseCode));
        });
    }

    // isFeatureSupported: subscriptions and product details are
    public BillingResult d(String feature) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        return result(FeatureType.SUBSCRIPTIONS.equals(feature) || FeatureType.PRODUCT_DETAILS.equals(feature)
                ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    // queryProductDetailsAsync: every product asked for, one-time prices $0.99, $1.99, ... in order
    public void h(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> details = new ArrayList<>();
        if (ready) {
            for (QueryProductDetailsParams.Product product : params.productList) {
                // Every id asked for gets an answer here; the library leaves out ids the store
                // does not know.
                details.add(new ProductDetails(product.productId, product.productType,
                        String.format(Locale.US, "$%d.99", details.size())));
            }
        }
        int responseCode = connectedCode();
        post(() -> listener.a(result(responseCode), details));
    }

    // queryPurchasesAsync
    public void j(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> list = new ArrayList<>();
        if (ready) {
            for (Map.Entry<Purchase, String> entry : purchases.entrySet()) {
                if (entry.getValue().equals(params.productType)) {
                    list.add(entry.getKey());
                }
            }
        }
        int responseCode = connectedCode();
        post(() -> listener.a(result(responseCode), list));
    }

    // launchBillingFlow: the flow opens and the player leaves it without paying
    public BillingResult f(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        post(() -> purchasesUpdatedListener.d(result(BillingResponseCode.USER_CANCELED), null));
        return result(BillingResponseCode.OK);
    }

    // acknowledgePurchase: later queries report the purchase acknowledged
    public void a(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = find(params.purchaseToken);
        int responseCode = ownedCode(purchase);
        if (responseCode == BillingResponseCode.OK) {
            purchases.put(purchase.acknowledged(), purchases.remove(purchase));
        }
        post(() -> listener.onAcknowledgePurchaseResponse(result(responseCode)));
    }

    // consumeAsync: a consumed purchase no longer exists
    public void b(ConsumeParams params, ConsumeResponseListener listener) {
        Purchase purchase = find(params.purchaseToken);
        int responseCode = ownedCode(purchase);
        if (responseCode == BillingResponseCode.OK) {
            purchases.remove(purchase);
        }
        post(() -> listener.onConsumeResponse(result(responseCode), params.purchaseToken));
    }

    private int connectedCode() {
        return ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
    }

    private int ownedCode(Purchase purchase) {
        return (ready && purchase == null) ? BillingResponseCode.ITEM_NOT_OWNED : connectedCode();
    }

    private static Purchase find(String purchaseToken) {
        for (Purchase purchase : purchases.keySet()) {
            if (purchase.e().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    private static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, "");
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        // enablePendingPurchases: nothing to set here
        public Builder b() {
            return this;
        }

        // setListener
        public Builder c(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        // build
        public BillingClient a() {
            // This builds with a null listener and without enablePendingPurchases; the library's
            // build throws in both cases.
            return new BillingClient(listener);
        }
    }
}
