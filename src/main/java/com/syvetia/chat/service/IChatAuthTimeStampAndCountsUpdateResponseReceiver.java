/*
 * Callbacks delivering an updated message sent count, and a channel name with its updated
 * last-read time.
 */
package com.syvetia.chat.service;

public interface IChatAuthTimeStampAndCountsUpdateResponseReceiver extends IChatAuthResponseReceiver {
    void onMsgSentCountUpdated(int msgSentCount);

    void onTimeStampUpdated(String updatedChannelName, Long updatedChannelLastTimeRead);
}
