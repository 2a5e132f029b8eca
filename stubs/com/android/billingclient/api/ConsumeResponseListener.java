/* Plain stand-in (not rebuilt) for Play Billing's ConsumeResponseListener (the project only passes lambdas); see BillingClient. */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
