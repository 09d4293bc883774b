/*
 * A minimal game activity that starts the SDK in onCreate, forwards its resume and pause to the
 * SDK, and prints each SDK event it receives. When a session update arrives, it reports one event.
 * Once that report's callback fires, it sets eventReported, which ExampleRun polls to know when to
 * stop.
 */
package com.obtarel.west.lcd.example;

import android.app.Activity;
import android.os.Bundle;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.LCDSDK;
import com.obtarel.west.lcd.sdk.user.User;

/**
 * The game's part: starts the SDK with the activity and reports one event once signed in.
 */
public class ExampleGame extends Activity implements LCDSDK.EventHandler {
    /**
     * The report callback writes this and the polling loop in ExampleRun reads it; volatile makes
     * that read see the write, whichever thread the callback runs on.
     */
    volatile boolean eventReported;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is passed both as the activity and as the event handler, so the SDK's
        // events come back to the methods below.
        LCDSDK.init(this, this);
        System.out.println("[game] SDK " + LCDSDK.getSDKVersion() + ", sandbox " + LCDSDK.isSandbox()
                + ", app version " + LCDSDK.getCurrentAppVersion());
    }

    @Override
    protected void onResume() {
        super.onResume();
        LCDSDK.resume(this);
    }

    @Override
    protected void onPause() {
        // The SDK is paused before the activity's own onPause, the reverse of the order used in
        // onResume.
        LCDSDK.pause(this);
        super.onPause();
    }

    @Override
    public void onRemoteMessage(String message, String queryString) {
        System.out.println("[game] onRemoteMessage " + message + " " + queryString);
    }

    @Override
    public void onSessionUpdate(String message, User user) {
        System.out.println("[game] onSessionUpdate " + message + ", user " + user.getUserId());
        LCDSDK.reportEvent("level", "clear", null, "{\"stage\":1}", "playing", new LCDSDK.ReportEventCallback() {
            @Override
            public void onComplete(LCDError error) {
                // A null error means the report was sent; otherwise the type and code tell a
                // network failure (code 0) apart from an answer the server gave.
                System.out.println("[game] reportEvent: " + (error == null ? "sent" : error.getType() + " " + error.getCode()));
                eventReported = true;
            }
        });
    }

    @Override
    public void onSessionError(LCDError error) {
        System.out.println("[game] onSessionError " + error.getType() + " " + error.getCode() + " " + error.getMessage());
    }

    @Override
    public void onSDKWebViewProcess(LCDSDK.SDKWebViewProcess process) {
        System.out.println("[game] onSDKWebViewProcess " + process);
    }
}
