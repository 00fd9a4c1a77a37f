/*
 * Base callback contract for auth-server requests. RequestType names each kind of request and
 * ErrorCategory classifies a failure. The single error method reports the code, category, message
 * and failing request, plus a JSON object holding the server response or a textual error. Several
 * receiver interfaces in this package extend it.
 */
package com.syvetia.chat.service;

import org.json.JSONObject;

public interface IChatAuthResponseReceiver {
    enum RequestType {
        ATUHORIZE,
        REVALIDATE,
        USERINFO,
        ONE_ON_ONE_CHAT,
        CHATROOM_REMOVE,
        UPDATE_TIMESTAMPS,
        UPDATE_MSG_SENT_COUNT,
        ERROR_LOGGING,
        USER_CONSENT,
        GET_GROUP_LIST,
        GET_GROUP_MEMBERS,
        DELETE_GROUP_MEMBER,
        JOIN_GROUP_MEMBER
    }

    enum ErrorCategory {
        NoConnectionError,
        NetworkError,
        TimeoutError,
        AuthServerError,
        AuthFailureError,
        InternalApplicationError
    }

    void onChatAuthRequestError(int errorCode, ErrorCategory category, String errorMessage, RequestType requestType,
                                JSONObject serverResponseOrTextualError );
}
