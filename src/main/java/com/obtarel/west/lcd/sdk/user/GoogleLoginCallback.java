/*
 * Turns a web response into a Google token request: the response's googleAccount value starts a
 * GoogleTokenRequester whose handler receives this callback, while a transport error or a missing
 * field ends with null passed to the token callback.
 */
package com.obtarel.west.lcd.sdk.user;

import android.app.Activity;

import com.obtarel.west.lcd.sdk.internal.account.GoogleTokenRequester;
import com.obtarel.west.lcd.sdk.internal.web.callback.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the Google account from the response and requests a token for it.
 */
final class GoogleLoginCallback implements ResponseCallback {

	final SocialAccount.ISocialTokenCallback tokenCallback;
	final Activity activity;

	GoogleLoginCallback(SocialAccount.ISocialTokenCallback tokenCallback, Activity activity) {
		this.tokenCallback = tokenCallback;
		this.activity = activity;
	}

	@Override
	public final void onError(Exception error) {
		error.printStackTrace();
		// A null token callback is allowed; the failure is then only logged.
		if (tokenCallback != null) {
			tokenCallback.onComplete(null);
		}
	}

	@Override
	public final void onResponse(int code, JSONObject body) {
		try {
			String googleAccount = body.getString("googleAccount");

			// The handler receives this callback; its package-visible fields hold the token
			// callback and activity.
			GoogleTokenRequester requester = new GoogleTokenRequester(activity, googleAccount, null, new GoogleTokenHandler(this));
			requester.start();
		} catch (JSONException e) {
			e.printStackTrace();
			if (tokenCallback != null) {
				tokenCallback.onComplete(null);
			}
		}
	}
}
