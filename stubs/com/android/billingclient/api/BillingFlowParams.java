/*
 * Plain stand-in (not rebuilt) for Play Billing's BillingFlowParams, letters as the project calls
 * them; see BillingClient. The stand-in's purchase flow ends unpaid whatever is asked, so the
 * parameters are taken and not kept.
 */
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {

    private BillingFlowParams() {
    }

    // newBuilder
    public static Builder a() {
        return new Builder();
    }

    public static final class Builder {

        private Builder() {
        }

        // setProductDetailsParamsList
        public Builder b(List<ProductDetailsParams> productDetailsParamsList) {
            return this;
        }

        // setSubscriptionUpdateParams
        public Builder c(SubscriptionUpdateParams subscriptionUpdateParams) {
            return this;
        }

        // build
        public BillingFlowParams a() {
            // Nothing is kept; the library's build throws without product details.
            return new BillingFlowParams();
        }
    }

    public static final class ProductDetailsParams {

        private ProductDetailsParams() {
        }

        // newBuilder
        public static Builder a() {
            return new Builder();
        }

        public static final class Builder {

            private Builder() {
            }

            // setOfferToken
            public Builder b(String offerToken) {
                return this;
            }

            // setProductDetails
            public Builder c(ProductDetails productDetails) {
                return this;
            }

            // build
            public ProductDetailsParams a() {
                // The library throws here when no product details were set.
                return new ProductDetailsParams();
            }
        }
    }

    public static final class SubscriptionUpdateParams {

        private SubscriptionUpdateParams() {
        }

        // newBuilder
        public static Builder a() {
            return new Builder();
        }

        public static final class Builder {

            private Builder() {
            }

            // setOldPurchaseToken
            public Builder b(String oldPurchaseToken) {
                return this;
            }

            // setSubscriptionReplacementMode (6 = ReplacementMode.DEFERRED)
            public Builder f(int subscriptionReplacementMode) {
                return this;
            }

            // build
            public SubscriptionUpdateParams a() {
                return new SubscriptionUpdateParams();
            }
        }
    }
}
