/* Plain stand-in (not rebuilt) for Play Billing's AcknowledgePurchaseParams, letters as the project calls them; see BillingClient. */
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
    final String purchaseToken;

    private AcknowledgePurchaseParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    // newBuilder
    public static Builder b() {
        return new Builder();
    }

    public static final class Builder {
        private String purchaseToken;

        private Builder() {
        }

        // setPurchaseToken
        public Builder b(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        // build
        public AcknowledgePurchaseParams a() {
            // A null token is kept here; the library's build throws.
            return new AcknowledgePurchaseParams(purchaseToken);
        }
    }
}
