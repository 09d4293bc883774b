/*
 * Adapts a page-style answer from a Google login to the game's token callback, reading the owner's
 * tokenCallback at the moment of answering.
 */
package com.obtarel.west.lcd.sdk.user;

import com.obtarel.west.lcd.sdk.internal.web.callback.ResponseCallback;

import org.json.JSONObject;

/**
 * Hands the token of a Google login to the game; any other answer gives it null.
 */
final class GoogleTokenHandler implements ResponseCallback {
    final GoogleLoginCallback owner;

    GoogleTokenHandler(GoogleLoginCallback owner) {
        this.owner = owner;
    }

    @Override
    public final void onResponse(int code, JSONObject json) {
        // Only a 200 with a body can give a token, and a 200 without a token key still gives null.
        // When the owner has no tokenCallback, nothing is called at all.
        String token = (code == 200 && json != null) ? json.optString("token", null) : null;
        if (owner.tokenCallback != null) {
            owner.tokenCallback.onComplete(token);
        }
    }

    @Override
    public final void onError(Exception error) {
        if (owner.tokenCallback != null) {
            owner.tokenCallback.onComplete(null);
        }
    }
}
