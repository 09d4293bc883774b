/*
 * Stand-in for Amazon's in-app purchasing, which needs the Amazon Appstore on the device. It
 * answers unpaid: every purchase ends cancelled and no receipt is pending, unless a test's own
 * call to addReceipt gives one. Answers reach the registered listener later, on the main thread.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class PurchasingService {

    public interface Listener {
        void onPurchaseResponse(String requestId, boolean successful, JSONObject receipt);

        void onPurchaseUpdatesResponse(String requestId, List<JSONObject> receipts);
    }

    private static Listener listener;
    /** Receipts not yet fulfilled: {"receiptId", "sku"}. */
    private static final List<JSONObject> receipts = new ArrayList<JSONObject>();

    public static void registerListener(Context context, Listener purchasingListener) {
        listener = purchasingListener;
    }

    public static void addReceipt(String receiptId, String sku) throws JSONException {
        receipts.add(new JSONObject().put("receiptId", receiptId).put("sku", sku));
    }

    public static String purchase(String sku) {
        final String requestId = UUID.randomUUID().toString();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseResponse(requestId, false, null);
            }
        });
        return requestId;
    }

    public static String getPurchaseUpdates() {
        final String requestId = UUID.randomUUID().toString();
        final List<JSONObject> pending = new ArrayList<JSONObject>(receipts);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseUpdatesResponse(requestId, pending);
            }
        });
        return requestId;
    }

    public static void notifyFulfillment(String receiptId) {
        for (JSONObject receipt : new ArrayList<JSONObject>(receipts)) {
            if (receipt.optString("receiptId").equals(receiptId)) {
                receipts.remove(receipt);
            }
        }
    }
}
