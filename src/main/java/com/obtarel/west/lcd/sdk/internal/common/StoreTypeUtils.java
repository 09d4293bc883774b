/*
 * Maps a store name to its StoreType by comparing it with each constant's name, ignoring case. A
 * null name matches nothing and gives null, because equalsIgnoreCase(null) is false.
 */
package com.obtarel.west.lcd.sdk.internal.common;

import com.obtarel.west.lcd.sdk.user.StoreAccount;

public final class StoreTypeUtils {

    /**
     * @return the store type of that name, in any case, or null for a store the SDK does not know
     */
    public static StoreAccount.StoreType parse(String name) {
        for (StoreAccount.StoreType type : StoreAccount.StoreType.values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
