/*
 * Callback for the sign-in that follows a 401. On success, it rebuilds the failed HttpRequestTask
 * from its fields with the retry flag set to true and runs it. On failure, it passes the sign-in
 * error to the original callback, if there is one.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import com.obtarel.west.lcd.sdk.internal.common.LCDErrorInfo;

import org.json.JSONObject;

/**
 * After a 401, sends the same request again once the sign-in succeeded.
 */
final class AuthRetryCallback implements SdkSessionManager.ResponseCallback {
    final HttpRequestTask task;

    AuthRetryCallback(HttpRequestTask task) {
        this.task = task;
    }

    @Override
    public final void onSuccess(JSONObject json) {
        new HttpRequestTask(task.path, task.queryParams, task.method, task.body, task.headers,
                task.callback, true, task.activity).execute();
    }

    @Override
    public final void onFailure(LCDErrorInfo error) {
        if (task.callback != null) {
            task.callback.onFailure(error);
        }
    }
}
