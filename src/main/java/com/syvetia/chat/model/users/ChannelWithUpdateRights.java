/*
 * Subclass of Channel giving write access to its name, its one-on-one flag and its read-time
 * markers, plus a reset of all message lists and history flags. Both constructors and
 * clearChannelMessages go through clear(), so a new or cleared channel has empty lists, zero times
 * and no history fetch in progress.
 */
package com.syvetia.chat.model.users;

import android.util.Log;

import com.syvetia.chat.model.Channel;
import com.syvetia.chat.model.ChatMessage;

import java.util.ArrayList;

public class ChannelWithUpdateRights extends Channel {

    private final static String Tag = "go4Chat:ChannelUpdate";

    public ChannelWithUpdateRights() {
        clear();
    }

    public ChannelWithUpdateRights(Channel.Type channelType) {
        clear();
        this.channelType = channelType;
    }

    private void clear() {
        readMessageList = new ArrayList<ChatMessage>();
        unreadMessageList = new ArrayList<ChatMessage>();
        pendingMessages = new ArrayList<>();
        readMessagesTillTime = new Long(0);
        readMessagesTillTime_AsLastUpdatedOnServer = new Long(0);
        receivedMessagesStartTime = new Long(0);
        receivedMessagesEndTime = new Long(0);

        areWeInMiddleOfGettingLatestHistoryMessages = false;
        finishedStartupHistoryMessages = false;

    }

    public void clearChannelMessages() {
        Log.i(Tag, "Clearing Channel " + channelName);
        clear();
    }


    public void setChannelName(String value, boolean wasOnEntry) {
        channelName = value;
        hasOneOnOneChannelWithUs = wasOnEntry;
    }

    @Override
    public void setReadMessagesTillTime(Long value) {
        // A null value is stored as 0, the same value clear() uses.
        if (value == null)
            value = 0L;
        readMessagesTillTime = value;
    }

    public void markReadMessagesTillTimeUpdatedOnServer(Long value) {
        readMessagesTillTime_AsLastUpdatedOnServer = value;
    }


}
