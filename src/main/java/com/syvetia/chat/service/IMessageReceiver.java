/*
 * Receives live PubNub messages and history results. Each history callback carries the channel id,
 * which of the four history request kinds produced it, the inclusive start and end times of the
 * fetched range, and the index of the channel being viewed.
 */
package com.syvetia.chat.service;

import com.pubnub.api.models.consumer.history.PNHistoryResult;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;

public interface IMessageReceiver {
    enum HistoryRequestType{
        LatestMissedMessages,
        StartupHistoryMessages,
        CombinedStartupHistoryAndLatestMissedMessages,
        OlderMessages
    }

    void onMessage(PNMessageResult message);
    void onHistoricMessage(String channelID, HistoryRequestType requestType, PNHistoryResult history, Long startTimeInclusive,
                           Long endTimeInclusive, int currentlyViewedChannelIndex);
    /**
     * Takes the same parameters as onHistoricMessage, but passes a single message result instead
     * of a history page.
     */
    void onAllHistoricMessage(String channelID, HistoryRequestType requestType, PNMessageResult history, Long startTimeInclusive,
                              Long endTimeInclusive, int currentlyViewedChannelIndex);
}
