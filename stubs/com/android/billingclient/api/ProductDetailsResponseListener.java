/* Plain stand-in (not rebuilt) for Play Billing's ProductDetailsResponseListener, letters as the project calls them; see BillingClient. */
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    // onProductDetailsResponse
    void a(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
