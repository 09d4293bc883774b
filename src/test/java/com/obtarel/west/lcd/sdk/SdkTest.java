/*
 * Checks the SDK's entry points as the game sees them. These are init reading lcd.json once, a
 * malformed lcd.json stopping init, and a saved session response feeding the getters and the
 * handler. It also covers resume and pause opening sessions and keeping a single keep-alive timer.
 */
package com.obtarel.west.lcd.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SdkTest extends GameTestBase {

    /** A game whose assets hold another lcd.json. */
    public static class OtherGame extends Activity {
        static AssetManager assets = new AssetManager();

        @Override
        public Context getApplicationContext() {
            return new ContextWrapper(super.getApplicationContext()) {
                @Override
                public AssetManager getAssets() {
                    return assets;
                }
            };
        }
    }

    @Test
    public void initSetsOneInstanceFromLcdJson() throws Exception {
        LCDSDK first = LCDSDK.instance;
        // A second init keeps the first instance rather than building another.
        LCDSDK.init(game, handler);
        assertSame(first, LCDSDK.instance);
        assertEquals("1.0.0", LCDSDK.getSDKVersion());
        assertTrue(LCDSDK.isSandbox());
        assertEquals("1.0.0", LCDSDK.getCurrentAppVersion());
        assertNull(LCDSDK.getAccessToken());
        assertNull(LCDSDK.getCurrentUser());
    }

    @Test
    public void malformedLcdJsonStopsInit() throws Exception {
        File apk = File.createTempFile("game", ".apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            out.putNextEntry(new ZipEntry("assets/lcd.json"));
            // The JSON stops right after a key, so parsing fails and init throws without setting
            // an instance.
            out.write("{\"authority\": ".getBytes("UTF-8"));
        }
        OtherGame.assets.addAssetPath(apk.getPath());
        LCDSDK.instance = null;
        Activity other = Robolectric.buildActivity(OtherGame.class).setup().get();
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> LCDSDK.init(other, handler));
        assertEquals("lcd.json is invalid JSON file.", e.getMessage());
        assertNull(LCDSDK.instance);
    }

    @Test
    public void sessionResponseIsSavedForTheGame() throws Exception {
        signIn();
        // One response sets the token, the user and the published version, and the message reaches
        // onSessionUpdate with the user's id.
        String answer = page("saveSessionResponse", "{\"accessToken\":\"t1\",\"user\":{\"userId\":\"u1\"},\"publishedAppVersion\":\"1.1.0\",\"message\":\"hi\"}");
        assertTrue(answer, answer.startsWith("javascript:lcd.onResponse(\"1\",200,"));
        assertEquals("t1", LCDSDK.getAccessToken());
        assertEquals("u1", LCDSDK.getCurrentUser().getUserId());
        assertEquals("1.1.0", LCDSDK.getPublishedAppVersion());
        assertTrue(page("getCredentials", null).endsWith(",200,{\"accessToken\":\"t1\"})"));
        page("closeWebView", "{\"done\":true}");
        assertEquals("[success {\"done\":true}]", results.toString());
        // The update comes between STARTED and FINISHED; APPEARED is missing because the view was
        // never shown.
        assertEquals("[STARTED, update hi u1, FINISHED]", events.toString());
    }

    @Test
    public void resumeAndPauseRunSessionsAndOneKeepAliveTimer() throws Exception {
        // An intent carrying a Notification event is passed to onRemoteMessage on resume, and the
        // RESUME request parameter shows that a session was opened.
        game.setIntent(new Intent().putExtra("LCDEvent", "Notification").putExtra("message", "gift").putExtra("queryString", "id=7"));
        LCDSDK.resume(game);
        assertEquals("[STARTED, message gift id=7]", events.toString());
        assertTrue(page("getRequestParameter", null).endsWith(",200,{\"action\":\"RESUME\"})"));
        Timer timer = (Timer) field(LCDSDK.instance, "keepAliveTimer");
        assertNotNull(timer);
        // A second resume keeps the same timer and does not deliver the notification again.
        LCDSDK.resume(game);
        assertSame(timer, field(LCDSDK.instance, "keepAliveTimer"));
        assertEquals(1, Collections.frequency(events, "message gift id=7"));

        LCDSDK.pause(game);
        assertNull(field(LCDSDK.instance, "keepAliveTimer"));
        // pause cancels the timer, and java.util.Timer throws IllegalStateException when a
        // cancelled timer is given a task.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            public void run() {
            }
        }, 1));
        assertTrue(page("getRequestParameter", null).endsWith(",200,{\"action\":\"PAUSE\"})"));
    }

    @Test
    public void resumeAndPauseWithoutInstanceOrTimerDoNotCrash() throws Exception {
        // Pausing with no timer running still opens a PAUSE session; with no instance at all, both
        // calls return without throwing.
        LCDSDK.pause(game);
        assertTrue(page("getRequestParameter", null).endsWith(",200,{\"action\":\"PAUSE\"})"));
        LCDSDK.instance = null;
        LCDSDK.resume(game);
        LCDSDK.pause(game);
        assertNull(LCDSDK.instance);
    }
}
