/*
 * A short-lived Activity that carries out one Activity-bound step for the web bridge, chosen by
 * the "requestCode" extra. Code 809 runs a Google purchase, 353 loads accounts, and 100 goes
 * through the GET_ACCOUNTS permission on Android M and later. Any other code launches the intent
 * parked in SdkSessionManager for a result. Callers store a ResponseCallback, a pending intent or
 * an ActivityResultCallback in SdkSessionManager before starting the activity. Results go to the
 * ActivityResultCallback, which is mostly cleared before use so it fires once, and the activity
 * then finishes. It registers itself with the session manager on create and releases it on
 * destroy.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.obtarel.west.lcd.sdk.R;
import com.obtarel.west.lcd.sdk.internal.account.AccountLoader;
import com.obtarel.west.lcd.sdk.internal.account.GoogleAccountPicker;
import com.obtarel.west.lcd.sdk.internal.billing.GoogleBilling;
import com.obtarel.west.lcd.sdk.internal.core.Capabilities;
import com.obtarel.west.lcd.sdk.internal.log.AppLogger;
import com.obtarel.west.lcd.sdk.internal.web.callback.ResponseCallback;

public class SDKWebViewProxyActivity extends Activity {
    private static String logTag = SDKWebViewProxyActivity.class.getSimpleName();
    /**
     * Stays -1 until onCreate reads the extra. onPause and onResume branch on it.
     */
    private int requestCode = -1;
    /**
     * Set only by an onPause for code 353. This way the first onResume after onCreate reports
     * nothing, and only a return after the activity was covered reports a cancellation.
     */
    private boolean amazonAuthPending = false;

    /**
     * Returns null if the icon lookup throws for any reason, and the dialog then shows no icon.
     */
    public static Drawable getAppIcon(Activity activity) {
        Drawable appIcon = null;
        try {
            appIcon = activity.getPackageManager().getApplicationIcon(activity.getApplicationInfo());
        } catch (Exception e) {
        }
        return appIcon;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SdkSessionManager.getInstance().setProxyActivity(this);
        // Window features must be requested before any content is attached, which is why this runs
        // first in onCreate.
        if (Capabilities.shouldUseFullscreen()) {
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        Bundle extras = getIntent().getExtras();
        // A missing requestCode key reads as 0, which takes the pending-intent branch at the end.
        requestCode = extras.getInt("requestCode");
        AppLogger.debug(SDKWebViewProxyActivity.logTag, "onCreate requestCode : " + requestCode);
        // The sku and the callback parked by the bridge's purchase call go into a PurchaseTask
        // handed to GoogleBilling.connect. Nothing else in onCreate runs for this code.
        if (requestCode == 809) {
            String sku = getIntent().getExtras().getString("sku");
            ResponseCallback callback = SdkSessionManager.getInstance().getPendingCallback();

            PurchaseTask purchaseTask = new PurchaseTask(this, callback, sku, callback);
            GoogleBilling.connect(this, purchaseTask);
            return;
        } else if (requestCode == 353) {
            ResponseCallback callback = SdkSessionManager.getInstance().getPendingCallback();
            AccountLoader accountLoader = new AccountLoader(this, callback);
            accountLoader.load();
        } else if (requestCode == 100 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = checkSelfPermission(Manifest.permission.GET_ACCOUNTS);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                // If an account is found directly, it is delivered as a RESULT_OK intent holding
                // only KEY_ACCOUNT_NAME, and no picker is shown. If none is found, the parked
                // intent is launched instead.
                Account account = GoogleAccountPicker.getGoogleAccount(this);
                if (account == null) {
                    AppLogger.info(SDKWebViewProxyActivity.logTag, "Starting old intent way");
                    startActivityForResult(
                            SdkSessionManager.getInstance().getPendingIntent(),
                            requestCode);
                    // Cleared right after launch so the parked intent is used only once.
                    SdkSessionManager.getInstance().setPendingIntent(null);
                } else {
                    SdkSessionManager.ActivityResultCallback callBack = SdkSessionManager.getInstance().getActivityResultCallback();
                    SdkSessionManager.getInstance().setActivityResultCallback(null);
                    if (callBack != null) {
                        Intent dataIntent = new Intent();
                        dataIntent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
                        callBack.handleResult(requestCode, Activity.RESULT_OK, dataIntent);
                    }
                    finish();
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this,
                        android.R.style.Theme_DeviceDefault_Dialog_Alert);
                builder.setTitle(getString(R.string.pre_permission_request_dialog_title));
                builder.setMessage(getString(R.string.pre_permission_request_dialog_txt));
                builder.setIcon(getAppIcon(this));
                // The dialog's only button asks for the permission again through
                // PermissionRetryListener.
                builder.setNeutralButton(getString(R.string.pre_permission_request_dialog_button_label), new PermissionRetryListener(this));
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // dismissed with back or outside: the same as a cancelled permission request
                        onRequestPermissionsResult(100, new String[0], new int[0]);
                    }
                });
                builder.show();
            }
        } else {
            startActivityForResult(
                    SdkSessionManager.getInstance().getPendingIntent(),
                    requestCode);
            SdkSessionManager.getInstance().setPendingIntent(null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 100: {
                int permissionResult = PackageManager.PERMISSION_DENIED;
                // An empty array, such as the one from the dialog's cancel listener, leaves the
                // result at PERMISSION_DENIED.
                if (permissions.length == 0) {
                    AppLogger.debug(logTag, "onRequestPermissionsResult canceled for some reason" + requestCode);
                } else {
                    // Only the GET_ACCOUNTS entry counts. For example, permissions [GET_ACCOUNTS]
                    // with grantResults [0] gives PERMISSION_GRANTED.
                    for (int i = 0; i < permissions.length; i++) {
                        if (permissions[i].equals(Manifest.permission.GET_ACCOUNTS))
                            permissionResult = grantResults[i];
                    }
                }

                if (permissionResult == PackageManager.PERMISSION_GRANTED) {
                    AppLogger.debug(logTag, "onRequestPermissionsResult permission granted");
                    // permission was granted
                    Account account = GoogleAccountPicker.getGoogleAccount(this);
                    if (account == null) {
                        startActivityForResult(
                                SdkSessionManager.getInstance().getPendingIntent(),
                                requestCode);
                        SdkSessionManager.getInstance().setPendingIntent(null);
                    } else {
                        SdkSessionManager.ActivityResultCallback callBack = SdkSessionManager.getInstance().getActivityResultCallback();
                        SdkSessionManager.getInstance().setActivityResultCallback(null);
                        if (callBack != null) {
                            Intent dataIntent = new Intent();
                            dataIntent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
                            callBack.handleResult(requestCode, Activity.RESULT_OK, dataIntent);
                        }
                        finish();
                    }
                } else {
                    AppLogger.debug(logTag, "onRequestPermissionsResult permission denied");
                    // On denial the callback receives RESULT_CANCELED with null data before the
                    // activity finishes.
                    SdkSessionManager.ActivityResultCallback callBack = SdkSessionManager.getInstance().getActivityResultCallback();
                    SdkSessionManager.getInstance().setActivityResultCallback(null);
                    if (callBack != null) {
                        callBack.handleResult(requestCode, Activity.RESULT_CANCELED, null);
                    }
                    finish();
                    // permission denied
                }
                break;
            }
            default:
                // ignore other permissionRequest's
                AppLogger.info(logTag, "default case for onRequestPermissionsResult");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.info(SDKWebViewProxyActivity.logTag, "onActivityResult requestCode : " + requestCode);
        // The callback is taken and cleared before it runs, so it can't receive a second result.
        // The activity finishes whatever the outcome.
        SdkSessionManager.ActivityResultCallback callBack = SdkSessionManager.getInstance().getActivityResultCallback();
        SdkSessionManager.getInstance().setActivityResultCallback(null);
        if (callBack != null) {
            callBack.handleResult(requestCode, resultCode, data);
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppLogger.info(logTag, "proxyActivity onResume()");
        if (requestCode == 353 && amazonAuthPending) {
            // Wait briefly, then report the pending Amazon auth as cancelled.
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
            }
            // Unlike the other paths, the callback is not cleared here and the activity does not
            // finish.
            SdkSessionManager.ActivityResultCallback callBack = SdkSessionManager.getInstance().getActivityResultCallback();
            if (callBack != null) {
                callBack.handleResult(requestCode, RESULT_CANCELED, null);
            }
        }
    }

    @Override
    protected void onPause() {
        // Only code 353 tracks pauses. The other codes finish from their own result handlers.
        if (requestCode == 353) {
            amazonAuthPending = true;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        AppLogger.info(logTag, "onDestory of proxyActivity");
        // Runs whenever this activity is destroyed, which follows every finish call above.
        if (SdkSessionManager.getInstance() != null) {
            SdkSessionManager.getInstance().release();
        }
        super.onDestroy();
    }
}
