/* Plain stand-in (not rebuilt) for Play Billing's QueryProductDetailsParams, letters as the project calls them; see BillingClient. */
package com.android.billingclient.api;

import java.util.List;

/**
 * Keeps the products a details query asks for; unlike Play Billing, which rejects a missing id or
 * type and an empty or mixed-type list, these builders accept anything.
 */
public final class QueryProductDetailsParams {
    final List<Product> productList;

    private QueryProductDetailsParams(List<Product> productList) {
        this.productList = productList;
    }

    // newBuilder
    public static Builder a() {
        return new Builder();
    }

    public static final class Builder {
        private List<Product> productList;

        private Builder() {
        }

        // setProductList
        public Builder b(List<Product> productList) {
            this.productList = productList;
            return this;
        }

        // build
        public QueryProductDetailsParams a() {
            return new QueryProductDetailsParams(productList);
        }
    }

    public static final class Product {
        final String productId;
        final String productType;

        private Product(String productId, String productType) {
            this.productId = productId;
            this.productType = productType;
        }

        // newBuilder
        public static Builder a() {
            return new Builder();
        }

        public static final class Builder {
            private String productId;
            private String productType;

            private Builder() {
            }

            // setProductId
            public Builder b(String productId) {
                this.productId = productId;
                return this;
            }

            // setProductType
            public Builder c(String productType) {
                this.productType = productType;
                return this;
            }

            // build
            public Product a() {
                return new Product(productId, productType);
            }
        }
    }
}
