/*
 * Stand-in for Google Play's in-app billing service, which needs the Play Store app and whose
 * library is not served from Maven Central. It answers unpaid: no purchase is owned and every
 * purchase ends cancelled. Only a test's own call to addPurchase gives the device a purchase.
 */
package com.android.vending.billing;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class InAppBillingService {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    public interface ConnectionListener {
        void onServiceConnected(InAppBillingService service);
    }

    /** Owned purchases: {"packageName", "productId", "purchaseToken"}. */
    private static final List<JSONObject> purchases = new ArrayList<JSONObject>();

    public static void bind(Context context, ConnectionListener listener) {
        // The listener is called at once, on the caller's thread, unlike Android's service
        // binding, which delivers the connection later on the main thread.
        listener.onServiceConnected(new InAppBillingService());
    }

    public static void addPurchase(String packageName, String sku, String purchaseToken) throws JSONException {
        purchases.add(new JSONObject().put("packageName", packageName).put("productId", sku).put("purchaseToken", purchaseToken));
    }

    /** RESPONSE_CODE, and BUY_INTENT (a PendingIntent) for a purchase the user can make; none here. */
    public Bundle getBuyIntent(String packageName, String sku) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
        return result;
    }

    public List<JSONObject> getPurchases(String packageName) {
        List<JSONObject> owned = new ArrayList<JSONObject>();
        for (JSONObject purchase : purchases) {
            if (packageName.equals(purchase.optString("packageName"))) {
                owned.add(purchase);
            }
        }
        return owned;
    }

    public int consumePurchase(String packageName, String purchaseToken) {
        for (JSONObject purchase : getPurchases(packageName)) {
            if (purchase.optString("purchaseToken").equals(purchaseToken)) {
                purchases.remove(purchase);
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }
}
