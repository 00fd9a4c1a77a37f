package com.syvetia.chat.service;

import org.json.JSONObject;

/**
 * Delivers fetched user info as JSON key-values, together with the context value from the nested
 * enum that was given for the request.
 */
public interface IChatAuthUserInfoResponseReceiver extends IChatAuthResponseReceiver {
    enum UserInfoRequestContext {
        NewUserSentUsMessage,
        NewUserOnline,
        GettingAllOnlineUsers
    }

    void onUserInfoRequestCompletion(JSONObject keyValues, UserInfoRequestContext context);
}
