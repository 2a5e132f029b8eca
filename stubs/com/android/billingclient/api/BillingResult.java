/* Plain stand-in (not rebuilt) for Play Billing's BillingResult, letters as the project calls them; see BillingClient. */
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    // getDebugMessage
    public String a() {
        return debugMessage;
    }

    // getResponseCode
    public int b() {
        return responseCode;
    }
}
