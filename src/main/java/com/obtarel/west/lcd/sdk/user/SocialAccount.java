/*
 * Starts Google sign-in by wrapping the game's token callback in a login callback, building an
 * account picker around it and launching the picker.
 */
package com.obtarel.west.lcd.sdk.user;

import android.app.Activity;

import com.obtarel.west.lcd.sdk.internal.account.GoogleAccountPicker;

/**
 * Sign-in with the user's social accounts.
 */
public final class SocialAccount {

    public interface ISocialTokenCallback {
        /**
         * @param token the account's token, or null when none was obtained
         */
        public void onComplete(String token);
    }

    /**
     * Lets the user pick a Google account and gets a token for it. Call it after LCDSDK.init.
     */
    public static void loginWithGoogle(Activity activity, ISocialTokenCallback callback) {
        // Returns at once; the token arrives later through callback, and is null when the user
        // cancels the picker.
        new GoogleAccountPicker(activity, new GoogleLoginCallback(callback, activity)).launchAccountPicker();
    }
}
