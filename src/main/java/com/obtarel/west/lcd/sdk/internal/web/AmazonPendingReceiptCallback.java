/*
 * Turns pending Amazon receipts into the page's answer by collecting each receiptId into an array.
 * For example, receipts r1 and r2 give 200 {"receipt":"{\"receiptIds\":[\"r1\",\"r2\"]}"}. No
 * receipts give an empty array. A receipt without receiptId makes getString throw, and that
 * exception goes to onError instead.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import com.obtarel.west.lcd.sdk.internal.web.callback.ResponseCallback;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the page's getPendingReceipt for Amazon: 200 with {"receipt": "{\"receiptIds\":[...]}"},
 * the form "consume" takes back.
 */
public final class AmazonPendingReceiptCallback {
    final ResponseCallback callback;

    AmazonPendingReceiptCallback(JsBridgeWebViewClient client, ResponseCallback callback) {
        this.callback = callback;
    }

    public final void onReceipts(List<JSONObject> receipts) {
        try {
            JSONArray receiptIds = new JSONArray();
            for (JSONObject receipt : receipts) {
                receiptIds.put(receipt.getString("receiptId"));
            }
            JSONObject amazonReceipt = new JSONObject().put("receiptIds", receiptIds);
            callback.onResponse(200, new JSONObject().put("receipt", amazonReceipt.toString()));
        } catch (JSONException e) {
            callback.onError(e);
        }
    }
}
