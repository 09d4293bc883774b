/*
 * Runs the SDK's HTTPS calls against an LcdServerStandIn that is started fresh on port lcd.port
 * before each test and stopped after it. Replies are asynchronous, so callbacks append their
 * LCDError to completions, with null meaning success, and each check first polls with await. The
 * server records only the requests it answered with 200.
 */
package com.obtarel.west.lcd.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obtarel.west.lcd.sdk.internal.core.AuthManager;
import com.obtarel.west.lcd.sdk.internal.web.ApiClient;
import com.obtarel.west.lcd.server.LcdServerStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ServerTest extends GameTestBase {
    LcdServerStandIn server;
    final List<LCDError> completions = new ArrayList<LCDError>();

    @Before
    public void startServer() throws Exception {
        // Integer.getInteger gives null when lcd.port is unset, and unboxing that null for the int
        // constructor then throws NullPointerException.
        server = new LcdServerStandIn(Integer.getInteger("lcd.port"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void reportEventNeedsATokenAndSendsTheEvent() throws Exception {
        LCDSDK.reportEvent("level", "clear", 1234L, "p", "s", completions::add);
        await(() -> completions.size() == 1);
        // No token has been saved yet, so the server answers 401 and records nothing, which is why
        // received holds only one entry at the check below.
        assertEquals(LCDError.ErrorType.LCD_ERROR + " 401", completions.get(0).getType() + " " + completions.get(0).getCode());

        AuthManager.saveAccessToken(game, "t1");
        LCDSDK.reportEvent("level", "clear", 1234L, "p", "s", completions::add);
        await(() -> completions.size() == 2);
        assertNull(completions.get(1));
        assertEquals("[POST /analytics/level/clear?payload=p&playerState=s&eventTime=1234 {\"eventType\":\"GAME\"}]", server.received.toString());

        long before = System.currentTimeMillis();
        // With null time, payload and state and no callback, completion shows only in received,
        // and the event time must come from the clock.
        LCDSDK.reportEvent("shop", "open", null, null, null);
        await(() -> server.received.size() == 2);
        String sent = server.received.get(1);
        // The greedy regex keeps only the digits after eventTime=, so "POST
        // /analytics/shop/open?eventTime=5000 {...}" gives 5000.
        long eventTime = Long.parseLong(sent.replaceAll(".*eventTime=(\\d+).*", "$1"));
        assertTrue(sent, sent.startsWith("POST /analytics/shop/open?eventTime=") && eventTime >= before);
    }

    @Test
    public void noServerIsANetworkError() throws Exception {
        // Nothing is listening now, so the failure is NETWORK_ERROR with code 0 rather than an
        // HTTP status.
        server.stop();
        LCDSDK.reportEvent("level", "clear", 1L, null, null, completions::add);
        await(() -> completions.size() == 1);
        assertEquals(LCDError.ErrorType.NETWORK_ERROR + " 0", completions.get(0).getType() + " " + completions.get(0).getCode());
    }

    @Test
    public void keepAliveSignsInOn401AndRetriesOnce() throws Exception {
        LCDSDK.resume(game);
        new KeepAliveTask(game).run();
        await(() -> events.size() == 2);
        assertEquals("[STARTED, STARTED]", events.toString());
        assertTrue(page("getRequestParameter", null).endsWith(",200,{\"action\":\"START\"})"));
        // After a session with token t2 is saved and the view is closed, the request goes out
        // again. The first try had no token and was refused without being recorded, so received
        // holds exactly one entry.
        page("saveSessionResponse", "{\"accessToken\":\"t2\",\"user\":{\"userId\":\"u2\"}}");
        page("closeWebView", null);
        await(() -> server.received.size() == 1);
        assertTrue(server.received.get(0).startsWith("POST /keepAlive"));
        LCDSDK.pause(game);
    }

    @Test
    public void aSecond401FailsTheRequest() throws Exception {
        ApiClient.request(game, ApiClient.HttpMethod.POST, "/keepAlive", null, null, new ReportCallbackAdapter(completions::add));
        await(() -> events.contains("STARTED"));
        // Closing the view without saving a session ends the request with the 401, and the server
        // records nothing.
        page("closeWebView", null);
        await(() -> completions.size() == 1);
        assertEquals(401, completions.get(0).getCode());
        assertTrue(server.received.isEmpty());
    }
}
