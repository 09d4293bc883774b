/*
 * Handles the button of the permission dialog by opening this app's details page in system
 * settings. The settings intent is stored as SdkSessionManager's pending intent with a new
 * PickerResultListener of the owning picker, and the proxy activity is started with request code
 * 111, so that on return the listener re-checks the GET_ACCOUNTS permission.
 */
package com.obtarel.west.lcd.sdk.internal.account;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.obtarel.west.lcd.sdk.internal.web.SdkSessionManager;
import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewProxyActivity;

final class SettingsOpenListener implements DialogInterface.OnClickListener {

    final GoogleAccountPicker owner;

    SettingsOpenListener(GoogleAccountPicker owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.parse("package:" + owner.activity.getPackageName()));

        // A fresh listener is registered here, before the proxy activity starts, so the code 111
        // result reaches the owner's handleResult.
        SdkSessionManager.getInstance().setActivityResultCallback(owner.new PickerResultListener());
        SdkSessionManager.getInstance().setPendingIntent(i);

        Intent proxyIntent = new Intent(this.owner.activity, SDKWebViewProxyActivity.class);
        proxyIntent.putExtra("requestCode", 111);

        owner.activity.startActivity(proxyIntent);
    }
}
