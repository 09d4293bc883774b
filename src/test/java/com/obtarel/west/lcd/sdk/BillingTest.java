/*
 * Checks the bridge's store calls against stubbed Google and Amazon billing: pending receipts
 * filtered by sku, consumption, and a purchase that is not made. It also checks the 500 that every
 * store call gives when the store type is not one the SDK knows.
 */
package com.obtarel.west.lcd.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.device.iap.PurchasingService;
import com.android.vending.billing.InAppBillingService;

import org.junit.Before;
import org.junit.Test;

public class BillingTest extends GameTestBase {
    static final String GEM = "{\"skus\":[\"gem\"]}";

    @Before
    public void openSession() {
        signIn();
    }

    @Test
    public void googleStore() throws Exception {
        page("setStoreType", "{\"storeType\":\"GOOGLE\"}");
        // Only the gem purchase matches the requested skus; after it is consumed the pending list
        // is empty again.
        assertTrue(answer(), page("getPendingReceipt", GEM).endsWith(",200,{\"receipts\":[]})"));
        InAppBillingService.addPurchase(game.getPackageName(), "gem", "t1");
        InAppBillingService.addPurchase(game.getPackageName(), "coin", "t2");
        String pending = page("getPendingReceipt", GEM);
        assertTrue(pending, pending.contains("\"purchaseToken\":\"t1\"") && !pending.contains("t2"));
        assertTrue(answer(), page("consume", GEM).endsWith(",200,{\"consumed\":[\"t1\"]})"));
        assertTrue(answer(), page("getPendingReceipt", GEM).endsWith(",200,{\"receipts\":[]})"));

        page("purchase", "{\"sku\":\"gem\"}");
        // The stub's buy flow through the proxy ends without a purchase, giving 403 with the
        // service's response code in parentheses.
        proxy();
        assertTrue(answer(), answer().contains(",403,{\"error\":\"The purchase was not made (1).\"}"));
    }

    @Test
    public void amazonStore() throws Exception {
        page("setStoreType", "{\"storeType\":\"AMAZON\"}");
        // Amazon pending receipts come back as one string holding a receiptIds array, unlike
        // Google's list of purchase objects.
        assertTrue(answer(), page("getPendingReceipt", GEM).endsWith(",200,{\"receipt\":\"{\\\"receiptIds\\\":[]}\"})"));
        PurchasingService.addReceipt("r1", "gem");
        PurchasingService.addReceipt("r2", "coin");
        String pending = page("getPendingReceipt", GEM);
        assertTrue(pending, pending.contains("r1") && !pending.contains("r2"));
        // Consuming takes the receipt string the page got back and answers 200 with a null body.
        assertTrue(answer(), page("consume", "{\"receipt\":\"{\\\"receiptIds\\\":[\\\"r1\\\"]}\"}").endsWith(",200,null)"));
        assertFalse(page("getPendingReceipt", GEM).contains("r1"));
        assertTrue(answer(), page("purchase", "{\"sku\":\"gem\"}").endsWith(",403,{\"error\":\"The purchase was not made.\"})"));
    }

    @Test
    public void unsupportedStore() throws Exception {
        // STEAM is not a StoreType, so the type stays null and each store call fails with an
        // UnsupportedOperationException naming the method.
        page("setStoreType", "{\"storeType\":\"STEAM\"}");
        for (String method : new String[] {"getPendingReceipt", "consume", "purchase"}) {
            assertTrue(answer(), page(method, GEM).contains(",500,{\"error\":\"UnsupportedOperationException: '" + method + "' for StoreType null"));
        }
    }
}
