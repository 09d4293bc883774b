/*
 * Carries one answer, either as a status code with a JSON body or as an exception when no answer
 * could be built.
 */
package com.obtarel.west.lcd.sdk.internal.web.callback;

import org.json.JSONObject;

/**
 * The answer to one call of the page or of the game.
 */
public interface ResponseCallback {
    public void onResponse(int code, JSONObject json);

    public void onError(Exception error);
}
