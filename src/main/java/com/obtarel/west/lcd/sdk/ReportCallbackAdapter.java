/*
 * Turns the two-method ResponseCallback of a request into the game's single onComplete. Success
 * becomes onComplete(null), and failure passes the LCDErrorInfo itself, which is an LCDError. A
 * null game callback turns both answers into no-ops.
 */
package com.obtarel.west.lcd.sdk;

import com.obtarel.west.lcd.sdk.internal.common.LCDErrorInfo;
import com.obtarel.west.lcd.sdk.internal.web.SdkSessionManager;

import org.json.JSONObject;

/**
 * Hands the answer of a reportEvent request to the game's callback, when it gave one.
 */
final class ReportCallbackAdapter implements SdkSessionManager.ResponseCallback {
    final LCDSDK.ReportEventCallback callback;

    ReportCallbackAdapter(LCDSDK.ReportEventCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onSuccess(JSONObject json) {
        if (callback != null) {
            callback.onComplete(null);
        }
    }

    @Override
    public final void onFailure(LCDErrorInfo error) {
        if (callback != null) {
            callback.onComplete(error);
        }
    }
}
