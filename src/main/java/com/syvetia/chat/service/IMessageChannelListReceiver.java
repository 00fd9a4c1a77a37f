package com.syvetia.chat.service;

import java.util.List;

/**
 * Receives the channel names found in a channel group.
 */
public interface IMessageChannelListReceiver {
    // Receiving All channel names of this group
    void onReceivingChannelListForGroup(String group, List<String> channelNames);
}
