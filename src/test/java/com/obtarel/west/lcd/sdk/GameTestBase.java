package com.obtarel.west.lcd.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.obtarel.west.lcd.sdk.internal.common.LCDErrorInfo;
import com.obtarel.west.lcd.sdk.internal.core.AuthManager;
import com.obtarel.west.lcd.sdk.internal.core.Capabilities;
import com.obtarel.west.lcd.sdk.internal.model.AccountManager;
import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewProxyActivity;
import com.obtarel.west.lcd.sdk.internal.web.SdkSessionManager;
import com.obtarel.west.lcd.sdk.user.User;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The game's part: an activity that has called LCDSDK.init, a handler that records what it gets,
 * and the page's part for the session web view.
 */
@RunWith(LcdTestRunner.class)
public abstract class GameTestBase {
    /**
     * Each handler call adds one line, so tests can compare the whole list and check both content
     * and order.
     */
    protected final List<String> events = new ArrayList<String>();
    protected final LCDSDK.EventHandler handler = new LCDSDK.EventHandler() {
        public void onRemoteMessage(String message, String queryString) {
            events.add("message " + message + " " + queryString);
        }

        public void onSessionUpdate(String message, User user) {
            events.add("update " + message + " " + user.getUserId());
        }

        public void onSessionError(LCDError error) {
            events.add("error " + error.getType() + " " + error.getCode() + " " + error.getMessage());
        }

        public void onSDKWebViewProcess(LCDSDK.SDKWebViewProcess process) {
            events.add(process.name());
        }
    };
    /** The results of the session opened by signIn. */
    protected final List<String> results = new ArrayList<String>();
    protected ActivityController<Activity> controller;
    protected Activity game;

    @Before
    public void createGame() {
        // Static state outlives a test, so the SDK instance, current user, published version,
        // store type and client id are cleared before init.
        LCDSDK.instance = null;
        AccountManager.setCurrentUser(null);
        Capabilities.setPublishedAppVersion(null);
        Capabilities.setStoreType(null);
        Capabilities.setClientId(null);
        controller = Robolectric.buildActivity(Activity.class).setup();
        game = controller.get();
        LCDSDK.init(game, handler);
    }

    /** Opens a START session, as a 401 does. */
    protected void signIn() {
        // Results are recorded as strings such as success {"ok":1} or failure LCD_ERROR 403,
        // matching the tests' expected lists.
        AuthManager.authenticate(game, AuthManager.AuthAction.START, new SdkSessionManager.ResponseCallback() {
            public void onSuccess(JSONObject json) {
                results.add("success " + json);
            }

            public void onFailure(LCDErrorInfo error) {
                results.add("failure " + error.getType() + " " + error.getCode());
            }
        });
    }

    protected static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's own class, so inherited fields cannot be read
        // this way.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    protected WebView sessionView() throws Exception {
        return (WebView) field(SdkSessionManager.getInstance(), "webView");
    }

    /** The page calls lcd://method/1?data=json; returns the SDK's answer to the page. */
    protected String page(String method, String json) throws Exception {
        WebView view = sessionView();
        // The 1 is the call id that the answer echoes. The data is URI-encoded so braces and
        // quotes survive, and it is left out entirely for null.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
                "lcd://" + method + "/1" + (json == null ? "" : "?data=" + Uri.encode(json)));
        idle();
        return answer();
    }

    /** The SDK's last answer to the page: javascript:lcd.onResponse("1",code,json) */
    protected String answer() throws Exception {
        return shadowOf(sessionView()).getLastLoadedUrl();
    }

    /** Runs the proxy activity the game was asked to start. */
    protected ActivityController<SDKWebViewProxyActivity> proxy() {
        // Takes the next started activity from the game, so each call uses up one start request.
        return Robolectric.buildActivity(SDKWebViewProxyActivity.class, shadowOf(game).getNextStartedActivity()).setup();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for work on other threads, delivering what they post to the UI thread. */
    protected static void await(Callable<Boolean> done) throws Exception {
        // Polls up to 500 times at 20 ms, about ten seconds, idling the main looper each round so
        // results posted to it are delivered; the final assert fails on a timeout.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.call());
    }
}
