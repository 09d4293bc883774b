/*
 * Stand-in for Google Play services' token failure (not served from Maven Central).
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
