/*
 * Static handlers for the bridge calls the SDK answers without the server. Each one reports
 * through callback.onResponse with an HTTP-like code, usually 200. They read and write the shared
 * static state in Capabilities, AuthManager and AccountManager. saveSessionResponse is the one
 * that changes the signed-in state, and it then tells the game through the event handler.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.obtarel.west.lcd.sdk.internal.core.AuthManager;
import com.obtarel.west.lcd.sdk.internal.core.Capabilities;
import com.obtarel.west.lcd.sdk.internal.model.AccountManager;
import com.obtarel.west.lcd.sdk.internal.web.callback.ResponseCallback;
import com.obtarel.west.lcd.sdk.user.StoreAccount;
import com.obtarel.west.lcd.sdk.user.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's calls that the SDK answers itself.
 */
final class JsApiHandler {

    static void getCapabilities(ResponseCallback callback) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("sdkVersion", Capabilities.getSDKVersion());
        json.put("sandbox", Capabilities.isSandbox());
        json.put("fullscreen", Capabilities.shouldUseFullscreen());
        json.put("bundleId", Capabilities.getBundleId());
        json.put("signatureHash", Capabilities.getSignatureHash());
        json.put("currentAppVersion", Capabilities.getCurrentAppVersion());
        // JSONObject.put with a null value removes the key, so unset fields such as
        // publishedAppVersion, clientId or storeType are absent from the answer rather than null.
        json.put("publishedAppVersion", Capabilities.getPublishedAppVersion());
        json.put("clientId", Capabilities.getClientId());
        json.put("storeType", Capabilities.getStoreType());
        callback.onResponse(200, json);
    }

    static void setStoreType(Activity activity, StoreAccount.StoreType storeType, String googleClientId,
                             String googleSenderId, ResponseCallback callback) {
        Capabilities.setStoreType(storeType);
        Capabilities.setClientId(googleClientId);
        // A null body is written into the page's script as the literal null by JsResponseCallback.
        callback.onResponse(200, null);
    }

    static void getCredentials(ResponseCallback callback) throws JSONException {
        JSONObject json = new JSONObject();
        // Before any token is saved, this value is null and put drops the key, so the page gets
        // {}.
        json.put("accessToken", AuthManager.getAccessToken());
        callback.onResponse(200, json);
    }

    /**
     * Saves the session the server gave: {"accessToken", "user", "publishedAppVersion", "message"}.
     */
    static void saveSessionResponse(Activity activity, JSONObject json, ResponseCallback callback) throws JSONException {
        // Both required keys are read before any state is written, so a body missing "user" or
        // "accessToken" throws JSONException and leaves the old session in place.
        User user = new User(json.getJSONObject("user"));
        AuthManager.saveAccessToken(activity, json.getString("accessToken"));
        AccountManager.setCurrentUser(user);
        // With no "publishedAppVersion" key, the published version becomes null.
        Capabilities.setPublishedAppVersion(json.optString("publishedAppVersion", null));
        // The page is answered before the game hears of the update, so a game handler that throws
        // does not stop the page's answer.
        callback.onResponse(200, null);
        SdkSessionManager.getInstance().getEventHandler().onSessionUpdate(json.optString("message", null), user);
    }

    static void launchBrowser(Activity activity, String url, ResponseCallback callback) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            callback.onResponse(200, null);
        } catch (ActivityNotFoundException e) {
            // When no app takes the URL, the exception goes to onError, which JsResponseCallback
            // turns into a 500 answer.
            callback.onError(e);
        }
    }

    /**
     * Hands the page's {"message", "queryString"} to the game.
     */
    static void sendExternalMessage(Activity activity, JSONObject json, ResponseCallback callback) {
        SdkSessionManager.getInstance().getEventHandler()
                .onRemoteMessage(json.optString("message", null), json.optString("queryString", null));
        callback.onResponse(200, null);
    }
}
