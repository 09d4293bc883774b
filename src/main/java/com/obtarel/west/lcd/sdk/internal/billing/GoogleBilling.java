/*
 * Binds Google Play's in-app billing service for the activity and leaves the connection to the
 * given listener.
 */
package com.obtarel.west.lcd.sdk.internal.billing;

import android.app.Activity;

import com.android.vending.billing.InAppBillingService;

public final class GoogleBilling {

    /**
     * Connects to Google Play's in-app billing and hands the connection to the callback.
     */
    public static void connect(Activity activity, InAppBillingService.ConnectionListener callback) {
        InAppBillingService.bind(activity, callback);
    }
}
