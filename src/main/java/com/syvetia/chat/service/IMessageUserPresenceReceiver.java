/*
 * Receives single PubNub presence events and the here-now result that lists online users.
 */
package com.syvetia.chat.service;

import com.pubnub.api.models.consumer.presence.PNHereNowResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;

public interface IMessageUserPresenceReceiver {
    void onPresenceMessage(PNPresenceEventResult presence);

    void onReceivingListOfAllOnlineUsers(PNHereNowResult serverResponse);
}
