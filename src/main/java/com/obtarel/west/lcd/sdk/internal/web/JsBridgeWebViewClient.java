/*
 * Lets the page in a WebView call native SDK features by navigating to URLs with the scheme "lcd".
 * shouldOverrideUrlLoading reads the host as the method name, the first path segment as a call id
 * and the "data" query parameter as a JSON argument. It then dispatches to JsApiHandler or to the
 * account and billing helpers. Replies go back through a JsResponseCallback bound to that id and
 * to the WebView. Page load failures are turned into an error object stored as the session result
 * in SdkSessionManager.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obtarel.west.lcd.sdk.LCDSDK;
import com.obtarel.west.lcd.sdk.internal.account.FacebookTokenFetcher;
import com.obtarel.west.lcd.sdk.internal.account.GoogleAccountPicker;
import com.obtarel.west.lcd.sdk.internal.account.GoogleTokenRequester;
import com.obtarel.west.lcd.sdk.internal.billing.AmazonPurchases;
import com.obtarel.west.lcd.sdk.internal.billing.GoogleBilling;
import com.obtarel.west.lcd.sdk.internal.common.StoreTypeUtils;
import com.obtarel.west.lcd.sdk.internal.core.Capabilities;
import com.obtarel.west.lcd.sdk.internal.log.AppLogger;
import com.obtarel.west.lcd.sdk.internal.web.callback.ResponseCallback;
import com.obtarel.west.lcd.sdk.user.StoreAccount;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsBridgeWebViewClient extends WebViewClient {
    static final String logTag = JsBridgeWebViewClient.class.getSimpleName();
    Activity activity;
    /**
     * Handed back to the page unchanged when it calls getRequestParameter.
     */
    private JSONObject requestParameters;

    public JsBridgeWebViewClient(Activity activity, JSONObject requestParameters) {
        this.activity = activity;
        this.requestParameters = requestParameters;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        AppLogger.debug(logTag, "url: " + url);
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        AppLogger.debug(logTag, "scheme: " + scheme);

        // Any other scheme, such as https, falls back to the default WebViewClient decision, so
        // ordinary pages still load.
        if (!"lcd".equals(scheme)) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        // Runs for every lcd: call, including showWebView and logger, before any dispatch.
        SdkSessionManager.getInstance().ensureSession();
        String method = uri.getHost();
        AppLogger.debug(logTag, "method: " + method);

        if ("showWebView".equals(method)) {
            // If the view has already APPEARED, showWebView does nothing more, but the URL is
            // still consumed.
            if (SdkSessionManager.getInstance().getProcessState() == LCDSDK.SDKWebViewProcess.APPEARED) {
                return true;
            }
            SdkSessionManager.getInstance().showWebView();
            return true;
        }

        if ("logger".equals(method)) {
            try {
                String path = uri.getPath();
                String messageEnc = uri.getQueryParameter("message");
                // getQueryParameter has already decoded the value once, and URLDecoder decodes it
                // again, turning '+' into a space. A literal % or + therefore survives only if the
                // page encoded the message twice.
                String message = URLDecoder.decode(messageEnc, "UTF-8");
                // Paths other than /warn, /info and /debug are dropped silently, but the URL is
                // still consumed.
                if ("/warn".equals(path)) {
                    AppLogger.warn(logTag, "JS log : " + message);
                } else if ("/info".equals(path)) {
                    AppLogger.info(logTag, "JS log : " + message);
                } else if ("/debug".equals(path)) {
                    AppLogger.debug(logTag, "JS log : " + message);
                }
                return true;
            } catch (UnsupportedEncodingException e) {
                return true;
            }
        }

        String[] pathSegments = uri.getPath().split("/");
        String id = null;
        if (pathSegments.length >= 2) {
            id = pathSegments[1];
        }

        AppLogger.debug(logTag, "method: " + method);
        AppLogger.debug(logTag, "id: " + id);

        // Created before data is parsed, so that decode and parse errors can be answered under the
        // same id.
        final ResponseCallback callback = new JsResponseCallback(this, id, view);

        String data = uri.getQueryParameter("data");
        AppLogger.debug(logTag, "data: " + data);
        JSONObject jsonData = null;
        // Missing or empty data leaves jsonData null. Methods that read it then fail with
        // NullPointerException and reply through onError below.
        if (data != null && !data.isEmpty()) {
            try {
                // Decoded a second time here, exactly like the logger message.
                jsonData = new JSONObject(URLDecoder.decode(data, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                callback.onError(e);
                return true;
            } catch (JSONException e) {
                callback.onError(e);
                return true;
            }
        }
        AppLogger.debug(logTag, "jsonData: " + jsonData);
        try {
            // The page's data becomes the session result after the view is closed. This method
            // sends no reply through callback.
            if ("closeWebView".equals(method)) {
                SdkSessionManager.getInstance().closeWebView();
                SdkSessionManager.getInstance().setResult(jsonData);
            } else if ("getCapabilities".equals(method)) {
                JsApiHandler.getCapabilities(callback);
            } else if ("setStoreType".equals(method)) {
                // googleClientId is optional. googleSenderId is read strictly, but a missing one
                // is swallowed and passed on as null. storeType is required, and if it is absent
                // the outer catch reports the JSONException.
                String googleClientId = null;
                String googleSenderId = null;
                try {
                    googleClientId = jsonData.optString("googleClientId", null);
                    googleSenderId = jsonData.getString("googleSenderId");
                } catch (JSONException e) {
                    // ignoring
                }
                String storeTypeStr = jsonData.getString("storeType");
                StoreAccount.StoreType storeType = StoreTypeUtils.parse(storeTypeStr);
                JsApiHandler.setStoreType(activity, storeType, googleClientId, googleSenderId, callback);
            } else if ("getRequestParameter".equals(method)) {
                callback.onResponse(200, requestParameters);
            } else if ("getCredentials".equals(method)) {
                JsApiHandler.getCredentials(callback);
            } else if ("getGoogleAccount".equals(method)) {
                // Stays null when LOAD_ACCOUNT is absent or not a boolean, so GoogleAccountPicker
                // receives null rather than false.
                Boolean loadAccount = null;
                try {
                    if (jsonData != null && jsonData.has("LOAD_ACCOUNT")) {
                        loadAccount = jsonData.getBoolean("LOAD_ACCOUNT");
                    }
                } catch (JSONException e) {
                    // ignore
                }

                GoogleAccountPicker accountPicker = new GoogleAccountPicker(activity, callback, loadAccount);
                accountPicker.launchAccountPicker();
            } else if ("getGoogleAuth".equals(method)) {

                // invalidToken is optional and stays null when missing. googleAccount is required,
                // and a missing one ends in onError.
                String invalidToken = null;
                try {
                    invalidToken = jsonData.getString("invalidToken");
                } catch (JSONException e) {
                    // ignore
                }

                GoogleTokenRequester tokenRequester = new GoogleTokenRequester(
                        activity, jsonData.getString("googleAccount"), invalidToken, callback);
                tokenRequester.start();
            } else if ("getAmazonAuth".equals(method)) {
                // The callback is parked in SdkSessionManager because the work runs in a separate
                // activity. SDKWebViewProxyActivity reads it back in onCreate for request code
                // 353.
                SdkSessionManager.getInstance().setPendingCallback(callback);
                Intent intent = new Intent(activity, SDKWebViewProxyActivity.class);
                intent.putExtra("requestCode", 353);
                activity.startActivity(intent);
            } else if ("saveSessionResponse".equals(method)) {
                JsApiHandler.saveSessionResponse(activity, jsonData, callback);
            } else if ("launchBrowser".equals(method)) {
                String browserUrl = jsonData.getString("url");
                JsApiHandler.launchBrowser(activity, browserUrl, callback);
            } else if ("getFacebookToken".equals(method)) {
                FacebookTokenFetcher tokenFetcher = new FacebookTokenFetcher(
                        activity, jsonData.getString("facebookAppId"), callback);
                tokenFetcher.fetch();
            } else if ("sendExternalMessage".equals(method)) {
                JsApiHandler.sendExternalMessage(activity, jsonData, callback);
            } else if ("getPendingReceipt".equals(method)) {
                // skus is required. Each entry is read as a string, so numbers are converted, and
                // an entry that can't be read aborts the whole call through onError.
                List<String> skuList = new ArrayList<String>();
                JSONArray skuJsonArray = jsonData.getJSONArray("skus");
                for (int i = 0; i < skuJsonArray.length(); i++) {
                    String sku = skuJsonArray.getString(i);
                    skuList.add(sku);
                }

                // The store type held by Capabilities picks the billing backend. Any other type
                // gets an UnsupportedOperationException reply.
                if (Capabilities.getStoreType() == StoreAccount.StoreType.GOOGLE) {
                    GoogleBilling.connect(activity,
                            new PendingReceiptCallback(this, callback, skuList, callback));
                } else if (Capabilities.getStoreType() == StoreAccount.StoreType.AMAZON) {
                    AmazonPurchases.fetchPendingReceipts(skuList, new AmazonPendingReceiptCallback(this, callback));
                } else {
                    String msg = "'getPendingReceipt' for StoreType " + Capabilities.getStoreType() + " is unsupported";
                    AppLogger.info(logTag, msg);
                    callback.onError(new UnsupportedOperationException(msg));
                }
            } else if ("consume".equals(method)) {
                if (Capabilities.getStoreType() == StoreAccount.StoreType.GOOGLE) {
                    List<String> skuList = new ArrayList<String>();
                    JSONArray skuJsonArray = jsonData.getJSONArray("skus");
                    for (int i = 0; i < skuJsonArray.length(); i++) {
                        String sku = skuJsonArray.getString(i);
                        skuList.add(sku);
                    }
                    GoogleBilling.connect(activity, new ConsumeCallback(this, callback, skuList, callback));
                } else if (Capabilities.getStoreType() == StoreAccount.StoreType.AMAZON) {
                    // For Amazon the receipt is itself a JSON string inside data, for example
                    // {"receipt":"{\"receiptIds\":[\"a\",\"b\"]}"}. Each id in it is consumed in
                    // turn.
                    String receipt = jsonData.getString("receipt");
                    JSONObject amazonReceipt = new JSONObject(receipt);
                    JSONArray receiptIds = amazonReceipt.getJSONArray("receiptIds");
                    for (int i = 0; i < receiptIds.length(); i++) {
                        AmazonPurchases.consume(receiptIds.getString(i));
                    }
                    // The 200 reply is sent as soon as the consume calls have been issued; their
                    // outcome is not awaited here.
                    callback.onResponse(200, null);
                } else {
                    String msg = "'consume' for StoreType " + Capabilities.getStoreType() + " is unsupported";
                    AppLogger.info(logTag, msg);
                    callback.onError(new UnsupportedOperationException(msg));
                }
            } else if ("purchase".equals(method)) {
                if (Capabilities.getStoreType() == StoreAccount.StoreType.GOOGLE) {
                    // A Google purchase runs in SDKWebViewProxyActivity with request code 809 and
                    // the sku as an extra, and the parked callback carries the reply from there.
                    SdkSessionManager.getInstance().setPendingCallback(callback);
                    Intent intent = new Intent(activity, SDKWebViewProxyActivity.class);
                    intent.putExtra("requestCode", 809);
                    intent.putExtra("sku", jsonData.getString("sku"));
                    activity.startActivity(intent);
                } else if (Capabilities.getStoreType() == StoreAccount.StoreType.AMAZON) {
                    AmazonPurchases.purchase(jsonData.getString("sku"), new PurchaseResultCallback(this, callback));
                } else {
                    String msg = "'purchase' for StoreType " + Capabilities.getStoreType() + " is unsupported";
                    AppLogger.info(logTag, msg);
                    callback.onError(new UnsupportedOperationException(msg));
                }
            }

        } catch (JSONException e) {
            callback.onError(e);
        } catch (NullPointerException e) {
            // a call that reads data was sent without it
            callback.onError(e);
        }
        // Returning true for every lcd: URL keeps the WebView from loading it. This includes
        // method names that match no branch above, which get no reply at all.
        AppLogger.debug(logTag, "shouldOverrideUrlLoading: true");
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
            String description, String failingUrl) {
        // A failed load is stored as the session result in the form
        // {"error":{"type":"network","code":...,"message":...}}.
        super.onReceivedError(view, errorCode, description, failingUrl);
        AppLogger.warn(logTag, "error code: " + errorCode);
        AppLogger.warn(logTag, "error description: " + description);
        AppLogger.warn(logTag, "error url: " + failingUrl);
        JSONObject resultData = new JSONObject();
        JSONObject errorData = new JSONObject();
        try {
            errorData.put("type", "network");
            errorData.put("code", errorCode);
            errorData.put("message", description);
            resultData.put("error", errorData);

        } catch (JSONException e) {
            e.printStackTrace();
            // Rethrown unchecked because onReceivedError can't declare checked exceptions.
            throw new IllegalStateException(e);
        }

        SdkSessionManager.getInstance().setResult(resultData);
    }

}
