/*
 * The SDK's immutable LCDError value. Type, code and message are fixed at construction, and the
 * same object goes to internal callbacks and, as an LCDError, to the game.
 */
package com.obtarel.west.lcd.sdk.internal.common;

import com.obtarel.west.lcd.sdk.LCDError;

public class LCDErrorInfo implements LCDError {
    private final ErrorType type;
    private final int code;
    private final String message;

    public LCDErrorInfo(ErrorType type, int code, String message) {
        this.type = type;
        this.code = code;
        this.message = message;
    }

    @Override
    public ErrorType getType() {
        return type;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
