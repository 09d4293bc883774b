/*
 * A PendingReceiptCallback that waits for the billing service to connect and then walks the
 * package's owned purchases. It consumes each one whose productId is in skus and keeps the tokens
 * whose consume returned RESULT_OK. It answers 200 with that list even when some or all consumes
 * fail. A JSONException goes to errorCallback, not callback.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import com.android.vending.billing.InAppBillingService;
import com.obtarel.west.lcd.sdk.internal.web.callback.ResponseCallback;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Consumes the owned Google purchases of those skus and answers 200 with {"consumed": [token, ...]}.
 */
final class ConsumeCallback extends PendingReceiptCallback {

    ConsumeCallback(JsBridgeWebViewClient client, ResponseCallback callback, List<String> skus, ResponseCallback errorCallback) {
        super(client, callback, skus, errorCallback);
    }

    @Override
    public final void onServiceConnected(InAppBillingService service) {
        String packageName = client.activity.getPackageName();
        try {
            JSONArray consumed = new JSONArray();
            for (JSONObject purchase : service.getPurchases(packageName)) {
                String token = purchase.getString("purchaseToken");
                // The && skips consumePurchase for skus not asked for; for example, skus [a] with
                // purchases a and b consumes only a.
                if (skus.contains(purchase.getString("productId"))
                        && service.consumePurchase(packageName, token) == InAppBillingService.RESULT_OK) {
                    consumed.put(token);
                }
            }
            callback.onResponse(200, new JSONObject().put("consumed", consumed));
        } catch (JSONException e) {
            errorCallback.onError(e);
        }
    }
}
