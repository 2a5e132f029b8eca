package com.valtetor.soodexgame.utils.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Purchase.PurchaseState;
import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.soodexgame.utils.SoodexApp;

import java.util.List;

/**
 * A class to hold the product ids that correspond to the entitlements
 * and look into the user's purchase to see if they own them
 * <p>
 * TODO: Adapt this class to hold an arbitrary number of entitlements
 */
public class PurchaseLogic {

    private final String firstConsumableSku;
    private final String productId;
    private final List inAppSkus;
    private final List subscriptionSkus;
    private String productType;
    private boolean hasGpaPurchase;
    private ProUnifier proUnifier;
    private boolean ownsProduct;

    public PurchaseLogic(List inAppSkus, List consumableSkus, List subscriptionSkus, String productId) {

        this.inAppSkus = inAppSkus;
        // Only the first consumable sku is kept. Null or empty input gives null, which no sku
        // equals, so nothing is logged.
        this.firstConsumableSku = ((consumableSkus == null) || consumableSkus.isEmpty()) ?
                null : (String) consumableSkus.get(0);
        this.subscriptionSkus = subscriptionSkus;
        this.productId = productId;
    }

    private boolean containsProductId(Purchase purchase) {
        try {
            for (String eachEntitlementSku : (List<String>) purchase.c()) {
                if (eachEntitlementSku.equals(productId)) {
                    return true;
                }
            }
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
        return false;
    }

    // A purchased item of a known sku whose order id starts with "GPA."
    private boolean hasGpaOrder(Purchase purchase) {

        try {
            // We check if the orderId starts with GPA
            for (String eachEntitlementSku : (List<String>) purchase.c()) {
                for (String eachSku : (List<String>) inAppSkus) {
                    if (eachSku.equals(eachEntitlementSku)) {
                        // Only PURCHASED purchases of a configured in-app or subscription sku
                        // count. Consumable skus are not checked. Any exception returns false.
                        if (purchase.d() == PurchaseState.PURCHASED
                                && purchase.a().startsWith("GPA.")) {
                            return true;
                        }
                    }
                }
                for (String eachSku : (List<String>) subscriptionSkus) {
                    if (eachSku.equals(eachEntitlementSku)) {
                        if (purchase.d() == PurchaseState.PURCHASED
                                && purchase.a().startsWith("GPA.")) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            SoodexApp.reportException(e, purchase.b());
        }
        return false;
    }

    /**
     * Look at an acknowledged purchase to find out if it is a paid order and if it
     * contains the tracked product
     */
    public void onPurchaseAcknowledged(Purchase purchase) {
        SoodexApp.logInfo("css.u.b_PL", "Acknowledged Purchase: " + purchase.c().get(0) + " OrderID:" + purchase.a());

        // The flags are only ever set to true here and cleared in setProductType, so they
        // accumulate across one list.
        if (hasGpaOrder(purchase)) {
            hasGpaPurchase = true;
        }

        if (containsProductId(purchase)) {
            ownsProduct = true;
        }
    }

    public void onPurchaseConsumed(Purchase purchase) {
        try {
            for (String eachEntitlementSku : (List<String>) purchase.c()) {
                if (eachEntitlementSku.equals(firstConsumableSku)) {
                    SoodexApp.logInfo("css.u.b_PL", "Purchase consumed successfully");
                }
            }
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
    }

    /**
     * Call this before feeding a new list. It clears both flags so earlier lists do not leak into
     * this one.
     */
    public void setProductType(String productType) {
        this.productType = productType;
        hasGpaPurchase = false;
        ownsProduct = false;
    }

    public void applyPurchaseState(){
        // The UserMgr option is written only for INAPP lists, and SUBS lists change only subsPro.
        // initProUnifier must have run first.
        if (BillingClient.ProductType.INAPP.equals(productType)) {
            proUnifier.setInAppPro(hasGpaPurchase);
            // Store whether the tracked product was found in the purchase list
            UserMgr.setFeatureEnabled(ownsProduct);
        } else if (BillingClient.ProductType.SUBS.equals(productType)) {
            proUnifier.setSubsPro(hasGpaPurchase);
        }
    }

    public void initProUnifier() {
        proUnifier = new ProUnifier();
    }

    /**
     * TODO: define the way the flag is unified.
     */
    private static class ProUnifier {
        /**
         * Null means that type's result has not arrived in the current query run.
         */
        private Boolean inAppPro = null;
        private Boolean subsPro = null;

        public void setInAppPro(boolean isEntitled) {
            inAppPro = isEntitled;
            if (!isEntitled) {
                if (subsPro != null) {
                    subsPro.booleanValue();
                }
            }
        }

        public void setSubsPro(boolean isEntitled) {
            subsPro = isEntitled;
            if (!isEntitled) {
                if (inAppPro != null) {
                    inAppPro.booleanValue();
                }
            }
        }
    }
}
