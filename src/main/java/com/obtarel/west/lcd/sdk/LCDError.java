/*
 * The error contract the game sees: a type that tells SDK errors apart from network errors, plus a
 * code and a message.
 */
package com.obtarel.west.lcd.sdk;

/**
 * An error the SDK hands to the game.
 */
public interface LCDError {
    public static enum ErrorType {
        LCD_ERROR, NETWORK_ERROR;
    }

    public ErrorType getType();

    /**
     * @return the server's HTTP status, the page's error code, or 0 when the server was not reached
     */
    public int getCode();

    public String getMessage();
}
