/*
 * Drives the bridge's account calls from the page's side: each test opens a session, has the page
 * call a method, runs any proxy activity the SDK starts, and checks the answer loaded into the web
 * view. It covers the account-permission dialog and the route through app settings, token consent,
 * the public Google login, Amazon sign-in and the Facebook token. Robolectric's account manager
 * shadow supplies the accounts and tokens.
 */
package com.obtarel.west.lcd.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.obtarel.west.lcd.sdk.internal.core.Capabilities;
import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewProxyActivity;
import com.obtarel.west.lcd.sdk.user.SocialAccount;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AccountTest extends GameTestBase {
    final Account google = new Account("ann@example.com", "com.google");

    @Before
    public void openSession() {
        signIn();
    }

    /** Adds an account to the device, with a token for the scope when one is given. */
    void addAccount(Account account, String scope, String token) {
        shadowOf(AccountManager.get(game)).addAccount(account);
        if (token != null) {
            AccountManager.get(game).setAuthToken(account, scope, token);
        }
    }

    /**
     * Presses the latest dialog's neutral button and drains the main looper, so whatever the click
     * posts has run before the test checks.
     */
    void clickDialog() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
    }

    @Test
    public void googleAccountWithPermission() throws Exception {
        // With the permission granted up front no dialog is needed, and the first proxy answers
        // with the account name.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        addAccount(google, null, null);
        page("getGoogleAccount", null);
        proxy();
        assertTrue(answer(), answer().endsWith(",200,{\"googleAccount\":\"ann@example.com\"})"));
    }

    @Test
    public void googleAccountAfterPermissionDeniedAndGrantedInSettings() throws Exception {
        addAccount(google, null, null);
        page("getGoogleAccount", null);
        SDKWebViewProxyActivity proxy = proxy().get();
        // Without the permission the proxy first shows a dialog whose button requests the
        // permission under request code 100, which the test then denies.
        clickDialog();
        assertEquals(100, shadowOf(proxy).getLastRequestedPermission().requestCode);
        proxy.onRequestPermissionsResult(100, new String[] {Manifest.permission.GET_ACCOUNTS},
                new int[] {PackageManager.PERMISSION_DENIED});

        // After the denial a second dialog sends the user to the app's settings from a fresh
        // proxy. Granting there and returning RESULT_OK makes the SDK read the account and answer
        // 200.
        clickDialog();
        SDKWebViewProxyActivity settingsProxy = proxy().get();
        Intent settings = shadowOf(settingsProxy).getNextStartedActivityForResult().intent;
        assertEquals("package:" + game.getPackageName(), settings.getDataString());
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(settingsProxy).receiveResult(settings, Activity.RESULT_OK, null);
        idle();
        assertTrue(answer(), answer().endsWith(",200,{\"googleAccount\":\"ann@example.com\"})"));
    }

    @Test
    public void dismissedPermissionDialogCancelsAndEndsTheProxy() throws Exception {
        page("getGoogleAccount", null);
        SDKWebViewProxyActivity proxy = proxy().get();
        // Cancelling the dialog instead of clicking it must still finish the proxy.
        ShadowAlertDialog.getLatestDialog().cancel();
        idle();
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void googleTokenAfterTheUserAllowsIt() throws Exception {
        addAccount(google, null, null);
        Capabilities.setClientId("cid");
        page("getGoogleAuth", "{\"googleAccount\":\"ann@example.com\"}");
        // The token request runs off the UI thread, so the test polls until the proxy has been
        // asked to start.
        await(() -> shadowOf(game).peekNextStartedActivity() != null);
        SDKWebViewProxyActivity proxy = proxy().get();
        Intent consent = shadowOf(proxy).getNextStartedActivityForResult().intent;
        // No token existed when the request ran, so the SDK started a consent intent. The token is
        // set while consent is open, under a scope built from the client id: cid gives
        // audience:server:client_id:cid.
        AccountManager.get(game).setAuthToken(google, "audience:server:client_id:cid", "gtoken");
        shadowOf(proxy).receiveResult(consent, Activity.RESULT_OK, null);
        await(() -> answer() != null && answer().endsWith(",200,{\"token\":\"gtoken\"})"));
    }

    @Test
    public void googleLoginGivesTheTokenOrNullWhenCancelled() throws Exception {
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        Capabilities.setClientId("cid");
        List<String> tokens = new ArrayList<String>();
        // The first login is cancelled in the picker and gives null. The second finds the token
        // already set for the scope, so the list reads [null, gtoken].
        SocialAccount.loginWithGoogle(game, tokens::add);
        SDKWebViewProxyActivity picker = proxy().get();
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        addAccount(google, "audience:server:client_id:cid", "gtoken");
        SocialAccount.loginWithGoogle(game, tokens::add);
        proxy();
        await(() -> tokens.size() == 2);
        assertEquals("[null, gtoken]", tokens.toString());
    }

    @Test
    public void amazonUserOrCancel() throws Exception {
        page("getAmazonAuth", null);
        // Pausing and resuming the proxy with no Amazon account present ends the call as a user
        // cancel with 403.
        proxy().pause().resume();
        assertTrue(answer(), answer().endsWith(",403,{\"error\":\"User cancel for Amazon Auth\"})"));

        addAccount(new Account("bob", "com.amazon"), "profile", "atoken");
        page("getAmazonAuth", null);
        proxy();
        assertTrue(answer(), answer().endsWith(",200,{\"amazonUserId\":\"bob\",\"amazonAccessToken\":\"atoken\"})"));
    }

    @Test
    public void facebookToken() throws Exception {
        // Without an account the Facebook call answers 401; once one exists, the facebookAppId fb1
        // serves as the token scope.
        assertTrue(page("getFacebookToken", "{\"facebookAppId\":\"fb1\"}").contains(",401,"));
        addAccount(new Account("cy", "com.facebook.auth.login"), "fb1", "ftoken");
        assertTrue(page("getFacebookToken", "{\"facebookAppId\":\"fb1\"}").endsWith(",200,{\"facebookToken\":\"ftoken\"})"));
    }
}
