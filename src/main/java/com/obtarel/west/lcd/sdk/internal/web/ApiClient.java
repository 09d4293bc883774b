/*
 * Entry point for server requests. request wraps its arguments into an HttpRequestTask, with null
 * headers and the retry flag false, and runs it. HttpResponseData holds a status code and a body.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import android.app.Activity;

import org.json.JSONObject;

/**
 * Requests to the LCD server.
 */
public final class ApiClient {
    static final String TAG = ApiClient.class.getSimpleName();

    public static enum HttpMethod {
        GET, POST, PUT, DELETE;
    }

    static final class HttpResponseData {
        private final int statusCode;
        private final String body;

        HttpResponseData(int statusCode, String body) {
            this.statusCode = statusCode;
            this.body = body;
        }

        int getStatusCode() {
            return statusCode;
        }

        String getBody() {
            return body;
        }
    }

    /**
     * Sends the request in the background; the callback gets the answer on the UI thread. With an
     * activity, a 401 signs in again and the request is sent once more.
     */
    public static void request(Activity activity, HttpMethod method, String path, JSONObject body,
                               JSONObject queryParams, SdkSessionManager.ResponseCallback callback) {
        // false marks the first try; AuthRetryCallback builds the next try with true, so the two
        // can be told apart.
        new HttpRequestTask(path, queryParams, method, body, null, callback, false, activity).execute();
    }
}
