/*
 * Lets the user choose a Google account and reports the result to a ResponseCallback as a status
 * code plus a JSON body holding either "googleAccount" or "error". The picker intent is never
 * started here: it is stored as the pending intent in SdkSessionManager next to a registered
 * PickerResultListener, and SDKWebViewProxyActivity is opened with a request code that
 * handleResult later branches on. If the user cancels the plain picker (code 100) on Android M or
 * later without the GET_ACCOUNTS permission, a dialog leads to the app's settings page through
 * SettingsOpenListener (code 111). On return from settings, a granted permission yields the first
 * device account, or reopens the picker when there is none.
 */
package com.obtarel.west.lcd.sdk.internal.account;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.obtarel.west.lcd.sdk.R;
import com.obtarel.west.lcd.sdk.internal.log.AppLogger;
import com.obtarel.west.lcd.sdk.internal.web.SdkSessionManager;
import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewProxyActivity;
import com.obtarel.west.lcd.sdk.internal.web.callback.ResponseCallback;
import com.google.android.gms.common.AccountPicker;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAccountPicker {
    private static final String TAG = GoogleAccountPicker.class.getSimpleName();

    /**
     * Status codes handed to callback.onResponse: OK carries the account name, while canceled and
     * error carry a message under "error".
     */
    private static int STATUS_OK = 200;
    private static int STATUS_CANCELED = 403;
    private static int STATUS_ERROR = 505;

    /**
     * Package-private because SettingsOpenListener reads owner.activity to build its intents.
     */
    Activity activity;
    private boolean alwaysPrompt;
    private ResponseCallback callback;

    public GoogleAccountPicker(Activity activity, ResponseCallback callback) {
        this(activity, callback, false);
    }

    /**
     * A null alwaysPrompt is treated as false, so the two-argument constructor and a null here
     * behave the same.
     */
    public GoogleAccountPicker(Activity activity, ResponseCallback callback, Boolean alwaysPrompt) {
        this.activity = activity;
        this.callback = callback;

        if (alwaysPrompt != null) {
            this.alwaysPrompt = alwaysPrompt.booleanValue();
        } else {
            this.alwaysPrompt = false;
        }

        // The listener is registered at construction, before launchAccountPicker, so it is already
        // in place when the proxy activity reports the picker's result.
        SdkSessionManager.getInstance().setActivityResultCallback(new PickerResultListener());
    }

    /**
     * The picker is limited to the "com.google" account type; alwaysPrompt is passed as the
     * picker's always-prompt flag, so with true the chooser is shown even when only one account
     * exists.
     */
    public final void launchAccountPicker() {
        final Intent intent =
                AccountPicker.newChooseAccountIntent(
                        null, null, new String[] {"com.google"}, alwaysPrompt, null, null, null, null);

        // The picker intent is not started here. It is handed to SdkSessionManager, and the proxy
        // activity gets only the request code.
        SdkSessionManager.getInstance().setPendingIntent(intent);

        // request codes: 100 = picker, 101 = picker that always prompts
        Intent i = new Intent(this.activity, SDKWebViewProxyActivity.class);
        // The request code records which picker was opened; handleResult needs it because only
        // code 100 may lead to the permission dialog.
        if (alwaysPrompt) {
            i.putExtra("requestCode", 101);
        } else {
            i.putExtra("requestCode", 100);
        }
        activity.startActivity(i);
    }

    final class PickerResultListener implements SdkSessionManager.ActivityResultCallback {

        @Override
        public final void handleResult(int requestCode, int resultCode, Intent data) {
            AppLogger.info(TAG, "requestCode : " + requestCode + ", resultCode : " + resultCode);
            try {
                // 100 and 101 take the same path; only 100 can bring up the permission dialog in
                // handlePickResult.
                if (requestCode == 100) {
                    handlePickResult(requestCode, resultCode, data);
                } else if (requestCode == 101) {
                    handlePickResult(requestCode, resultCode, data);
                } else if (requestCode == 111) {
                    // returned from the application settings page
                    boolean isGranted = false;
                    // Below Android M isGranted stays false, so this branch reports an error
                    // there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        isGranted = activity.checkSelfPermission(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
                    }
                    if (isGranted) {
                        // The permission is now granted, so the device's accounts can be read
                        // directly instead of asking again.
                        Account account = GoogleAccountPicker.getGoogleAccount(activity);
                        // Granted but no Google account on the device: the picker is reopened with
                        // code 100 and a new listener, so a further cancel without permission can
                        // bring the dialog back.
                        if (account == null) {
                            final Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null,null, null, null);
                            SdkSessionManager.getInstance().setActivityResultCallback(new PickerResultListener());
                            SdkSessionManager.getInstance().setPendingIntent(intent);

                            Intent i = new Intent(activity, SDKWebViewProxyActivity.class);
                            i.putExtra("requestCode", 100);
                            activity.startActivity(i);
                        } else {
                            JSONObject json = new JSONObject();
                            json.put("googleAccount", account.name);
                            callback.onResponse(STATUS_OK, json);
                        }
                    } else {
                        // The user came back from settings without granting GET_ACCOUNTS.
                        JSONObject json = new JSONObject();
                        json.put("error", "Error occurred retrieving account from Google");
                        callback.onResponse(STATUS_ERROR, json);
                    }
                } else {
                    // Any request code other than 100, 101 or 111 is reported as a cancel.
                    JSONObject json = new JSONObject();
                    json.put("error", "User cancel for Google Auth");
                    callback.onResponse(STATUS_CANCELED, json);
                }
            } catch (JSONException e) {
                // A JSONException from building a response body goes to onError instead of
                // onResponse.
                callback.onError(e);
            }
        }

        private void handlePickResult(int requestCode, int resultCode, Intent data) throws JSONException {
            if (resultCode == Activity.RESULT_OK) {
                // On RESULT_OK the picked account's name comes from the result intent's
                // KEY_ACCOUNT_NAME extra.
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                AppLogger.debug(TAG, "selectedAccount : " + accountName);
                JSONObject json = new JSONObject();
                json.put("googleAccount", accountName);
                callback.onResponse(STATUS_OK, json);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                JSONObject json = new JSONObject();
                json.put("error", "User cancel for Google Auth");
                // The permission check only runs for code 100 on Android M or later; for code 101
                // or older versions a cancel is passed straight through as canceled.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && requestCode == 100) {
                    boolean isGranted = activity.checkSelfPermission(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
                    // In this branch no callback is made; the answer comes only after the settings
                    // round trip, when handleResult sees code 111.
                    if (!isGranted) {
                        /** present settings application page */
                        AlertDialog.Builder b = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert);
                        b.setTitle(activity.getString(R.string.permission_denied_diaglog_title));
                        b.setMessage(activity.getString(R.string.permission_denied_diaglog_txt));
                        b.setIcon(SDKWebViewProxyActivity.getAppIcon(activity));
                        b.setNeutralButton(
                                activity.getString(R.string.permission_denied_diaglog_button_label),
                                new SettingsOpenListener(GoogleAccountPicker.this) // request `Settings > Application`
                        );

                        b.show();
                    } else {
                        callback.onResponse(STATUS_CANCELED, json);
                    }
                } else {
                    callback.onResponse(STATUS_CANCELED, json);
                }
            } else {
                JSONObject json = new JSONObject();
                json.put("error", "Error occurred retrieving account from Google");
                callback.onResponse(STATUS_ERROR, json);
            }
        }
    }

    /**
     * @param activity
     * @return the first Google account on the device, or null
     */
    public static Account getGoogleAccount(Activity activity) {
        // Returns the first element of the array AccountManager gives for "com.google", or null
        // when the array is null or empty.
        AccountManager am = AccountManager.get(activity);
        Account[] accounts = am.getAccountsByType("com.google");
        if (accounts != null && accounts.length != 0) {
            return accounts[0];
        } else {
            return null;
        }
    }
}
