/*
 * Callback receiving a response message, or an error code with text.
 */
package com.ralderel.oreo.http;

public interface HTTPRequestListener {
    void onMessageReceived(String message);

    void onMessageError(int errorCode, String errorMessage);
}
