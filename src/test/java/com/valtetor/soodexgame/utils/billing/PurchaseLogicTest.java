package com.valtetor.soodexgame.utils.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.valtetor.soodexgame.common.managers.UserMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

// the entitlement PurchaseLogic draws from the verified purchases of one list: the tracked
// (ad-free) product switches UserMgr's feature setting
@RunWith(RobolectricTestRunner.class)
public class PurchaseLogicTest {
    private final PurchaseLogic logic = new PurchaseLogic(Arrays.asList("pro", "adfree"),
            Collections.singletonList("gems"), Collections.singletonList("pro.monthly"), "adfree");

    /**
     * Builds a purchase directly because the stub billing client never sells one; the JSON holds
     * only what the stub reads: order id, product id and token.
     */
    private static Purchase purchase(String productId) throws Exception {
        return new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"" + productId + "\",\"purchaseToken\":\"t\"}", "s");
    }

    @Test
    public void theTrackedProductInAnInAppListTurnsTheFeatureOnAndItsAbsenceOff() throws Exception {
        logic.initProUnifier();

        // purchase updates (no product type) and subscription lists leave the setting alone
        logic.setProductType(null);
        logic.onPurchaseAcknowledged(purchase("adfree"));
        logic.applyPurchaseState();
        logic.setProductType(BillingClient.ProductType.SUBS);
        logic.onPurchaseAcknowledged(purchase("adfree"));
        logic.applyPurchaseState();
        // A null setting shows that neither the purchase update nor the subscription list wrote
        // it, not merely that it stayed off.
        assertNull(UserMgr.getFeatureSetting());

        logic.setProductType(BillingClient.ProductType.INAPP);
        logic.onPurchaseAcknowledged(purchase("pro"));
        logic.onPurchaseAcknowledged(purchase("adfree"));
        logic.applyPurchaseState();
        assertTrue(UserMgr.isFeatureEnabled());

        // each list is judged on its own: a later in-app list without it turns the feature off
        logic.setProductType(BillingClient.ProductType.INAPP);
        logic.onPurchaseAcknowledged(purchase("pro"));
        logic.applyPurchaseState();
        // FALSE rather than null: an in-app list without the tracked product writes an explicit
        // off.
        assertEquals(Boolean.FALSE, UserMgr.getFeatureSetting());
    }
}
