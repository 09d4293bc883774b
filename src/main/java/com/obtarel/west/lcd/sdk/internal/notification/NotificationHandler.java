/*
 * Forwards a launch notification's "message" and "queryString" extras to the event handler's
 * onRemoteMessage; an absent extra arrives as null.
 */
package com.obtarel.west.lcd.sdk.internal.notification;

import android.os.Bundle;

import com.obtarel.west.lcd.sdk.internal.web.SdkSessionManager;

public final class NotificationHandler {

    /**
     * Passes the message and query string of a notification the game was launched with to its
     * event handler.
     */
    public static void handle(Bundle bundle) {
        SdkSessionManager.getInstance().getEventHandler()
                .onRemoteMessage(bundle.getString("message"), bundle.getString("queryString"));
    }
}
