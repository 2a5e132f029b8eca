/* Plain stand-in (not rebuilt) for Play Billing's ConsumeParams, letters as the project calls them; see BillingClient. */
package com.android.billingclient.api;

public final class ConsumeParams {
    final String purchaseToken;

    private ConsumeParams(String purchaseToken) {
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
        public ConsumeParams a() {
            // A null token is kept; the library's build throws.
            return new ConsumeParams(purchaseToken);
        }
    }
}
