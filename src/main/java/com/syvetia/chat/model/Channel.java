package com.syvetia.chat.model;

import android.util.Log;

import java.util.ArrayList;

public class Channel
{
    private static final String Tag="go4Chat:Channel";
    public enum Type{ONE_ON_ONE}

    /**
     * Messages with a time token at or below this value count as read; newer received messages go
     * to the unread list.
     */
    protected Long readMessagesTillTime;
    /**
     * Last read time the server confirmed; a difference from readMessagesTillTime means an update
     * still needs sending.
     */
    protected Long readMessagesTillTime_AsLastUpdatedOnServer;
    // for first initialized user, it should take the timestamp of the last received message on init...
    // BUT on subsequent launch, we will get this time stamp from the server
    // and mark it as read already when the message queue is initialized.
    protected Long receivedMessagesStartTime; // Oldest Message
    protected Long receivedMessagesEndTime; // Latest Message

    protected ArrayList<ChatMessage> pendingMessages; // this is where I will keep
    // those live messages that might come in while I am getting the latest history.
    // at the end of getting history, if there are any meessages in pending, post them up
    // so they will show. An update to chat draw will then be posted, and possible notifications posted at that time.

    protected ArrayList<ChatMessage> readMessageList;
    protected ArrayList<ChatMessage> unreadMessageList;

    protected boolean areWeInMiddleOfGettingLatestHistoryMessages;
    protected boolean finishedStartupHistoryMessages;

    protected boolean hasOneOnOneChannelWithUs;
    protected Type channelType;
    protected String channelName; // could change
    protected String groupChannelName;

    /**
     * Held separately from unreadMessageList and only changed through the setter, so the two can
     * differ.
     */
    long unreadMsgCount = 0;

    @Override
    public String toString() {
        return "Channel{" +
                "readMessagesTillTime=" + readMessagesTillTime +
                ", readMessagesTillTime_AsLastUpdatedOnServer=" + readMessagesTillTime_AsLastUpdatedOnServer +
                ", receivedMessagesStartTime=" + receivedMessagesStartTime +
                ", receivedMessagesEndTime=" + receivedMessagesEndTime +
                ", areWeInMiddleOfGettingLatestHistoryMessages=" + areWeInMiddleOfGettingLatestHistoryMessages +
                ", finishedStartupHistoryMessages=" + finishedStartupHistoryMessages +
                ", pendingMessages=" + pendingMessages +
                ", readMessageList=" + readMessageList +
                ", unreadMessageList=" + unreadMessageList +
                ", channelName='" + channelName + '\'' +
                ", hasOneOnOneChannelWithUs=" + hasOneOnOneChannelWithUs +
                ", channelType=" + channelType +
                '}';
    }

    public enum NewMessageAcceptResult{ADDED_TO_PENDING,NEW_UNREAD_MESSAGE,NEW_READ_MEAASAGE};

    public void setReadMessagesTillTime(Long readMessagesTillTime) {
        this.readMessagesTillTime = readMessagesTillTime;
    }

    public long getUnreadMsgCount() {
        return unreadMsgCount;
    }

    public void setUnreadMsgCount(long unreadMsgCount) {
        this.unreadMsgCount = unreadMsgCount;
    }


    public String getGroupChannelName() {
        return groupChannelName;
    }

    public void setGroupChannelName(String groupChannelName) {
        this.groupChannelName = groupChannelName;
    }

    public void markStartedGettingLatestHistoryMessages(){
        areWeInMiddleOfGettingLatestHistoryMessages=true;
        Log.d(Tag,"channel:"+getEstablishedChatChannelName()+" HISTORY request for latest messages STARTED");
    }

    public void markCompletedGettingLatestHistoryMessages(){
        areWeInMiddleOfGettingLatestHistoryMessages=false;
        Log.d(Tag,"channel:"+getEstablishedChatChannelName()+" HISTORY request for latest messages COMPLETED");
    }

    public void markFinishedStartupHistoryMessages(){
        finishedStartupHistoryMessages=true;
        Log.d(Tag,"channel:"+getEstablishedChatChannelName()+" HISTORY Startup Messages COMPLETED");
    }

    public boolean HaveWeFinishedStartupHistoryMessages(){
        return finishedStartupHistoryMessages;
    }

    public String getEstablishedChatChannelName(){
        // Without a one-on-one channel this returns an empty string, and that same empty name is
        // used in logs and server updates.
        if(hasOneOnOneChannelWithUs) return channelName;
        else return ""; // this needs to change, so we always have a channel name from & to
        // e.g. for all message traffic, admin messaging or group messages
    }

    public String getChannelName() { return channelName; }

    public Long getReceivedAllMessagesTillTime() {
        return receivedMessagesEndTime;
    }

    public Long getOldestMessageReceivedTime() {
        return receivedMessagesStartTime;
    }

    public final ArrayList<ChatMessage> getReadMessageList() {
        return readMessageList;
    }

    public final ArrayList<ChatMessage> getUnreadMessageList() {
        return unreadMessageList;
    }

    public final ArrayList<ChatMessage> getPendingMessages() {
        return pendingMessages;
    }

    public Long getReadMessagesTillTime() {
        return readMessagesTillTime;
    }

    public boolean hasReadMessagesTillTimeChangedSinceLastUpdate(){
        // Throws if readMessagesTillTime is null; a null server value compares as changed.
        return !readMessagesTillTime.equals(readMessagesTillTime_AsLastUpdatedOnServer);
    }

    public boolean hasOneOnOneChannelWithUs() {
        return hasOneOnOneChannelWithUs;
    }

    public NewMessageAcceptResult receiveNewMessage(ChatMessage m){

        // Live messages during a history fetch are parked and skip the read and unread lists and
        // the time range updates below.
        if(areWeInMiddleOfGettingLatestHistoryMessages&&(!m.isHistoricMessage())) {
            pendingMessages.add(m); // add these raw messages to a pending list
            // at the end of getting a block of history messages. those messages in this pending list
            // are the 'real' messages that arrived while history messages were being obtained.
            Log.i(Tag, "Added Live Message to pending, during History Request. channel:" + getEstablishedChatChannelName());
            return NewMessageAcceptResult.ADDED_TO_PENDING;
        }

        NewMessageAcceptResult receivedMessageType;
        // Only received messages can be unread; sent ones always go to the read list. For example,
        // with a till time of 100, a received token of 150 is unread and 90 is read.
        if((m.getMessageType()==ChatMessage.MessageType.RECEIVED)&&(m.getTimeToken()>readMessagesTillTime)){ // if time token is later than till time
            unreadMessageList.add(m);
            receivedMessageType=NewMessageAcceptResult.NEW_UNREAD_MESSAGE;
        }
        else{
            readMessageList.add(m); // messages we sent ourselves are treated as read
            receivedMessageType=NewMessageAcceptResult.NEW_READ_MEAASAGE;
        }
        // The end time only moves forward, so messages arriving out of order do not pull it back.
        if(m.getTimeToken()>receivedMessagesEndTime){ // is higher time ? < then update
            receivedMessagesEndTime =m.getTimeToken();
            Log.d(Tag,"channel:"+getEstablishedChatChannelName()+" adjusted end to:"+ receivedMessagesEndTime);
        }
        // Zero means no message has been recorded yet, so the first message sets the start time.
        // For example, tokens 200 and then 150 leave the start at 150.
        if( (receivedMessagesStartTime==0) || (m.getTimeToken()<receivedMessagesStartTime) ){  // is lower time ? < then update
            receivedMessagesStartTime=m.getTimeToken();
            Log.d(Tag,"channel:"+getEstablishedChatChannelName()+" adjusted start to:"+ receivedMessagesStartTime);
        }

        return receivedMessageType;
    }

    public void clearAllUnreadMessages(){
       for(ChatMessage m:unreadMessageList){
           // The read time moves up to the newest unread token, so later messages at or below it
           // are filed as read.
           if(m.getTimeToken()>readMessagesTillTime) readMessagesTillTime=m.getTimeToken();
           readMessageList.add(m); //add to read list
       }
        unreadMessageList.clear(); // now clear out unread list.
    }

}
