/*
 * Stand-in for Amazon's sign-in, which needs Amazon's apps on the device. It answers from the
 * device's accounts (android.accounts) of type "com.amazon": the first one and its "profile"
 * token. With no such account it opens the system's add-account screen; the user coming back
 * from it without an answer is a cancel.
 */
package com.amazon.device.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

public final class AmazonUserService {

    public interface Listener {
        void onUser(String userId, String accessToken);

        void onError(String message);
    }

    public static void getUser(Activity activity, Listener listener) {
        AccountManager accountManager = AccountManager.get(activity);
        Account[] accounts = accountManager.getAccountsByType("com.amazon");
        if (accounts.length == 0) {
            activity.startActivity(new Intent(Settings.ACTION_ADD_ACCOUNT)
                    .putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] {"com.amazon"}));
            return;
        }
        String token = accountManager.peekAuthToken(accounts[0], "profile");
        if (token == null) {
            listener.onError("No Amazon token for " + accounts[0].name);
        } else {
            listener.onUser(accounts[0].name, token);
        }
    }
}
