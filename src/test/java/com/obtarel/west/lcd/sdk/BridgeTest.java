/*
 * Exercises the bridge calls that need no store or account: showing and closing the session view,
 * error results, logging, request parameters, store settings and capabilities, the browser,
 * external messages, and the 500 answers for bad arguments.
 */
package com.obtarel.west.lcd.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class BridgeTest extends GameTestBase {

    @Before
    public void openSession() {
        signIn();
    }

    @Test
    public void showAndCloseEndTheSessionWithThePagesResult() throws Exception {
        page("showWebView", null);
        assertNotNull(sessionView().getParent());
        page("closeWebView", "{\"ok\":1}");
        assertNull(sessionView().getParent());
        // The events list records the order in which session states reached the game; the results
        // list records what the session callback got.
        assertEquals("[STARTED, APPEARED, FINISHED]", events.toString());
        assertEquals("[success {\"ok\":1}]", results.toString());
    }

    @Test
    public void errorResultsFailTheSession() throws Exception {
        // An error result without a type fails the session as LCD_ERROR, and the handler also
        // hears the message.
        page("closeWebView", "{\"error\":{\"code\":403,\"message\":\"banned\"}}");
        assertEquals("[failure LCD_ERROR 403]", results.toString());
        assertTrue(events.contains("error LCD_ERROR 403 banned"));

        signIn();
        WebView view = sessionView();
        // A load error in the new session's view, here -2, fails the session as a network error,
        // with the description as its message.
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "host lookup", "https://localhost/session");
        assertEquals("failure NETWORK_ERROR -2", results.get(1));
        assertTrue(events.contains("error NETWORK_ERROR -2 host lookup"));
    }

    @Test
    public void callsTheSdkAnswersItself() throws Exception {
        WebView view = sessionView();
        // A logger call gives the page no answer; its message is written to the log with a JS log
        // prefix.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "lcd://logger/info?message=hello");
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("JS log : hello")));

        assertTrue(page("getRequestParameter", null).endsWith(",200,{\"action\":\"START\"})"));
        // Lowercase amazon is accepted and reads back as AMAZON in the capabilities, next to the
        // client id set in the same call.
        assertTrue(page("setStoreType", "{\"storeType\":\"amazon\",\"googleClientId\":\"cid\",\"googleSenderId\":\"1\"}").endsWith(",200,null)"));
        String capabilities = page("getCapabilities", null);
        assertTrue(capabilities, capabilities.contains("\"sdkVersion\":\"1.0.0\",\"sandbox\":true"));
        assertTrue(capabilities, capabilities.contains("\"clientId\":\"cid\",\"storeType\":\"AMAZON\""));

        page("launchBrowser", "{\"url\":\"https://example.com/news\"}");
        Intent browser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://example.com/news", browser.getAction() + " " + browser.getData());

        page("sendExternalMessage", "{\"message\":\"m\",\"queryString\":\"q=1\"}");
        assertTrue(events.contains("message m q=1"));
        // Argument failures answer 500 with the exception's simple class name and message, for a
        // missing key, malformed JSON or no data at all.
        assertTrue(answer(), page("setStoreType", "{}").endsWith(",500,{\"error\":\"JSONException: No value for storeType\"})"));
        assertTrue(answer(), page("setStoreType", "{bad").contains(",500,{\"error\":\"JSONException: "));
        assertTrue(answer(), page("setStoreType", null).contains(",500,{\"error\":\"NullPointerException"));
    }
}
