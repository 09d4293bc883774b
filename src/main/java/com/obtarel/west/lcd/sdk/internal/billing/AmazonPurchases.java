/*
 * Wraps Amazon's PurchasingService, which answers asynchronously by request id. Each call stores
 * its callback in a static map under the id the service returns. The listener registered in init
 * removes that entry when the answer with the same id arrives and passes the answer on; answers
 * with unknown ids are dropped. init has to run first so the listener is in place.
 */
package com.obtarel.west.lcd.sdk.internal.billing;

import android.app.Activity;

import com.amazon.device.iap.PurchasingService;
import com.obtarel.west.lcd.sdk.internal.web.AmazonPendingReceiptCallback;
import com.obtarel.west.lcd.sdk.internal.web.PurchaseResultCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Amazon's in-app purchasing; its answers come to the listener registered in init, by request id.
 */
public final class AmazonPurchases {
    /**
     * Purchase callbacks by request id; an entry stays here until its answer arrives and removes
     * it.
     */
    private static final Map<String, PurchaseResultCallback> purchaseRequests = new HashMap<String, PurchaseResultCallback>();
    private static final Map<String, AmazonPendingReceiptCallback> receiptRequests = new HashMap<String, AmazonPendingReceiptCallback>();
    /**
     * The skus asked for by each receipt request, stored under the same id as its callback.
     */
    private static final Map<String, List<String>> receiptSkus = new HashMap<String, List<String>>();

    public static void init(Activity activity) {
        PurchasingService.registerListener(activity.getApplicationContext(), new PurchasingService.Listener() {
            @Override
            public void onPurchaseResponse(String requestId, boolean successful, JSONObject receipt) {
                PurchaseResultCallback callback = purchaseRequests.remove(requestId);
                if (callback != null) {
                    callback.onPurchaseResult(successful, receipt);
                }
            }

            @Override
            public void onPurchaseUpdatesResponse(String requestId, List<JSONObject> receipts) {
                AmazonPendingReceiptCallback callback = receiptRequests.remove(requestId);
                // Removed together with the callback, so the two receipt maps stay in step.
                List<String> skus = receiptSkus.remove(requestId);
                if (callback != null) {
                    List<JSONObject> pending = new ArrayList<JSONObject>();
                    for (JSONObject receipt : receipts) {
                        // Keeps a receipt only if its sku was asked for; for example, skus [a, b]
                        // and receipts for a and c leave only the receipt for a.
                        if (skus.contains(receipt.optString("sku"))) {
                            pending.add(receipt);
                        }
                    }
                    callback.onReceipts(pending);
                }
            }
        });
    }

    public static void purchase(String sku, PurchaseResultCallback callback) {
        // The request id returned by purchase is the key its answer will carry.
        purchaseRequests.put(PurchasingService.purchase(sku), callback);
    }

    /**
     * The receipts of those skus that are not fulfilled yet.
     */
    public static void fetchPendingReceipts(List<String> skus, AmazonPendingReceiptCallback callback) {
        // Asks for all purchase updates; the filtering by sku happens when the answer arrives in
        // the listener.
        String requestId = PurchasingService.getPurchaseUpdates();
        receiptRequests.put(requestId, callback);
        receiptSkus.put(requestId, skus);
    }

    /**
     * Fulfils the receipt, so it is no longer pending.
     */
    public static void consume(String receiptId) {
        PurchasingService.notifyFulfillment(receiptId);
    }
}
