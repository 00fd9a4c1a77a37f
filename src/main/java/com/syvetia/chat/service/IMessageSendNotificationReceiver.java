/*
 * Reports a sent message together with a sent count, or a failure with the viewed channel index,
 * an error text and the PubNub status.
 */
package com.syvetia.chat.service;

import com.pubnub.api.models.consumer.PNStatus;

public interface IMessageSendNotificationReceiver {
    void onSendMessageOk(int msg_sent_count);
    void onSendMessageError(int indexOfViewedChannel, String errorMsg, PNStatus response);
}
