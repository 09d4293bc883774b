/*
 * Button handler for the permission explanation dialog in SDKWebViewProxyActivity. It asks for
 * GET_ACCOUNTS again with request code 100, and the answer arrives in that activity's
 * onRequestPermissionsResult.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import android.Manifest;
import android.content.DialogInterface;

final class PermissionRetryListener implements DialogInterface.OnClickListener {

    final SDKWebViewProxyActivity activity;

    PermissionRetryListener(SDKWebViewProxyActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.requestPermissions(
                new String[]{Manifest.permission.GET_ACCOUNTS}, 100);
    }
}
