/*
 * Sends a result back into the page as a javascript: URL loaded in the web view. The id is quoted
 * as a JS string and the JSON is inlined as a literal. For example, id "1", code 200 and {} give
 * javascript:lcd.onResponse("1",200,{}), and a null body puts null in its place. onError wraps the
 * exception's class and message as {"error"} and answers 500.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import android.webkit.WebView;

import com.obtarel.west.lcd.sdk.internal.web.callback.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the page's call by its id, running lcd.onResponse(id, code, json) in the page.
 */
final class JsResponseCallback implements ResponseCallback {
    final JsBridgeWebViewClient client;
    final String id;
    final WebView view;

    JsResponseCallback(JsBridgeWebViewClient client, String id, WebView view) {
        this.client = client;
        this.id = id;
        this.view = view;
    }

    @Override
    public final void onResponse(int code, JSONObject json) {
        final String script = "javascript:lcd.onResponse(" + JSONObject.quote(id) + "," + code + "," + json + ")";
        // Answers may come from any thread; the web view takes them on the UI thread.
        client.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.loadUrl(script);
            }
        });
    }

    @Override
    public final void onError(Exception error) {
        JSONObject json = new JSONObject();
        try {
            json.put("error", error.getClass().getSimpleName() + ": " + error.getMessage());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        onResponse(500, json);
    }
}
