/*
 * Runs one Google purchase from the proxy activity. Once the billing service connects, it asks for
 * a buy intent, registers itself with SdkSessionManager as the activity-result callback and
 * launches the intent. The proxy then hands the result back through handleResult. Each outcome,
 * whether answered, refused or failed to launch, ends by finishing the proxy.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingService;
import com.obtarel.west.lcd.sdk.internal.web.callback.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google's buy flow for the proxy activity, under request code 809. Answers the page with 200 and
 * {"receipt": purchase data, "signature"}, or 403 when no purchase was made.
 */
final class PurchaseTask implements InAppBillingService.ConnectionListener, SdkSessionManager.ActivityResultCallback {
    final Activity proxy;
    final ResponseCallback callback;
    final String sku;
    final ResponseCallback errorCallback;

    PurchaseTask(Activity proxy, ResponseCallback callback, String sku, ResponseCallback errorCallback) {
        this.proxy = proxy;
        this.callback = callback;
        this.sku = sku;
        this.errorCallback = errorCallback;
    }

    @Override
    public final void onServiceConnected(InAppBillingService service) {
        Bundle buy = service.getBuyIntent(proxy.getPackageName(), sku);
        PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
        // A missing buy intent means the service refused the request; its RESPONSE_CODE is
        // reported as a 403 and nothing is launched.
        if (buyIntent == null) {
            answer(buy.getInt("RESPONSE_CODE"), null);
            return;
        }
        // The task is registered before the launch so the proxy's result finds it. It is cleared
        // again if the launch throws, so a later result is not routed to this task.
        SdkSessionManager.getInstance().setActivityResultCallback(this);
        try {
            proxy.startIntentSenderForResult(buyIntent.getIntentSender(), 809, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            SdkSessionManager.getInstance().setActivityResultCallback(null);
            errorCallback.onError(e);
            proxy.finish();
        }
    }

    @Override
    public final void handleResult(int requestCode, int resultCode, Intent data) {
        // A result without data counts as a user cancel. Data without a RESPONSE_CODE extra counts
        // as OK, so the purchase extras decide the answer.
        answer(data != null ? data.getIntExtra("RESPONSE_CODE", InAppBillingService.RESULT_OK)
                : InAppBillingService.RESULT_USER_CANCELED, data);
    }

    private void answer(int responseCode, Intent data) {
        try {
            // Success needs both an OK code and a data intent. The refused-buy-intent path passes
            // null data, so it always answers 403.
            if (responseCode == InAppBillingService.RESULT_OK && data != null) {
                JSONObject json = new JSONObject();
                json.put("receipt", data.getStringExtra("INAPP_PURCHASE_DATA"));
                json.put("signature", data.getStringExtra("INAPP_DATA_SIGNATURE"));
                callback.onResponse(200, json);
            } else {
                callback.onResponse(403, new JSONObject().put("error", "The purchase was not made (" + responseCode + ")."));
            }
        } catch (JSONException e) {
            errorCallback.onError(e);
        }
        // Runs after either answer and after a JSON error alike, so the proxy never stays open
        // once the task has reported.
        proxy.finish();
    }
}
