/*
 * Reads the Facebook access token for the given app id and answers at once on the calling thread.
 * It sends 200 with the token, or 401 with an error naming the app id when FacebookLogin returns
 * null. If building the JSON fails, the callback's onError gets the exception.
 */
package com.obtarel.west.lcd.sdk.internal.account;

import android.app.Activity;

import com.facebook.FacebookLogin;
import com.obtarel.west.lcd.sdk.internal.web.callback.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets the user's Facebook access token for the game's Facebook app: 200 with {"facebookToken"},
 * or 401 when there is none.
 */
public class FacebookTokenFetcher {
    final Activity activity;
    final String facebookAppId;
    final ResponseCallback callback;

    public FacebookTokenFetcher(Activity activity, String facebookAppId, ResponseCallback callback) {
        this.activity = activity;
        this.facebookAppId = facebookAppId;
        this.callback = callback;
    }

    public final void fetch() {
        String token = FacebookLogin.getAccessToken(activity, facebookAppId);
        try {
            if (token != null) {
                callback.onResponse(200, new JSONObject().put("facebookToken", token));
            } else {
                // Only null counts as missing; an empty token string still goes out as a 200
                // answer.
                callback.onResponse(401, new JSONObject().put("error", "No Facebook token for app " + facebookAppId));
            }
        } catch (JSONException e) {
            callback.onError(e);
        }
    }
}
