/*
 * Stand-in for Google Play services' token calls (not served from Maven Central). It answers from
 * the device's accounts (android.accounts) of type "com.google": the named account's token for the
 * scope. No such account: GoogleAuthException. No token yet: UserRecoverableAuthException, whose
 * intent asks the user to allow it.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.io.IOException;

public final class GoogleAuthUtil {

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        AccountManager accountManager = AccountManager.get(context);
        for (Account account : accountManager.getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                // Only a token already cached on the device is read and no network is used, so the
                // declared IOException never comes, unlike in Play services.
                String token = accountManager.peekAuthToken(account, scope);
                if (token == null) {
                    throw new UserRecoverableAuthException("Access not granted yet for " + scope,
                            new Intent(Settings.ACTION_SYNC_SETTINGS));
                }
                return token;
            }
        }
        throw new GoogleAuthException("No Google account " + accountName);
    }

    public static void invalidateToken(Context context, String token) {
        AccountManager.get(context).invalidateAuthToken("com.google", token);
    }
}
