/*
 * Gets the Amazon user for a proxy activity and answers the callback with an HTTP-like code and a
 * JSON body. load registers this object as SdkSessionManager's activity-result callback and asks
 * AmazonUserService for the user. Each of onUser, onError and handleResult goes through answer,
 * which clears that registration, answers and finishes the proxy.
 */
package com.obtarel.west.lcd.sdk.internal.account;

import android.app.Activity;
import android.content.Intent;

import com.amazon.device.auth.AmazonUserService;
import com.obtarel.west.lcd.sdk.internal.web.SdkSessionManager;
import com.obtarel.west.lcd.sdk.internal.web.callback.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the Amazon user for the proxy activity (request code 353). Answers 200 with
 * {"amazonUserId", "amazonAccessToken"}, 401 with an error, or 403 when the user cancels.
 */
public class AccountLoader implements AmazonUserService.Listener, SdkSessionManager.ActivityResultCallback {
    final Activity proxy;
    final ResponseCallback callback;

    public AccountLoader(Activity proxy, ResponseCallback callback) {
        this.proxy = proxy;
        this.callback = callback;
    }

    public final void load() {
        // A sign-in screen the user leaves without an answer comes back as a cancel.
        SdkSessionManager.getInstance().setActivityResultCallback(this);
        AmazonUserService.getUser(proxy, this);
    }

    @Override
    public final void onUser(String userId, String accessToken) {
        answer(200, "amazonUserId", userId, "amazonAccessToken", accessToken);
    }

    @Override
    public final void onError(String message) {
        answer(401, "error", message, null, null);
    }

    @Override
    public final void handleResult(int requestCode, int resultCode, Intent data) {
        // Any activity result counts as a cancel, whatever its request and result codes.
        answer(403, "error", "User cancel for Amazon Auth", null, null);
    }

    private void answer(int code, String key, String value, String key2, String value2) {
        // The registration is cleared first, so this loader stops receiving activity results
        // before its answer goes out.
        SdkSessionManager.getInstance().setActivityResultCallback(null);
        try {
            // putOpt skips a null key or value, so the error answers carry only "error"; for
            // example, onError("x") sends 401 {"error":"x"}.
            callback.onResponse(code, new JSONObject().put(key, value).putOpt(key2, value2));
        } catch (JSONException e) {
            callback.onError(e);
        }
        // The proxy is finished in every case, including after a JSONException.
        proxy.finish();
    }
}
