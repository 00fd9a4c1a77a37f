/*
 * Builds chat message objects from PubNub live and history results, and builds the outgoing
 * key/value payloads whose keys those loaders read back. Each loadFrom overload first fills the
 * channel, time token and derived date. It then parses the JSON body for content and sender_uuid,
 * logging an error and returning this early when a key is absent, so a partly loaded message keeps
 * empty-string text or publisher. The history overloads also store the bounds, size and number of
 * the request batch the message came from.
 */
package com.syvetia.chat.model;

import android.util.Log;

import com.syvetia.chat.model.users.AppUser;
import com.syvetia.chat.utils.DateUtils;
import com.syvetia.chat.utils.StringUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pubnub.api.models.consumer.history.PNHistoryItemResult;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ChatMessage {
    private static final String Tag = "go4Chat:ChatMessage";
    /**
     * JSON keys shared by the payload builders and the loadFrom parsers; renaming one stops
     * entries already stored in history from being parsed.
     */
    private static final String MESSAGE_KEY_PUBLISHER = "sender_uuid";
    private static final String MESSAGE_KEY_CONTENT = "content";
    /**
     * Envelope key under which createMessageContentKeyPairs nests the notification data map; no
     * loadFrom overload reads it.
     */
    private static final String MESSAGE_KEY_ANDROID_GCM_ENVOLOPE = "pn_gcm";
    private static final String MESSAGE_KEY_ANDROID_GCM_DATA = "data";
    private static final String MESSAGE_OWNER = "message_owner";
    private static final String MESSAGE_CHANNEL_TYPE = "message_channel_type";

    /**
     * Keys inside the pn_gcm data map built by createMessageContentKeyPairs.
     */
    public static final String MESSAGE_KEY_ANDROID_GCM_MSG_PREVIEW = "message_preview";
    public static final String MESSAGE_KEY_ANDROID_GCM_SENDER_LOGIN = "sender_login";
    public static final String MESSAGE_KEY_ANDROID_GCM_SENDER_COMPNAME = "sender_compname";
    /**
     * History bookkeeping stays false and 0 for live messages; only the two history overloads set
     * these and the two batch bounds below.
     */
    private boolean isHistoricMessage = false;
    private int historyBatchIndex = 0;
    private int historyBatchSize = 0;


    public enum MessageType {
        RECEIVED, SENT
    }

    /**
     * No loadFrom overload sets this, so it is null until setMessageType is called.
     */
    private MessageType messageType;
    private Date messageDate;
    /**
     * Starting at 0 and empty strings lets getters return non-null values even when loading
     * stopped early.
     */
    private Long timeToken = new  Long(0);
    private Long historyRequestBatchStart = new  Long(0);
    private Long historyRequestBatchEnd = new  Long(0);
    private String messageText = "";
    private String messageChannel = "";
    private String publisher = "";
    private String username = "";
    private String msgChannelType = "";


    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    AppUser appUser;

    /**
     * Loads a live message; channel, time token and date are set before any JSON check, so even a
     * rejected message carries them.
     */
    public ChatMessage loadFrom(PNMessageResult messageResult) {
        //Получает сообщения канала
        this.messageChannel = messageResult.getChannel();
        this.timeToken =  messageResult.getTimetoken();
        // The converted token is passed to Date, so it is used as epoch milliseconds.
        long localtime = DateUtils.convertPubnubTokenToLocalTime(timeToken);
        this.messageDate = new Date(localtime);
        JsonObject j = messageResult.getMessage().getAsJsonObject();
        if (j == null){
            Log.e(Tag, "Error loading message - not json object :" + messageResult.getMessage().toString());
            return this;
        }

        JsonElement content = j.get(MESSAGE_KEY_CONTENT);
        if (content == null){
            Log.e(Tag, "Error loading message - content not found :" + messageResult.getMessage().toString());
            return this;
        }

        // The result's own publisher wins when non-empty; the body's sender_uuid is used only as a
        // fallback, and with neither, loading stops with username, channel type and text left
        // empty.
        if (messageResult.getPublisher().isEmpty()) {
            JsonElement publisher = j.get(MESSAGE_KEY_PUBLISHER);
            if (publisher == null) {
                Log.e(Tag, "Error loading message - publisher not found :" + messageResult.getMessage().toString());
                return this;
            } else {
                this.publisher = publisher.getAsString();
            }
        }
        else
        {
            this.publisher = messageResult.getPublisher();
        }
        // Optional keys written only by createGrpMessageContentKeyPairs; when absent the empty
        // defaults remain.
        JsonElement username = j.get(MESSAGE_OWNER);
        if (username != null) {
            this.username =  username.getAsString();
        }
        JsonElement channelType = j.get(MESSAGE_CHANNEL_TYPE);
        if (channelType != null) {
            this.msgChannelType =  channelType.getAsString();
        }
        // Text is assigned last, so every early return above leaves it empty.
        this.messageText = content.getAsString();
        return this;
    }

    /**
     * Loads a stored history entry; the channel name comes from the caller, and the request
     * bounds, batch size and batch number are kept on the message.
     */
    public ChatMessage loadFrom(String historicalChannelName, PNHistoryItemResult itemResult, Long historicalRequestStart, Long historicalRequestEnd, int historicalBatchSize, int batchNo) {
        this.messageChannel = historicalChannelName;
        this.timeToken = itemResult.getTimetoken();
        long localtime = DateUtils.convertPubnubTokenToLocalTime(timeToken);
        this.messageDate = new Date(localtime);
        this.isHistoricMessage = true;
        this.historyRequestBatchStart = historicalRequestStart;
        this.historyRequestBatchEnd = historicalRequestEnd;
        this.historyBatchSize = historicalBatchSize;
        this.historyBatchIndex = batchNo;
        JsonObject j = itemResult.getEntry().getAsJsonObject();
        if (j == null){
            Log.e(Tag, "Error loading message - not json object :" + itemResult.getEntry().toString());
            return this;
        }

        JsonElement content = j.get(MESSAGE_KEY_CONTENT);
        if (content == null){
            Log.e(Tag, "Error loading message - content not found :" + itemResult.getEntry().toString());
            return this;
        }

        {
            // Here sender_uuid in the body is the only publisher source, and text is set only
            // together with it, so an entry without a sender keeps empty text.
            JsonElement publisher = j.get(MESSAGE_KEY_PUBLISHER);
            if (publisher == null) {
                Log.e(Tag, "Error loading message - publisher not found :" + itemResult.getEntry().toString());
                return this;
            } else {
                this.messageText = content.getAsString();
                this.publisher = publisher.getAsString();
            }
        }
        JsonElement username = j.get(MESSAGE_OWNER);
        if (username != null) {
            this.username =  username.getAsString();
        }
        JsonElement channelType = j.get(MESSAGE_CHANNEL_TYPE);
        if (channelType != null) {
            this.msgChannelType =  channelType.getAsString();
        }
        return this;

    }

    /**
     * Same steps as the history-item overload but for a message result; message_owner and
     * message_channel_type are not read, so username and msgChannelType stay empty.
     */
    public ChatMessage loadFrom(String historicalChannelName, PNMessageResult itemResult, Long historicalRequestStart, Long historicalRequestEnd, int historicalBatchSize, int batchNo) {
        this.messageChannel = historicalChannelName;
        this.timeToken = itemResult.getTimetoken();
        long localtime = DateUtils.convertPubnubTokenToLocalTime(timeToken);
        this.messageDate = new Date(localtime);
        this.isHistoricMessage = true;
        this.historyRequestBatchStart = historicalRequestStart;
        this.historyRequestBatchEnd = historicalRequestEnd;
        this.historyBatchSize = historicalBatchSize;
        this.historyBatchIndex = batchNo;
        JsonObject j = itemResult.getMessage().getAsJsonObject();
        if (j == null){
            Log.e(Tag, "Error loading message - not json object :" + itemResult.getMessage().toString());
            return this;
        }

        JsonElement content = j.get(MESSAGE_KEY_CONTENT);
        if (content == null){
            Log.e(Tag, "Error loading message - content not found :" + itemResult.getMessage().toString());
            return this;
        }

        {
            JsonElement publisher = j.get(MESSAGE_KEY_PUBLISHER);
            if (publisher == null) {
                Log.e(Tag, "Error loading message - publisher not found :" + itemResult.getMessage().toString());
               return this;
            } else {
                this.messageText = content.getAsString();
                this.publisher = publisher.getAsString();
            }
        }
        return this;

    }

    /**
     * Builds a one-to-one payload: content and sender_uuid for loadFrom, plus a pn_gcm envelope
     * whose data map holds the sender's company name, login and a preview shortened by
     * StringUtils.ellipsize.
     */
    public static Map<String, Object> createMessageContentKeyPairs(String message, AppUser appUser) {
        Map<String, Object> content = new HashMap<>();
        content.put(MESSAGE_KEY_CONTENT, message);
        content.put(MESSAGE_KEY_PUBLISHER, appUser.getUuid());
        Map<String, Object> pn_gcm = new HashMap<>();
        Map<String, String> data = new HashMap<>();
        data.put(MESSAGE_KEY_ANDROID_GCM_SENDER_COMPNAME, appUser.getCompanyName());
        data.put(MESSAGE_KEY_ANDROID_GCM_SENDER_LOGIN, appUser.getLogin());
        data.put(MESSAGE_KEY_ANDROID_GCM_MSG_PREVIEW, StringUtils.ellipsize(message, 32, 8));
        pn_gcm.put(MESSAGE_KEY_ANDROID_GCM_DATA, data);
        content.put(MESSAGE_KEY_ANDROID_GCM_ENVOLOPE, pn_gcm);
        return content;
    }
    /**
     * Builds a group payload with no pn_gcm envelope; message_owner gets the company name and
     * message_channel_type the fixed GroupMessage, which loadFrom copies into username and
     * msgChannelType.
     */
    public static Map<String, Object> createGrpMessageContentKeyPairs(String message, AppUser appUser) {
        Map<String, Object> content = new HashMap<>();

        content.put(MESSAGE_KEY_CONTENT, message);
        content.put(MESSAGE_KEY_PUBLISHER, appUser.getUuid());
        content.put(MESSAGE_OWNER, appUser.getCompanyName());
        content.put(MESSAGE_CHANNEL_TYPE, "GroupMessage");
        Log.e(Tag, "Group message content pair" + content);
        return content;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    /**
     * Returns this so it can be chained after loadFrom, which also returns this.
     */
    public ChatMessage setMessageType(MessageType messageType) {
        this.messageType = messageType;
        return this;
    }

    public String getMessageText() {
        return messageText;
    }

    public Date getMessageDate() {
        return messageDate;
    }

    public Long getTimeToken() {

        return timeToken;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getChannel() {
        return messageChannel;
    }

    public boolean isHistoricMessage() {
        return isHistoricMessage;
    }

    public Long getHistoryRequestBatchStart() {
        return historyRequestBatchStart;
    }

    public Long getHistoryRequestBatchEnd() {
        return historyRequestBatchEnd;
    }

    public int getHistoryBatchSize() {
        return historyBatchSize;
    }

    public int getHistoryBatchIndex() {
        return historyBatchIndex;
    }

    /**
     * GroupMessage when a group payload was loaded by the live or history-item loader, otherwise
     * empty unless set directly.
     */
    public String getMsgChannelType() {
        return msgChannelType;
    }

    public void setMsgChannelType(String msgChannelType) {
        this.msgChannelType = msgChannelType;
    }

}
