/* Plain stand-in (not rebuilt) for Play Billing's BillingClientStateListener, letters as the project calls them; see BillingClient. */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    // onBillingSetupFinished
    void b(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
