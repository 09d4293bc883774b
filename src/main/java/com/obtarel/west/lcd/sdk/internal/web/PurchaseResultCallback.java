/*
 * Turns the result of an Amazon purchase into the page's answer by repacking the receipt's id and
 * sku into a receipt string that the page can hand back later.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import com.obtarel.west.lcd.sdk.internal.web.callback.ResponseCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the page's Amazon purchase: 200 with {"receipt": "{\"receiptIds\":[id],\"sku\":sku}"},
 * or 403 when no purchase was made.
 */
public final class PurchaseResultCallback {
    final ResponseCallback callback;

    PurchaseResultCallback(JsBridgeWebViewClient client, ResponseCallback callback) {
        this.callback = callback;
    }

    public final void onPurchaseResult(boolean successful, JSONObject receipt) {
        try {
            if (successful) {
                // The receipt goes out as a JSON string, not an object: receiptId r1 and sku gem
                // give {"receipt":"{\"receiptIds\":[\"r1\"],\"sku\":\"gem\"}"}. If either key is
                // missing, the call throws and the error goes to onError.
                JSONObject amazonReceipt = new JSONObject();
                amazonReceipt.put("receiptIds", new JSONArray().put(receipt.getString("receiptId")));
                amazonReceipt.put("sku", receipt.getString("sku"));
                callback.onResponse(200, new JSONObject().put("receipt", amazonReceipt.toString()));
            } else {
                callback.onResponse(403, new JSONObject().put("error", "The purchase was not made."));
            }
        } catch (JSONException e) {
            callback.onError(e);
        }
    }
}
