/*
 * Stand-in for Facebook's login, which needs Facebook's app or SDK and servers. It answers from
 * the device's accounts (android.accounts) of type "com.facebook.auth.login": the first one's
 * token for the Facebook app id. No account or no token: null.
 */
package com.facebook;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public final class FacebookLogin {

    public static String getAccessToken(Context context, String facebookAppId) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType("com.facebook.auth.login");
        return accounts.length == 0 ? null : accountManager.peekAuthToken(accounts[0], facebookAppId);
    }
}
