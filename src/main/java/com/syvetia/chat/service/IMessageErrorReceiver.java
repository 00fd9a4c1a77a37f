/*
 * Reports a PubNub messaging failure with the operation context it happened in, the channel
 * involved and the status object describing the error.
 */
package com.syvetia.chat.service;

import com.pubnub.api.models.consumer.PNStatus;

public interface IMessageErrorReceiver {
    enum ErrorContext {
        GET_ALL_ONLINE_USERS,
        SUBSCRIBE,
        ADD_CHANNEL,
        GET_HISTORY,
        GET_CHANNEL_LIST,
        ADD_PUSH_NOTIFICATIONS
    }
    void onMessagingError(ErrorContext context, String channel, PNStatus status);

}
