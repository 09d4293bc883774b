/*
 * Static store of the facts the page asks for through getCapabilities. init fills the fixed part
 * from assets/lcd.json and the package manager. publishedAppVersion, clientId and storeType start
 * null and are set later from what the page sends. Until init succeeds, the getters return null or
 * false.
 */
package com.obtarel.west.lcd.sdk.internal.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.obtarel.west.lcd.sdk.user.StoreAccount;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the SDK knows of itself and of the game: the game's assets/lcd.json, its package, and the
 * store settings the page sends at run time.
 */
public final class Capabilities {
    private static final String SDK_VERSION = "1.0.0";

    private static String authority;
    private static boolean sandbox;
    private static boolean fullscreen;
    private static String bundleId;
    private static String currentAppVersion;
    private static String signatureHash;
    private static String publishedAppVersion;
    private static String clientId;
    private static StoreAccount.StoreType storeType;

    /**
     * Reads lcd.json ("authority" of the LCD server, "sandbox", "fullscreen") and the app's package
     * name, version name and the SHA-1 hash of its signing certificate.
     */
    public static void init(Context context)
            throws JSONException, PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        // getString throws JSONException when "authority" is missing, so that key is required;
        // optBoolean makes both flags default to false.
        JSONObject config = new JSONObject(readAsset(context, "lcd.json"));
        authority = config.getString("authority");
        sandbox = config.optBoolean("sandbox");
        fullscreen = config.optBoolean("fullscreen");

        bundleId = context.getPackageName();
        // GET_SIGNATURES asks for info.signatures; NameNotFoundException propagates to the caller.
        PackageInfo info = context.getPackageManager().getPackageInfo(bundleId, PackageManager.GET_SIGNATURES);
        currentAppVersion = info.versionName;
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        // Only the first signature is hashed; with none, signatureHash keeps its previous value,
        // which is null before any hash was stored.
        if (info.signatures != null && info.signatures.length > 0) {
            // SHA-1 gives 20 bytes, so the Base64 text is 28 characters; NO_WRAP keeps it on one
            // line.
            signatureHash = Base64.encodeToString(sha1.digest(info.signatures[0].toByteArray()), Base64.NO_WRAP);
        }
    }

    private static String readAsset(Context context, String name) {
        try {
            InputStream in = context.getAssets().open(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the asset in 4096-byte chunks until read returns -1 at the end of the stream.
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            // A missing or unreadable asset becomes an unchecked IllegalStateException rather than
            // one of init's declared exceptions.
            throw new IllegalStateException(name + " is not found in the assets.", e);
        }
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    public static String getAuthority() {
        return authority;
    }

    public static boolean isSandbox() {
        return sandbox;
    }

    public static boolean shouldUseFullscreen() {
        return fullscreen;
    }

    public static String getBundleId() {
        return bundleId;
    }

    public static String getCurrentAppVersion() {
        return currentAppVersion;
    }

    public static String getSignatureHash() {
        return signatureHash;
    }

    public static String getPublishedAppVersion() {
        return publishedAppVersion;
    }

    public static void setPublishedAppVersion(String version) {
        publishedAppVersion = version;
    }

    public static String getClientId() {
        return clientId;
    }

    public static void setClientId(String googleClientId) {
        clientId = googleClientId;
    }

    public static StoreAccount.StoreType getStoreType() {
        return storeType;
    }

    public static void setStoreType(StoreAccount.StoreType type) {
        storeType = type;
    }
}
