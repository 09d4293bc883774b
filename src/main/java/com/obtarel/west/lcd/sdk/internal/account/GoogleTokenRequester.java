/*
 * Fetches a Google token for one account, with an audience string built from the app's client id,
 * and hands the result to a ResponseCallback. start runs a TokenFetchTask off the main thread,
 * which calls back with a status and JSON body. When the user must resolve a recoverable auth
 * error, TokenResultListener receives the proxy activity's result and, on success, runs a fresh
 * fetch.
 */
package com.obtarel.west.lcd.sdk.internal.account;

import android.app.Activity;
import android.content.Intent;

import com.obtarel.west.lcd.sdk.internal.core.Capabilities;
import com.obtarel.west.lcd.sdk.internal.log.AppLogger;
import com.obtarel.west.lcd.sdk.internal.web.SdkSessionManager;
import com.obtarel.west.lcd.sdk.internal.web.callback.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleTokenRequester {
    static final String TAG = GoogleTokenRequester.class.getSimpleName();

    static int STATUS_OK = 200;
    static int STATUS_UNAUTHORIZED = 401;
    private static int STATUS_ERROR = 505;
    static int STATUS_NETWORK_ERROR = 503;

    String accountName;
    /**
     * The constructor appends Capabilities.getClientId() to this prefix, so the final audience is
     * "audience:server:client_id:" followed by that id.
     */
    String audience = "audience:server:client_id:";
    /**
     * When set, TokenFetchTask invalidates this token first so that getToken returns a new one
     * rather than the cached value.
     */
    String cachedToken;

    ResponseCallback callback;
    Activity activity;

    public GoogleTokenRequester(Activity activity, String accountName, String cachedToken, ResponseCallback callback) {
        this.activity = activity;
        this.callback = callback;
        this.accountName = accountName;
        this.audience += Capabilities.getClientId();
        this.cachedToken = cachedToken;
    }

    public final void start() {
        requestToken();
    }

    /**
     * A new task is created for every request because an AsyncTask instance can be executed only
     * once; retries from TokenResultListener rely on this.
     */
    private void requestToken() {
        TokenFetchTask t = new TokenFetchTask(this);
        t.execute();
    }

    final class TokenResultListener implements SdkSessionManager.ActivityResultCallback {

        @Override
        public final void handleResult(int requestCode, int resultCode, Intent data) {
            AppLogger.info(TAG, "requestCode : " + requestCode + ", resultCode : " + resultCode);
            try {
                // 200 = resolving a recoverable token error
                if (requestCode == 200) {
                    if (resultCode == Activity.RESULT_OK) {
                        requestToken();
                    } else {
                        JSONObject json = new JSONObject();
                        json.put("error", "While getting Google account, an error occus on Google side.");
                        callback.onResponse(STATUS_ERROR, json);
                    }
                } else {
                    JSONObject json = new JSONObject();
                    json.put("error", "While getting Google account, application is suspended.");
                    callback.onResponse(STATUS_ERROR, json);
                }

            } catch (JSONException e) {
                callback.onError(e);
            }
        }
    }
}
