/* Plain stand-in (not rebuilt) for Play Billing's AcknowledgePurchaseResponseListener (the project only passes lambdas); see BillingClient. */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
