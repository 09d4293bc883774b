/*
 * Keeps only the userId of a session response's user object; a missing id leaves it null.
 */
package com.obtarel.west.lcd.sdk.user;

import org.json.JSONObject;

/**
 * The signed-in user, as the last session response gave it.
 */
public class User {
    private final String userId;

    public User(JSONObject json) {
        userId = json.optString("userId", null);
    }

    public String getUserId() {
        return userId;
    }
}
