/*
 * Signals that a consent request succeeded, or that it failed with a server code and message.
 */
package com.syvetia.chat.service;

public interface IChatUserConsentResponseReceiver extends IChatAuthResponseReceiver {
    void onUserConsentSuccess();
    void onUserConsentServerError(int code, String message);
}
