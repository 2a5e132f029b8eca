/* Plain stand-in (not rebuilt) for Play Billing's PurchasesResponseListener, letters as the project calls them; see BillingClient. */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    // onQueryPurchasesResponse
    void a(BillingResult billingResult, List<Purchase> purchases);
}
