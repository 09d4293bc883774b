/*
 * Holds the single process-wide session state: the hidden web view that runs the server page, the
 * game's callback for the current session, and the slots through which the proxy activity and the
 * bridge pass intents, callbacks and activity results. init must run before getInstance, which
 * returns null until then. A session runs startSession, optionally showWebView, then closeWebView
 * and setResult, and every state change is reported to the game's event handler.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.LCDSDK;
import com.obtarel.west.lcd.sdk.internal.common.LCDErrorInfo;
import com.obtarel.west.lcd.sdk.internal.core.Capabilities;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONObject;

/**
 * The web-view sessions in which the LCD server's page works, and the state the proxy activity
 * shares with them.
 */
public class SdkSessionManager {
    /**
     * Each init call replaces this with a new instance, dropping whatever session the previous one
     * held.
     */
    private static SdkSessionManager instance;

    /**
     * The answer of a server request or of a web-view session.
     */
    public interface ResponseCallback {
        public void onSuccess(JSONObject json);

        public void onFailure(LCDErrorInfo error);
    }

    public interface ActivityResultCallback {
        public void handleResult(int requestCode, int resultCode, Intent data);
    }

    private final LCDSDK.EventHandler eventHandler;
    private Activity activity;
    private WebView webView;
    private ResponseCallback sessionCallback;
    private LCDSDK.SDKWebViewProcess processState;

    private Activity proxyActivity;
    /**
     * These three slots are plain hand-offs: each setter overwrites the value, and they return to
     * null only when set to null.
     */
    private Intent pendingIntent;
    private com.obtarel.west.lcd.sdk.internal.web.callback.ResponseCallback pendingCallback;
    private ActivityResultCallback activityResultCallback;

    private SdkSessionManager(LCDSDK.EventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    public static void init(LCDSDK.EventHandler eventHandler)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        instance = new SdkSessionManager(eventHandler);
    }

    public static SdkSessionManager getInstance() {
        return instance;
    }

    /**
     * @return host and port of the LCD server, from lcd.json
     */
    public static String getAuthority() {
        return Capabilities.getAuthority();
    }

    public LCDSDK.EventHandler getEventHandler() {
        return eventHandler;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void resume() {
        if (webView != null) {
            webView.onResume();
        }
    }

    /**
     * Loads the server's session page into a new, hidden web view; the page shows it when it needs
     * the user and ends the session with closeWebView.
     */
    public void startSession(Activity activity, JSONObject requestParameters, ResponseCallback callback) {
        // Detaches any earlier view first; the earlier view and session callback are then
        // overwritten, so that callback receives no result.
        removeWebView();
        this.activity = activity;
        sessionCallback = callback;
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new JsBridgeWebViewClient(activity, requestParameters));
        // STARTED reaches the game before the page begins loading.
        setProcessState(LCDSDK.SDKWebViewProcess.STARTED);
        webView.loadUrl("https://" + getAuthority() + "/session");
    }

    /**
     * A page calls the bridge only from the web view of a session.
     */
    public void ensureSession() {
        if (webView == null) {
            throw new IllegalStateException("No SDK web view session was started.");
        }
    }

    public LCDSDK.SDKWebViewProcess getProcessState() {
        return processState;
    }

    public void showWebView() {
        // Adding only when detached lets showWebView be called again without adding the view
        // twice, while APPEARED is still reported each time.
        if (webView.getParent() == null) {
            activity.addContentView(webView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        setProcessState(LCDSDK.SDKWebViewProcess.APPEARED);
    }

    public void closeWebView() {
        removeWebView();
        setProcessState(LCDSDK.SDKWebViewProcess.FINISHED);
    }

    /**
     * Ends the session with the page's result: one with "error" ({"type", "code", "message"}) fails
     * it and reaches the game's onSessionError.
     */
    public void setResult(JSONObject result) {
        // Closing here lets a page result end the session whether or not closeWebView came first;
        // if it did, FINISHED is not reported a second time.
        if (processState != LCDSDK.SDKWebViewProcess.FINISHED) {
            closeWebView();
        }
        // The callback is taken and cleared before it is called, so a second setResult for the
        // same session finds none and only the event handler hears of an error.
        ResponseCallback callback = sessionCallback;
        sessionCallback = null;
        // An error that is not an object, such as {"error":"bad"}, becomes an empty error:
        // LCD_ERROR, code 0, with "bad" as the message. Only type "network" maps to NETWORK_ERROR,
        // so {"error":{"code":403,"message":"banned"}} gives LCD_ERROR 403 banned.
        if (result != null && result.has("error")) {
            JSONObject error = result.optJSONObject("error");
            if (error == null) {
                error = new JSONObject();
            }
            LCDErrorInfo errorInfo = new LCDErrorInfo(
                    "network".equals(error.optString("type")) ? LCDError.ErrorType.NETWORK_ERROR : LCDError.ErrorType.LCD_ERROR,
                    error.optInt("code"), error.optString("message", result.optString("error")));
            if (callback != null) {
                callback.onFailure(errorInfo);
            }
            // The handler hears every failure, even when no session callback remains.
            eventHandler.onSessionError(errorInfo);
        } else if (callback != null) {
            // A null result still succeeds, with an empty object.
            callback.onSuccess(result != null ? result : new JSONObject());
        }
    }

    private void setProcessState(LCDSDK.SDKWebViewProcess state) {
        processState = state;
        eventHandler.onSDKWebViewProcess(state);
    }

    private void removeWebView() {
        // Only detaches the view; the webView field keeps pointing at it, so ensureSession still
        // passes after a close.
        if (webView != null && webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
    }

    public void setProxyActivity(Activity proxyActivity) {
        this.proxyActivity = proxyActivity;
    }

    /**
     * The proxy activity was destroyed.
     */
    public void release() {
        // Only the proxy reference is dropped; the pending intent, pending callback and
        // activity-result slots are left as they are.
        proxyActivity = null;
    }

    /**
     * @return the intent the proxy activity starts for its result
     */
    public Intent getPendingIntent() {
        return pendingIntent;
    }

    public void setPendingIntent(Intent intent) {
        pendingIntent = intent;
    }

    /**
     * @return the page's callback for a call the proxy activity answers
     */
    public com.obtarel.west.lcd.sdk.internal.web.callback.ResponseCallback getPendingCallback() {
        return pendingCallback;
    }

    public void setPendingCallback(com.obtarel.west.lcd.sdk.internal.web.callback.ResponseCallback callback) {
        pendingCallback = callback;
    }

    public ActivityResultCallback getActivityResultCallback() {
        return activityResultCallback;
    }

    public void setActivityResultCallback(ActivityResultCallback callback) {
        activityResultCallback = callback;
    }
}
