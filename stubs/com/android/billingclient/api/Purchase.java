/*
 * Plain stand-in (not rebuilt) for Play Billing's Purchase, letters as the project calls them; see
 * BillingClient. Like the real class it is built from the store's original JSON and signature and
 * reads every value from that JSON.
 */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase {

    public @interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String originalJson;
    private final String signature;
    private final JSONObject parsedJson;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.parsedJson = new JSONObject(originalJson);
    }

    // getOrderId: null when the JSON has none
    public String a() {
        String orderId = parsedJson.optString("orderId");
        return orderId.isEmpty() ? null : orderId;
    }

    // getOriginalJson
    public String b() {
        return originalJson;
    }

    // getProducts: "productIds", or the single "productId" of older JSON
    public List<String> c() {
        List<String> products = new ArrayList<>();
        JSONArray productIds = parsedJson.optJSONArray("productIds");
        if (productIds != null) {
            for (int i = 0; i < productIds.length(); i++) {
                products.add(productIds.optString(i));
            }
        } else if (parsedJson.has("productId")) {
            products.add(parsedJson.optString("productId"));
        }
        return products;
    }

    // getPurchaseState: the store's 4 is pending, anything else purchased
    public int d() {
        return (parsedJson.optInt("purchaseState", 1) == 4) ? PurchaseState.PENDING : PurchaseState.PURCHASED;
    }

    // getPurchaseToken
    public String e() {
        return parsedJson.optString("token", parsedJson.optString("purchaseToken"));
    }

    // getSignature
    public String f() {
        return signature;
    }

    // isAcknowledged
    public boolean h() {
        return parsedJson.optBoolean("acknowledged", true);
    }

    // the same purchase as the store reports it once acknowledged
    Purchase acknowledged() {
        try {
            return new Purchase(new JSONObject(originalJson).put("acknowledged", true).toString(), signature);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof Purchase) && originalJson.equals(((Purchase) o).originalJson)
                && signature.equals(((Purchase) o).signature);
    }

    @Override
    public int hashCode() {
        return originalJson.hashCode();
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }
}
