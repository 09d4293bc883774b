package com.obtarel.west.lcd.sdk;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.obtarel.west.lcd.sdk.internal.billing.AmazonPurchases;
import com.obtarel.west.lcd.sdk.internal.core.AuthManager;
import com.obtarel.west.lcd.sdk.internal.core.Capabilities;
import com.obtarel.west.lcd.sdk.internal.log.AppLogger;
import com.obtarel.west.lcd.sdk.internal.model.AccountManager;
import com.obtarel.west.lcd.sdk.internal.common.LCDErrorInfo;
import com.obtarel.west.lcd.sdk.internal.notification.NotificationHandler;
import com.obtarel.west.lcd.sdk.internal.web.ApiClient;
import com.obtarel.west.lcd.sdk.internal.web.SdkSessionManager;
import com.obtarel.west.lcd.sdk.user.User;

import java.lang.reflect.InvocationTargetException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds at most one SDK instance in the static field; most static methods return null or skip
 * their work while it is unset.
 */
public class LCDSDK {
    static String TAG = LCDSDK.class.getSimpleName();

    private Timer keepAliveTimer;
    static LCDSDK instance;

    private boolean notificationChecked = false;

    public interface ReportEventCallback {
        public void onComplete(LCDError error);
    }

    public static enum SDKWebViewProcess {
        STARTED, APPEARED, FINISHED;
    }

    public interface EventHandler {
        /**
         * @param message notification message
         * @param queryString query string added notification
         */
        public void onRemoteMessage(String message, String queryString);

        /**
         * This method is called when session updated.
         * </br>
         * After session updated, you can get current user by calling {@link LCDSDK#getCurrentUser()} method.
         *
         * @param message
         * @param user
         */
        public void onSessionUpdate(String message, User user);

        /**
         * @param error
         */
        public void onSessionError(LCDError error);

        /**
         * @param process
         */
        public void onSDKWebViewProcess(SDKWebViewProcess process);
    }

    LCDSDK(Activity activity, EventHandler eventhandler) {
        try {
            // InvalidParameterException extends IllegalArgumentException, so this is caught below
            // and rethrown as IllegalStateException with the reflection message.
            if (eventhandler == null || activity == null || activity.isFinishing()) {
                throw new InvalidParameterException();
            }

            AppLogger.info(TAG, "LCDSDK.onCreate() is called");
            Capabilities.init(activity.getApplicationContext());
            AppLogger.info(TAG, "Finished Capabilities.init()");
            AuthManager.init(activity.getApplicationContext());
            AppLogger.info(TAG, "Finished AuthManager.init()");


            // Checked failures from any of these init steps become IllegalStateException, so
            // construction either finishes every step or throws.
            SdkSessionManager.init(eventhandler);
            AppLogger.info(TAG, "Finished SdkSessionManager.init()");

            AmazonPurchases.init(activity);
            AppLogger.info(TAG, "Finished AmazonPurchases.init()");
        } catch (JSONException e) {
            e.printStackTrace();
            throw new IllegalStateException("lcd.json is invalid JSON file.");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            throw new IllegalStateException("Application is not managed in package manager.");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new IllegalStateException("SHA-1 algorithm is not supported.");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            throw new IllegalStateException("Failed to reflect the methods in old android version.");
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new IllegalStateException("Failed to reflect the methods in old android version.");
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            throw new IllegalStateException("Failed to reflect the methods in old android version.");
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            throw new IllegalStateException("Failed to reflect the methods in old android version.");
        }
    }

    /**
     * Initialization of application. You should call it from your activity#onCreate.
     *
     * @param activity
     * @param eventhandler
     */
    public static void init(Activity activity, EventHandler eventhandler) {
        // Does nothing once instance is set. The work is posted to the UI thread, so it may run
        // after this method returns.
        if (instance == null) {
            activity.runOnUiThread(new InitTask(activity, eventhandler));
        }
    }

    /**
     * Resumes the SDK and starts the keep-alive timer.
     */
    public static void resume(Activity activity) {
        AppLogger.info(TAG, "Calling resume()");
        // The web view manager is resumed and given the activity before the activity check, so
        // this happens even when the check below throws.
        if (SdkSessionManager.getInstance() != null) {
            SdkSessionManager.getInstance().resume();
            SdkSessionManager.getInstance().setActivity(activity);
        }


        if (activity == null || activity.isFinishing()) {
            throw new InvalidParameterException();
        }

        if (instance != null) {
            AuthManager.notifyLifecycle(activity, AuthManager.AuthAction.RESUME, null);

            // A timer is created only when none exists, so calling resume twice without pause
            // starts only one.
            if (instance.keepAliveTimer == null) {
                KeepAliveTask keepAliveTask = new KeepAliveTask(activity);
                // A daemon timer does not keep the process alive on its own.
                instance.keepAliveTimer = new Timer(true);
                // runs every three minutes
                instance.keepAliveTimer.schedule(keepAliveTask, 180000L, 180000L);
            }
        }

        // Checked once per SDK instance, so later resumes with the same launch intent do not
        // handle the notification again.
        if (instance != null && !instance.notificationChecked) {
            // Handle a notification the activity was launched with, once.
            Bundle bundle = activity.getIntent().getExtras();
            if (bundle != null && bundle.containsKey("LCDEvent") && bundle.getString("LCDEvent").equals("Notification")) {
                NotificationHandler.handle(bundle);
            }
            // Set even when no notification extra was present, so an intent that arrives later is
            // never checked here.
            instance.notificationChecked = true;
        }
    }

    /**
     * Stops the keep-alive timer and pauses the SDK.
     */
    public static void pause(Activity activity) {
        AppLogger.info(TAG, "Calling pause()");
        if (instance == null) {
            return;
        }
        // The timer is nulled after cancel because a cancelled java.util.Timer cannot be scheduled
        // again; the next resume creates a new one.
        if (instance.keepAliveTimer != null) {
            instance.keepAliveTimer.cancel();
            instance.keepAliveTimer = null;
        }

        AuthManager.notifyLifecycle(activity, AuthManager.AuthAction.PAUSE, null);
    }

    /**
     * @return The access token.
     */
    public static String getAccessToken() {
        if (instance != null) {
            return AuthManager.getAccessToken();
        } else {
            return null;
        }
    }

    /**
     * Get the login user information.
     *
     * @return The current user.
     */
    public static User getCurrentUser() {
        if (instance != null) {
            return AccountManager.getCurrentUser();
        } else {
            return null;
        }
    }

    /**
     * You can retrieve the current installed SDK version by calling this method.
     *
     * @return current SDK version.
     */
    public static String getSDKVersion() {
        return Capabilities.getSDKVersion();
    }

    /**
     * @return Whether you are using the sandbox environment or not.
     */
    public static boolean isSandbox() {
        return Capabilities.isSandbox();
    }

    /**
     * Report custom metrics.
     *
     * @param eventType the event type
     * @param eventName the event name
     * @param eventTime the time the event occurred in the app. (Set to null for the current time.)
     * @param payload The payload.
     * @param playerState The state of the player
     */
    public static void reportEvent(String eventType, String eventName, Long eventTime, String payload, String playerState) {
        // Same as the full overload with no callback.
        LCDSDK.reportEvent(eventType, eventName, eventTime, payload, playerState, null);
    }

    /**
     * Report custom metrics.
     *
     * @param eventType the event type
     * @param eventName the event name
     * @param eventTime the time the event occurred in the app. (Set to null for the current time.)
     * @param payload The payload.
     * @param playerState The state of the player
     * @param callback callback
     */
    public static void reportEvent(String eventType, String eventName, Long eventTime, String payload, String playerState, final ReportEventCallback callback) {

        JSONObject body = new JSONObject();
        JSONObject params = new JSONObject();
        try {
            // The body's eventType is always "GAME"; the eventType argument only goes into the
            // URL.
            body.put("eventType", "GAME");

            if (payload != null) params.put("payload", payload);
            if (playerState != null) params.put("playerState", playerState);
            // A null eventTime becomes the current time in milliseconds since the epoch.
            if (eventTime == null) eventTime = Calendar.getInstance().getTimeInMillis();
            params.put("eventTime", eventTime);
        } catch (JSONException e) {
            // On a JSON error the request is never sent; the error reaches the caller only when a
            // callback was given, as LCD_ERROR with code 500.
            if (callback != null) {
                AppLogger.error(TAG, "Analytics data error", e);
                callback.onComplete(new LCDErrorInfo(LCDError.ErrorType.LCD_ERROR, 500, e.getMessage()));
            }
            return;
        }

        // The values are not encoded, e.g. eventType "level" and eventName "clear" give
        // "/analytics/level/clear".
        String url = "/analytics/"+eventType+"/"+eventName;
        ApiClient.request(null, ApiClient.HttpMethod.POST, url, body, params, new ReportCallbackAdapter(callback));
    }

    /**
     * @return The current application version.
     */
    public static String getCurrentAppVersion() {
        return Capabilities.getCurrentAppVersion();
    }

    /**
     * @return The application version that is published.
     */
    public static String getPublishedAppVersion() {
        return Capabilities.getPublishedAppVersion();
    }
}
