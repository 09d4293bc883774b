/*
 * Runs GoogleAuthUtil.getToken on a background thread and reports to the owner's callback on the
 * main thread. fetchToken packs the outcome as status, key and value; onPostExecute turns that
 * into a one-entry body {key: value} and calls onResponse with the status. In the recoverable case
 * it instead registers the owner's TokenResultListener, opens the proxy activity with code 200 and
 * returns an empty object, so no callback is made until that listener acts.
 */
package com.obtarel.west.lcd.sdk.internal.account;

import android.content.Intent;
import android.os.AsyncTask;

import com.obtarel.west.lcd.sdk.internal.log.AppLogger;
import com.obtarel.west.lcd.sdk.internal.web.SdkSessionManager;
import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewProxyActivity;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

final class TokenFetchTask extends AsyncTask<Void, Void, JSONObject> {

    final GoogleTokenRequester owner;

    TokenFetchTask(GoogleTokenRequester owner) {
        this.owner = owner;
    }

    @Override
    protected final JSONObject doInBackground(Void... params) {
        return fetchToken();
    }

    @Override
    protected final void onPostExecute(JSONObject json) {
        // Without "status" nothing is reported here; this happens in the recoverable case or when
        // a JSONException stops the body before status is put. Example: an IOException gives
        // {"status":503,"key":"error","value":"Maybe network error."}, which becomes
        // onResponse(503, {"error":"Maybe network error."}).
        if (json.has("status")) {
            JSONObject returns = new JSONObject();
            try {
                returns.put(json.getString("key"), json.getString("value"));
                this.owner.callback.onResponse(json.getInt("status"), returns);
            } catch (JSONException e) {
                this.owner.callback.onError(e);
            }
        }
    }

    /**
     * Fetches a Google auth token. The result holds status, key and value; it stays empty while the user
     * resolves a recoverable error.
     */
    private JSONObject fetchToken() {
        JSONObject json = new JSONObject();
        try {
            try {
                // Retrieve a token for the given account and scope. It will always return either a non-empty String or throw an exception.
                if (this.owner.cachedToken != null) {
                    // Invalidating first clears the old token from the cache, so getToken fetches
                    // a new one.
                    GoogleAuthUtil.invalidateToken(this.owner.activity, this.owner.cachedToken);
                }
                String token = GoogleAuthUtil.getToken(this.owner.activity, this.owner.accountName, this.owner.audience);
                AppLogger.debug(GoogleTokenRequester.TAG, "token received");
                json.put("status", GoogleTokenRequester.STATUS_OK);
                json.put("key", "token");
                json.put("value", token);
            } catch (UserRecoverableAuthException e) {
                e.printStackTrace();
                // Let the user resolve the problem through the exception's intent.
                SdkSessionManager.getInstance().setActivityResultCallback(owner.new TokenResultListener());
                SdkSessionManager.getInstance().setPendingIntent(e.getIntent());

                // Launch it.
                Intent i = new Intent(this.owner.activity, SDKWebViewProxyActivity.class);
                i.putExtra("requestCode", 200);
                this.owner.activity.startActivity(i);
            } catch (IOException e) {
                e.printStackTrace();
                json.put("status", GoogleTokenRequester.STATUS_NETWORK_ERROR);
                json.put("key", "error");
                json.put("value", "Maybe network error.");
            } catch (GoogleAuthException e) {
                e.printStackTrace();
                json.put("status", GoogleTokenRequester.STATUS_UNAUTHORIZED);
                json.put("key", "error");
                json.put("value", "Google side doesn't authorize.");
            }
        } catch (JSONException e) {
            // This onError call runs on the background thread, unlike the onPostExecute callbacks.
            this.owner.callback.onError(e);
        }
        // The object is returned even when empty; onPostExecute decides from the "status" key
        // whether to call back.
        return json;
    }
}
