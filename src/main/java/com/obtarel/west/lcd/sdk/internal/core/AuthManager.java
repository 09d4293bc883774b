/*
 * Keeps the LCD access token in memory and in private shared preferences, and starts the sign-in
 * sessions. init loads the stored token and saveAccessToken updates both copies. authenticate
 * opens an SdkSessionManager session whose request parameters carry only the action name.
 * notifyLifecycle makes the same call, limited to RESUME and PAUSE.
 */
package com.obtarel.west.lcd.sdk.internal.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.obtarel.west.lcd.sdk.internal.web.SdkSessionManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's credentials for the LCD server, and the web-view sessions that sign in.
 */
public final class AuthManager {
    private static final String PREFERENCES = "com.obtarel.west.lcd.sdk";
    private static final String KEY_ACCESS_TOKEN = "accessToken";

    public static enum AuthAction {
        START, RESUME, PAUSE;
    }

    private static String accessToken;

    /**
     * Loads the access token the last session saved.
     */
    public static void init(Context context) {
        // The token is null when none was ever saved; init must run before getAccessToken can
        // return a stored token.
        accessToken = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_ACCESS_TOKEN, null);
    }

    public static String getAccessToken() {
        return accessToken;
    }

    public static void saveAccessToken(Context context, String token) {
        // Memory is updated at once and apply writes the preference in the background, so
        // getAccessToken never waits on storage.
        accessToken = token;
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_ACCESS_TOKEN, token).apply();
    }

    /**
     * Opens a web-view session on the server's page for that action; the callback gets its result
     * when the page closes it.
     */
    public static void authenticate(Activity activity, AuthAction action, SdkSessionManager.ResponseCallback callback) {
        JSONObject requestParameters = new JSONObject();
        try {
            // For START this gives {"action":"START"}; put with a fixed key and a string value is
            // not expected to fail, so failure is rethrown unchecked.
            requestParameters.put("action", action.name());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        SdkSessionManager.getInstance().startSession(activity, requestParameters, callback);
    }

    /**
     * Tells the server that the game resumed or paused, through a session for that action.
     */
    public static void notifyLifecycle(Activity activity, AuthAction action, SdkSessionManager.ResponseCallback callback) {
        // START is ignored here, so a START session only begins through authenticate.
        if (action == AuthAction.RESUME || action == AuthAction.PAUSE) {
            authenticate(activity, action, callback);
        }
    }
}
