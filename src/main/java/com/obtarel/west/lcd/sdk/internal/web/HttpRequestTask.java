/*
 * Runs one HTTPS API call off the main thread and reports the outcome to a
 * SdkSessionManager.ResponseCallback on the main thread. executeRequest builds the URL from the
 * session authority, the given path and the query parameters, adds auth and app-identity headers,
 * and returns the status code and body. A status of 0 stands for a transport failure rather than a
 * server answer. onPostExecute then sorts the result into one of four outcomes: success with
 * parsed JSON, a network error, an authentication restart for 401, or an LCD error. As with any
 * AsyncTask, an instance can be executed only once.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.internal.common.LCDErrorInfo;
import com.obtarel.west.lcd.sdk.internal.core.AuthManager;
import com.obtarel.west.lcd.sdk.internal.core.Capabilities;
import com.obtarel.west.lcd.sdk.internal.log.AppLogger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

final class HttpRequestTask extends AsyncTask<Void, Void, ApiClient.HttpResponseData> {
    final String path;
    final ApiClient.HttpMethod method;
    final JSONObject queryParams;
    final JSONObject body;
    final Map<String, String> headers;
    final SdkSessionManager.ResponseCallback callback;
    /**
     * Read only for a 401. When it is false and an activity is present, the task starts
     * authentication instead of reporting the failure.
     */
    final boolean allowAuthRetry;
    /**
     * Used only to start authentication on a 401. When it is null, a 401 is reported through
     * callback as an LCD error.
     */
    final Activity activity;

    HttpRequestTask(String path, JSONObject queryParams, ApiClient.HttpMethod method, JSONObject body, Map<String, String> headers, SdkSessionManager.ResponseCallback callback, boolean allowAuthRetry, Activity activity) {
        this.path = path;
        this.queryParams = queryParams;
        this.method = method;
        this.body = body;
        this.headers = headers;
        this.callback = callback;
        this.allowAuthRetry = allowAuthRetry;
        this.activity = activity;
    }

    @Override
    protected final ApiClient.HttpResponseData doInBackground(Void[] params) {
        return executeRequest();
    }

    @Override
    protected final void onPostExecute(ApiClient.HttpResponseData responseData) {
        if (callback != null) {
            // A server never produces status 0 here. executeRequest returns it when the request
            // threw, and puts the exception message in the body.
            if (responseData.getStatusCode() == 0) {
                callback.onFailure(new LCDErrorInfo(
                        LCDError.ErrorType.NETWORK_ERROR,
                        responseData.getStatusCode(), responseData.getBody()));
            } else if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                // A missing or empty body on a 2xx yields an empty object, so a 204 reaches
                // onSuccess as {}.
                JSONObject json = new JSONObject();
                if (responseData.getBody() != null && !responseData.getBody().isEmpty()) {
                    try {
                        json = new JSONObject(responseData.getBody());
                    } catch (JSONException e) {
                        AppLogger.debug(ApiClient.TAG, e.getMessage(), e);
                        callback.onFailure(new LCDErrorInfo(
                                LCDError.ErrorType.LCD_ERROR,
                                HttpURLConnection.HTTP_INTERNAL_ERROR, e.getLocalizedMessage()));
                        return;
                    }
                }
                callback.onSuccess(json);
            } else if (responseData.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                if (!allowAuthRetry && activity != null) {
                    // AuthRetryCallback receives this task, so what follows authentication is
                    // handled there. Nothing is sent to callback from this branch.
                    AuthManager.authenticate(activity, AuthManager.AuthAction.START, new AuthRetryCallback(this));
                } else {
                    callback.onFailure(new LCDErrorInfo(
                            LCDError.ErrorType.LCD_ERROR,
                            responseData.getStatusCode(), responseData.getBody()));
                }
            } else {
                String message = responseData.getBody();
                // A 503 keeps its status code, but the server body is replaced by a fixed quota
                // message.
                if (responseData.getStatusCode() == HttpURLConnection.HTTP_UNAVAILABLE) {
                    message = "This application is temporarily over its serving quota. Please try again later.";
                }
                callback.onFailure(new LCDErrorInfo(
                        LCDError.ErrorType.LCD_ERROR,
                        responseData.getStatusCode(), message));

            }
        }
    }

    /**
     * Blocks on network I/O, so it is called only from doInBackground. Each call makes a fresh
     * client and shuts it down in finally, so the response body has to be read into a string
     * inside the try, before shutdown.
     */
    private ApiClient.HttpResponseData executeRequest() {
        String responseStr = null;
        int statusCode = 0;

        DefaultHttpClient client = new DefaultHttpClient();

        BasicHttpParams params = new BasicHttpParams();
        // The connect and read timeouts are both 10000 ms. A timeout surfaces as an IOException
        // and so as status 0.
        HttpConnectionParams.setSoTimeout(params, 10000);
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        client.setParams(params);

        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("https");
        // The authority is inserted as already encoded, so a value such as a host with a port is
        // used exactly as SdkSessionManager returns it.
        uriBuilder.encodedAuthority(SdkSessionManager.getAuthority());
        uriBuilder.path(path);
        if (queryParams != null) {
            Iterator<String> keys = queryParams.keys();
            String key;
            while (keys.hasNext()) {
                try {
                    key = keys.next();
                    // appendQueryParameter encodes each value. A key whose value can't be read as
                    // a string is skipped, and the remaining keys are still sent.
                    uriBuilder.appendQueryParameter(key, queryParams.getString(key));
                } catch (JSONException e) {
                    // ignore
                    e.printStackTrace();
                }
            }
        }

        HttpRequestBase request;
        // Only POST and PUT carry the JSON body. DELETE and GET drop it, and any other method,
        // including null, is sent as GET.
        if (method == ApiClient.HttpMethod.POST) {
            HttpPost post = new HttpPost(uriBuilder.build().toString());
            if (body != null) {
                post.setEntity(new ByteArrayEntity(
                        body.toString().getBytes()));
            }
            request = post;
        } else if (method == ApiClient.HttpMethod.PUT) {
            HttpPut put = new HttpPut(uriBuilder.build().toString());
            if (body != null) {
                put.setEntity(new ByteArrayEntity(
                        body.toString().getBytes()));
            }
            request = put;
        } else if (method == ApiClient.HttpMethod.DELETE) {
            request = new HttpDelete(uriBuilder.build().toString());
        } else {
            request = new HttpGet(uriBuilder.build().toString());
        }
        // The token is read when the request is built on the background thread, not when the task
        // is constructed.
        request.setHeader("Authorization", "Bearer "
                + AuthManager.getAccessToken());
        request.setHeader("X-LCD-BundleId", Capabilities.getBundleId());
        request.setHeader("X-LCD-SignatureHash", Capabilities.getSignatureHash());
        request.setHeader("Accept", "application/json");
        request.setHeader("Content-Type", "application/json");
        // Caller headers are set last, and setHeader replaces an existing header of the same name.
        // They can therefore override the defaults above, including Authorization and
        // Content-Type.
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.setHeader(header.getKey(), header.getValue());
            }
        }

        try {
            HttpResponse response = client.execute(request);
            statusCode = response.getStatusLine().getStatusCode();

            if (response.getEntity() != null) {
                responseStr = EntityUtils.toString(response.getEntity(), "UTF-8");
                AppLogger.debug(ApiClient.TAG, responseStr);
            }

            // Any status, including 4xx and 5xx, is returned as data for onPostExecute to
            // classify. Only a thrown exception turns into status 0.
            return new ApiClient.HttpResponseData(statusCode, responseStr);
        } catch (ClientProtocolException e) {
            AppLogger.debug(ApiClient.TAG, e.getMessage(), e);
            return new ApiClient.HttpResponseData(0, e.getLocalizedMessage());
        } catch (IOException e) {
            AppLogger.debug(ApiClient.TAG, e.getMessage(), e);
            return new ApiClient.HttpResponseData(0, e.getLocalizedMessage());
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
}
