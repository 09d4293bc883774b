/*
 * A Runnable that creates LCDSDK.instance from the activity and event handler it was built with,
 * and leaves any existing instance alone, so running it twice still yields a single instance.
 */
package com.obtarel.west.lcd.sdk;

import android.app.Activity;

/**
 * Creates the one SDK instance on the UI thread, unless one was made meanwhile.
 */
final class InitTask implements Runnable {
    final Activity activity;
    final LCDSDK.EventHandler eventHandler;

    InitTask(Activity activity, LCDSDK.EventHandler eventHandler) {
        this.activity = activity;
        this.eventHandler = eventHandler;
    }

    @Override
    public final void run() {
        if (LCDSDK.instance == null) {
            LCDSDK.instance = new LCDSDK(activity, eventHandler);
        }
    }
}
