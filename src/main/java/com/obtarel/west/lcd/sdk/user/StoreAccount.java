/*
 * Names the two store types the SDK can be set to.
 */
package com.obtarel.west.lcd.sdk.user;

/**
 * The stores a game sells through.
 */
public class StoreAccount {
    public static enum StoreType {
        GOOGLE, AMAZON;
    }
}
