/* Plain stand-in (not rebuilt) for Play Billing's PurchasesUpdatedListener, letters as the project calls them; see BillingClient. */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    // onPurchasesUpdated; purchases is null when the flow ends without one
    void d(BillingResult billingResult, List<Purchase> purchases);
}
