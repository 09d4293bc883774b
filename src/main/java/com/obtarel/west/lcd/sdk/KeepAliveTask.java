/*
 * A TimerTask that, each time it runs, POSTs to /keepAlive through ApiClient and only logs the
 * outcome. Success is logged at debug level. Failure is logged as a warning with its code and
 * message and is not retried here.
 */
package com.obtarel.west.lcd.sdk;

import android.app.Activity;

import com.obtarel.west.lcd.sdk.internal.common.LCDErrorInfo;
import com.obtarel.west.lcd.sdk.internal.log.AppLogger;
import com.obtarel.west.lcd.sdk.internal.web.ApiClient;
import com.obtarel.west.lcd.sdk.internal.web.SdkSessionManager;

import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Keeps the server session alive. The activity goes with the request, so a 401 signs in again
 * and the request is retried.
 */
final class KeepAliveTask extends TimerTask implements SdkSessionManager.ResponseCallback {
    final Activity activity;

    KeepAliveTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Sends no body and no query parameters, and passes the task itself as the callback.
        ApiClient.request(activity, ApiClient.HttpMethod.POST, "/keepAlive", null, null, this);
    }

    @Override
    public final void onSuccess(JSONObject json) {
        AppLogger.debug(LCDSDK.TAG, "keep-alive sent");
    }

    @Override
    public final void onFailure(LCDErrorInfo error) {
        AppLogger.warn(LCDSDK.TAG, "keep-alive failed: " + error.getCode() + " " + error.getMessage());
    }
}
