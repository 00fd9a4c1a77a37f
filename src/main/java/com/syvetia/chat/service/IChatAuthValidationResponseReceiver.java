package com.syvetia.chat.service;

import org.json.JSONObject;

/**
 * Reports validation success with the request type and credential JSON, or a denial with a code
 * and message.
 */
public interface IChatAuthValidationResponseReceiver extends IChatAuthResponseReceiver {
    public void onValidationSuccess(RequestType requestType, JSONObject credentials);
    public void onValidationDenied(int code, String message);
}
