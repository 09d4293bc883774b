/*
 * Waits for the billing service to connect, then keeps only the app's owned purchases whose skus
 * the page asked for. It answers the page's callback once; a JSON failure goes to the separate
 * error callback instead.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import com.android.vending.billing.InAppBillingService;
import com.obtarel.west.lcd.sdk.internal.web.callback.ResponseCallback;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the page's getPendingReceipt for Google: 200 with {"receipts": [purchase, ...]}, the
 * owned purchases of those skus that are not consumed yet.
 */
class PendingReceiptCallback implements InAppBillingService.ConnectionListener {
    /**
     * Supplies the activity whose package name selects which app's purchases are queried.
     */
    final JsBridgeWebViewClient client;
    final ResponseCallback callback;
    final List<String> skus;
    final ResponseCallback errorCallback;

    PendingReceiptCallback(JsBridgeWebViewClient client, ResponseCallback callback, List<String> skus, ResponseCallback errorCallback) {
        this.client = client;
        this.callback = callback;
        this.skus = skus;
        this.errorCallback = errorCallback;
    }

    @Override
    public void onServiceConnected(InAppBillingService service) {
        try {
            JSONArray receipts = new JSONArray();
            for (JSONObject purchase : service.getPurchases(client.activity.getPackageName())) {
                // Matching is on each purchase's productId, so a purchase without one throws
                // JSONException and the page gets an error instead of a partial list. An empty sku
                // list answers {"receipts": []}.
                if (skus.contains(purchase.getString("productId"))) {
                    receipts.put(purchase);
                }
            }
            callback.onResponse(200, new JSONObject().put("receipts", receipts));
        } catch (JSONException e) {
            errorCallback.onError(e);
        }
    }
}
