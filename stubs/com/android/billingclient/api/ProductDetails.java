/*
 * Plain stand-in (not rebuilt) for Play Billing's ProductDetails, letters as the project calls
 * them; see BillingClient. A one-time product has a one-time offer with its formatted price; a
 * subscription has one offer: base plan "monthly" with no developer offer, its tags and its token.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class ProductDetails {
    private final String productId;
    private final String productType;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    ProductDetails(String productId, String productType, String formattedPrice) {
        this.productId = productId;
        this.productType = productType;
        if (BillingClient.ProductType.SUBS.equals(productType)) {
            oneTimePurchaseOfferDetails = null;
            // Every subscription gets this one fixed offer; the store returns the offers
            // configured for the product.
            subscriptionOfferDetails = Collections.singletonList(
                    new SubscriptionOfferDetails("monthly", null, Collections.emptyList(), productId + ":monthly"));
        } else {
            oneTimePurchaseOfferDetails = new OneTimePurchaseOfferDetails(formattedPrice);
            subscriptionOfferDetails = null;
        }
    }

    // getName: the product id stands for the name set in the store
    public String a() {
        return productId;
    }

    // getOneTimePurchaseOfferDetails, null for a subscription
    public OneTimePurchaseOfferDetails b() {
        return oneTimePurchaseOfferDetails;
    }

    // getProductId
    public String c() {
        return productId;
    }

    // getProductType
    public String d() {
        return productType;
    }

    // getSubscriptionOfferDetails, null for a one-time product
    public List<SubscriptionOfferDetails> e() {
        return subscriptionOfferDetails;
    }

    @Override
    public String toString() {
        return "ProductDetails{productId='" + productId + "', productType='" + productType + "'}";
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        // getFormattedPrice
        public String a() {
            return formattedPrice;
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String basePlanId;
        private final String offerId;
        private final List<String> offerTags;
        private final String offerToken;

        SubscriptionOfferDetails(String basePlanId, String offerId, List<String> offerTags, String offerToken) {
            this.basePlanId = basePlanId;
            this.offerId = offerId;
            this.offerTags = offerTags;
            this.offerToken = offerToken;
        }

        // getBasePlanId
        public String a() {
            return basePlanId;
        }

        // getOfferId, null for a base plan without a developer offer
        public String b() {
            return offerId;
        }

        // getOfferTags
        public List<String> c() {
            return offerTags;
        }

        // getOfferToken
        public String d() {
            return offerToken;
        }
    }
}
