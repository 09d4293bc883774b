/*
 * Drives one sign-in by hand. It starts the LcdServerStandIn on the port from the lcd.port system
 * property and sets up the game activity. It then feeds the SDK's web-view client the three URLs
 * the page would load: getCapabilities, saveSessionResponse and closeWebView. Saving the session
 * makes the game report an event, so the run polls until eventReported is set and then pauses the
 * game and stops the server.
 */
package com.obtarel.west.lcd.example;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.obtarel.west.lcd.sdk.LCDSDK;
import com.obtarel.west.lcd.sdk.LcdTestRunner;
import com.obtarel.west.lcd.sdk.internal.web.SdkSessionManager;
import com.obtarel.west.lcd.server.LcdServerStandIn;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the example game under Robolectric against the LCD server stand-in, and plays the part of
 * the server's page, whose script Robolectric's WebView does not run.
 */
@RunWith(LcdTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        LcdServerStandIn server = new LcdServerStandIn(Integer.getInteger("lcd.port"));
        ActivityController<ExampleGame> game = Robolectric.buildActivity(ExampleGame.class).setup();

        page("getCapabilities", null);
        page("saveSessionResponse", "{\"accessToken\":\"token-1\",\"user\":{\"userId\":\"player-1\"},"
                + "\"publishedAppVersion\":\"1.0.0\",\"message\":\"Welcome back\"}");
        page("closeWebView", "{}");
        System.out.println("[game] access token " + LCDSDK.getAccessToken() + ", current user "
                + LCDSDK.getCurrentUser().getUserId() + ", published version " + LCDSDK.getPublishedAppVersion());

        // Runs at most 500 rounds of 20 ms, about ten seconds; each round idles the main looper so
        // callbacks posted to it can run.
        for (int i = 0; i < 500 && !game.get().eventReported; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("[server] received " + server.received);
        game.pause();
        server.stop();
    }

    /** The page's call to the bridge, and the SDK's answer to the page. */
    private static void page(String method, String json) throws Exception {
        // Reads SdkSessionManager's private webView field by reflection; renaming that field makes
        // this fail at run time with NoSuchFieldException.
        Field field = SdkSessionManager.class.getDeclaredField("webView");
        field.setAccessible(true);
        WebView view = (WebView) field.get(SdkSessionManager.getInstance());
        String url = "lcd://" + method + "/1" + (json == null ? "" : "?data=" + Uri.encode(json));
        System.out.println("[page] " + url);
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
        // Runs whatever the call posted to the main looper, so the last loaded URL printed below
        // is the SDK's answer to this call.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("[page] answer " + shadowOf(view).getLastLoadedUrl());
    }
}
