/* Plain stand-in (not rebuilt) for Play Billing's QueryPurchasesParams, letters as the project calls them; see BillingClient. */
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    final String productType;

    private QueryPurchasesParams(String productType) {
        this.productType = productType;
    }

    // newBuilder
    public static Builder a() {
        return new Builder();
    }

    public static final class Builder {
        private String productType;

        private Builder() {
        }

        // setProductType
        public Builder b(String productType) {
            this.productType = productType;
            return this;
        }

        // build
        public QueryPurchasesParams a() {
            // The library throws on a null type.
            return new QueryPurchasesParams(productType);
        }
    }
}
