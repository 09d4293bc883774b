/*
 * Static holder of the current user; JsApiHandler.saveSessionResponse sets it, and it stays null
 * until a session is saved.
 */
package com.obtarel.west.lcd.sdk.internal.model;

import com.obtarel.west.lcd.sdk.user.User;

/**
 * Holds the signed-in user of the last saved session.
 */
public final class AccountManager {
    private static User currentUser;

    public static User getCurrentUser() {
        return currentUser;
    }

    public static void setCurrentUser(User user) {
        currentUser = user;
    }
}
