/*
 * Wraps one PubNub client for a single AppUser: init() builds the client from the user's keys,
 * start() attaches one shared SubscribeCallback, puts the user's channels into the personal
 * channel group and subscribes, and stop() removes push registrations, unsubscribes and resets the
 * state flags so init() and start() can run again. init() must run before start() and before any
 * request method, since they all use the client it creates. Incoming messages, presence events and
 * errors fan out to receivers registered by string id in concurrent maps. Most requests answer
 * through asynchronous callbacks, while a few steps block the caller on a ConditionVariable for up
 * to one second. channelsSubscribed records each added channel and whether it is one-on-one, which
 * decides the channels that keep GCM push registrations for the device token.
 */
package com.syvetia.chat.service;

import android.os.ConditionVariable;
import android.util.Log;

import com.syvetia.chat.model.Channel;
import com.syvetia.chat.model.users.AppUser;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.enums.PNPushType;
import com.pubnub.api.enums.PNStatusCategory;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.channel_group.PNChannelGroupsAddChannelResult;
import com.pubnub.api.models.consumer.channel_group.PNChannelGroupsAllChannelsResult;
import com.pubnub.api.models.consumer.history.PNFetchMessagesResult;
import com.pubnub.api.models.consumer.history.PNHistoryResult;
import com.pubnub.api.models.consumer.history.PNMessageCountResult;
import com.pubnub.api.models.consumer.presence.PNHereNowResult;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;
import com.pubnub.api.models.consumer.push.PNPushAddChannelResult;
import com.pubnub.api.models.consumer.push.PNPushListProvisionsResult;
import com.pubnub.api.models.consumer.push.PNPushRemoveChannelResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance serves one AppUser; the lifecycle is init(), then start(), then stop(), after which
 * init() and start() may be called again.
 */
public class MessagingService {

    private static String Tag = "go4Chat:PubNubMessaging";
    /**
     * Created by init() and null until then, so start() and every request method need init() to
     * have run first.
     */
    private PubNub pubnub;
    /**
     * Guards init() so a second call keeps the existing client; stop() clears it.
     */
    private boolean isInitialized = false;
    /**
     * Guards start() so the listener is not attached twice; stop() clears it.
     */
    private boolean isStarted = false;
    /**
     * True only while stop() runs; error callbacks that see it set log the error but skip the
     * error receivers.
     */
    private boolean isShuttingDown = false;

    private AppUser          appUser;
    /**
     * The single listener made in the constructor; the same instance is added in start() and
     * removed in stop(), which only works because it is never replaced.
     */
    private SubscribeCallback subscribeCallback;
    /**
     * While null, start() skips push registration and addChannelToSubscription() adds no push for
     * one-on-one channels, so the token must be set before those calls.
     */
    private String           deviceTokenId;
    /**
     * Read only by init(), so setOrigin() must come before init() to take effect.
     */
    private String           origin;

    /**
     * Keyed by a caller-chosen id; putting an existing id replaces the earlier receiver.
     * Concurrent maps let callbacks iterate while receivers are added or removed.
     */
    private ConcurrentHashMap<String, IMessageReceiver>               receivers;
    private ConcurrentHashMap<String, IMessageErrorReceiver>          errorReceivers;
    private ConcurrentHashMap<String, IMessageUserPresenceReceiver>   presenceReceivers;
    /**
     * Key is a channel name, value is true for a one-on-one channel. subscribeAll() uses every
     * key, getAllOneOnOneChannels() only the true ones, and stop() empties the map.
     */
    private ConcurrentHashMap<String, Boolean>                        channelsSubscribed;
    /**
     * Written only by setReadyToMessage() and reset to false by stop().
     */
    private Boolean                                                   isReadyToMessage;

    /**
     * Builds the subscribe callback right away so every add and remove of the listener uses this
     * one object; no network work happens until init().
     */
    public MessagingService(AppUser appUser) {
        this.appUser            = appUser;
        receivers               = new ConcurrentHashMap<String, IMessageReceiver>();
        errorReceivers          = new ConcurrentHashMap<String, IMessageErrorReceiver>();
        presenceReceivers       = new ConcurrentHashMap<String, IMessageUserPresenceReceiver>();
        channelsSubscribed      = new ConcurrentHashMap<String, Boolean>();
        isReadyToMessage        = false;
        createSubscribeCallBack();
    }

    /**
     * r must not be null, since its toString() goes into the log line.
     */
    public void addMessageReceiver(String id, IMessageReceiver r) {
        Log.i(Tag, "Adding Receiver: " + id + " " + r.toString());
        receivers.put(id, r);
    }

    /**
     * Removing an id that was never added leaves the map unchanged.
     */
    public void removeMessageReceiver(String id) {
        Log.i(Tag, "Removing Receiver: " + id);
        receivers.remove(id);
    }

    public void addErrorReceiver(String id, IMessageErrorReceiver r) {
        Log.i(Tag, "Adding Error Receiver: " + id + " " + r.toString());
        errorReceivers.put(id, r);
    }

    public void removeErrorReceiver(String id) {
        Log.i(Tag, "Removing Error Receiver: " + id);
        errorReceivers.remove(id);
    }

    public void addPresenceReceiver(String id, IMessageUserPresenceReceiver r) {
        Log.i(Tag, "Adding Precence Receiver: " + id + " " + r.toString());
        presenceReceivers.put(id, r);
    }

    public void removePresenceReceiver(String id) {
        Log.i(Tag, "Removing Presence Receiver: " + id);
        presenceReceivers.remove(id);
    }

    /**
     * Attaches the shared subscribe callback to the client, which requires init() first;
     * getAllOnlineUsers() detaches it and this call attaches it again.
     */
    public void addOnlineUserPresence() {
        pubnub.addListener(subscribeCallback);
    }

    /**
     * Runs only once until stop() resets isInitialized. The keys, auth key and uuid come from the
     * AppUser given to the constructor, and TLS is always enabled. An origin set through setOrigin
     * replaces the SDK's default one. A client left by an earlier stop() is released first.
     */
    public void init() throws Exception {
        if ( isInitialized == true ) {
            return;
        }
        PNConfiguration pnConfiguration = new PNConfiguration();
        pnConfiguration.setPublishKey(appUser.getPublishkey());
        pnConfiguration.setSubscribeKey(appUser.getSubscribekey());
        pnConfiguration.setAuthKey(appUser.getAuthkey());
        pnConfiguration.setUuid(appUser.getUuid());
        pnConfiguration.setSecure(true);
        if (origin != null && !origin.isEmpty()) {
            pnConfiguration.setOrigin(origin);
        }
        if (pubnub != null) {
            pubnub.forceDestroy();
        }
        pubnub = new PubNub(pnConfiguration);

        isInitialized = true;
        Log.i(Tag, "Service Initialized");
    }

    /**
     * Does nothing if no client was ever created. A final stop removes every push registration of
     * the device, since the except list is empty; a normal stop keeps the one-on-one channels
     * registered so their notifications still arrive after the service stops. Example: registered
     * [a, b], one-on-one [b] gives a final stop removing a and b, a normal stop removing only a.
     */
    public void stop(boolean isFinalStop) {
        if ( pubnub != null ) {
            Log.i(Tag, "Service Stopping...");
            // Set before the push removal and unsubscribe so that error callbacks arriving during
            // these steps do not reach the error receivers.
            isShuttingDown = true;
            ArrayList<String> removeNotifChannels;
            if (isFinalStop == true) {
                removeNotifChannels = new ArrayList<String>();
            } else {
                removeNotifChannels = getAllOneOnOneChannels();
            }
            // Blocks the calling thread for up to one second; the stop goes on whether or not the
            // push audit answered.
            removePushNotificationsFromAllChannelsTimedWait(removeNotifChannels, 1000);
            // The listener is detached before unsubscribing, so the callback is removed before the
            // unsubscribe is sent.
            pubnub.removeListener(subscribeCallback);
            pubnub.unsubscribeAll();
            // After this a later start() puts only the all-online channel and its presence channel
            // into the group; channels must be added again through addChannelToSubscription().
            channelsSubscribed.clear();
            // Clearing both guards lets init() build a new client and start() run again.
            isInitialized = false;
            isStarted = false;
            isShuttingDown = false;
            isReadyToMessage = false;
            Log.i(Tag, "Service Stopped");
        }
    }

    /**
     * Needs init() first and runs once until stop(). The listener is attached before subscribing
     * so statuses and messages from the new subscription reach it, and subscribeAll() may block up
     * to one second while the personal group is filled.
     */
    public void start() throws Exception {
        if ( isStarted == true ) {
            return;
        }
        pubnub.addListener(subscribeCallback);
        subscribeAll();
        // getMemberGroupList() must not return null here; an empty map skips the direct
        // subscription to member groups.
        if (!appUser.getMemberGroupList().isEmpty()) {
        	subscribeChannelGroup();
        }
        // Set before push registration, which may block for up to one second on the audit of
        // registered channels.
        isStarted = true;
        if ( deviceTokenId != null ) {
            addPushNotificationsForOneOnOneChannels();
        }
        Log.i(Tag, "Service Started");
    }

    public boolean isStarted() {
        return isStarted;
    }

    public void setDeviceTokenId(String token) {
        this.deviceTokenId = token;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    /**
     * Collects, in map iteration order, the channel names flagged true. Example: {a=true, b=false,
     * c=true} gives [a, c] in some order.
     */
    private ArrayList<String> getAllOneOnOneChannels() {
        ArrayList<String> channels = new ArrayList<String>();
        for (Map.Entry<String,Boolean> entry : channelsSubscribed.entrySet()) {
            if ( entry.getValue() == true ) {
                channels.add(entry.getKey());
            }
        }
        return channels;
    }

    /**
     * Returns false only when no token is set; otherwise it returns true even if requests fail,
     * because their outcome arrives later in callbacks. It first removes registrations for every
     * channel outside the one-on-one list, waiting up to one second, then registers the one-on-one
     * channels. Example: registered {x, y}, one-on-one [y, z] removes x, then adds y and z.
     */
    public boolean addPushNotificationsForOneOnOneChannels() {
        if ( deviceTokenId == null ) {
            Log.e(Tag, "PushNotif: Cannot add push notifications to channels as device InstanceId token is empty");
            return false;
        }
        ArrayList<String> channels = getAllOneOnOneChannels();
        removePushNotificationsFromAllChannelsTimedWait(channels,1000);

        // An empty one-on-one list sends no add request.
        if ((deviceTokenId != null) && ( channels.size() > 0)) {
            addPushNotificationsOnChannels(channels);
        }
        return true;
    }

    /**
     * Registers the device token for GCM pushes on the given channels; the result only arrives in
     * the callback, and a failure goes to the error receivers with ADD_PUSH_NOTIFICATIONS.
     */
    private void addPushNotificationsOnChannels(final ArrayList<String> channels) {
        Log.i(Tag, "PushNotif: InstanceId token submitted to add push notification for channels: [" + channels + "] token:" + deviceTokenId);
        pubnub.addPushNotificationsOnChannels()
                .pushType(PNPushType.GCM)
                .channels(channels)
                .deviceId(deviceTokenId)
                .async(new PNCallback<PNPushAddChannelResult>() {
                   @Override
                   public void onResponse(PNPushAddChannelResult result, PNStatus status) {

                       // handle new channel(s) to receive push notifications
                       if (!status.isError()) {
                           // no errors
                           Log.i(Tag, "PushNotif: Added push notification to channels: " + String.valueOf(channels));
                       }
                       else {
                           // handle error
                           String msg = "PushNotif: Error adding push notificatons: " + String.valueOf(channels) + " category:" + status.getCategory() + " pubnub_status:" + status.getErrorData().getInformation() +
                                   " channel_groups:" + status.getAffectedChannelGroups() + " channels:" + status.getAffectedChannels();
                           Log.e(Tag, msg);

                           // Failures during stop() are only logged.
                           if ( isShuttingDown == false ) {
                               for (IMessageErrorReceiver r : errorReceivers.values()) {
                                   r.onMessagingError(IMessageErrorReceiver.ErrorContext.ADD_PUSH_NOTIFICATIONS, msg, status);
                               }
                           }
                       }
                   }
                });

    }

    /**
     * Removes the token's GCM registration from the given channels and opens the signal when the
     * response arrives.
     */
    private void removePushNotificationsFromChannels(final ArrayList<String> channels, final ConditionVariable signal) {
        Log.i(Tag, "PushNotif: InstanceId token removing from push notification for channels: [" + channels + "] token:" + deviceTokenId);
        pubnub.removePushNotificationsFromChannels()
                .deviceId(deviceTokenId)
                .channels(channels)
                .pushType(PNPushType.GCM)
                .async(new PNCallback<PNPushRemoveChannelResult>() {
                    @Override
                    public void onResponse(PNPushRemoveChannelResult result, PNStatus status) {

                        if (!status.isError()) {
                            Log.i(Tag, "PushNotif: Removed push notification from channels: " + String.valueOf(channels));
                        }
                        else {
                            String msg = "PushNotif: Error removing push notificatons: " + String.valueOf(channels) + " category:" + status.getCategory() + " pubnub_status:" + status.getErrorData().getInformation() +
                                    " channel_groups:" + status.getAffectedChannelGroups() + " channels:" + status.getAffectedChannels();
                            Log.e(Tag, msg);
                        }
                        // Opened on success and on error alike, so a thread blocked on the signal
                        // is released either way.
                        signal.open();
                    }
                });
    }

    /**
     * Remove all GCM Notifications excluding ones sent in the exceptChannels list.
     * The signal is opened once the channel list was received, closed on error.
     */
    public void removePushNotificationsFromAllChannels(final ArrayList<String> exceptChannels, final ConditionVariable signal) {
        Log.i(Tag, "PushNotif: InstanceId getting list of all channels: token:" + deviceTokenId);
        pubnub.auditPushChannelProvisions()
                .deviceId(deviceTokenId)
                .pushType(PNPushType.GCM)
                .async(new PNCallback<PNPushListProvisionsResult>() {
                    @Override
                    public void onResponse(PNPushListProvisionsResult result, PNStatus status) {
                        if ( status.isError() == false ) {
                            // The audit returns every channel that currently has a GCM
                            // registration for this token.
                            List<String> resultChannels = result.getChannels();
                            Log.i(Tag, "PushNotif: Got channel list: [ " + resultChannels + "] for device:" + deviceTokenId );
                            ArrayList<String> removeChannels = new ArrayList<String>();
                            // Keeps channels not in the except list. Example: registered [a, b,
                            // c], except [b] gives removeChannels [a, c].
                            for (String channelResult: resultChannels) {
                                if (!exceptChannels.contains(channelResult)) {
                                    removeChannels.add(channelResult);
                                }
                            }
                            // With nothing to remove, no removal request is sent and only the open
                            // below wakes the waiter.
                            if ( removeChannels.size() > 0 ) {
                                removePushNotificationsFromChannels(removeChannels, signal);
                            }
                            signal.open();
                        } else {
                            String msg = "PushNotif: Error getting all channels for device: " + deviceTokenId + " category:" +
                                    status.getCategory() + " pubnub_status:" + status.getErrorData().getInformation() + " channel_groups:" + status.getAffectedChannelGroups() +
                                    " channels:" + status.getAffectedChannels();
                            Log.e(Tag, msg);
                            // A fresh ConditionVariable starts closed and close() keeps it so, so
                            // the timed waiter runs out its timeout and gets false.
                            signal.close();
                        }
                    }
                });
    }

    /**
     * Removes the push notification registrations of all channels except the given ones and waits up to
     * timeoutInMs for an answer. Returns false if nothing was heard back in time.
     */
    public boolean removePushNotificationsFromAllChannelsTimedWait( ArrayList<String> exceptChannels, long timeoutInMs ) {
        Log.i(Tag, "PushNotif: Removing All Push Notifications: " + deviceTokenId);
        // Starts closed, so block() waits until one of the callbacks opens it.
        ConditionVariable cv = new ConditionVariable();
        removePushNotificationsFromAllChannels(exceptChannels, cv);
        // block() returns true once a callback opens the signal and false on timeout; nothing here
        // cancels the request, so its callback can still run after a timeout.
        boolean status = cv.block(timeoutInMs);
        Log.i(Tag, "PushNotif: Completed Removing All Push Notifications: " + deviceTokenId);
        return status;
    }

    /**
     * Detaches the shared subscribe callback, then asks who is present on the all-online channel,
     * with uuids and without state. Messages and presence events are not dispatched until
     * addOnlineUserPresence() attaches the callback again. Success goes to every presence
     * receiver; failure goes to the error receivers with GET_ALL_ONLINE_USERS unless shutting
     * down.
     */
    public void getAllOnlineUsers() {
        pubnub.removeListener(subscribeCallback);
        pubnub.hereNow().channels(Arrays.asList(appUser.getAllOnlineChannelName()))
                .includeState(false)
                .includeUUIDs(true)
                .async(new PNCallback<PNHereNowResult>() {
                    @Override
                    public void onResponse(PNHereNowResult result, PNStatus status) {
                        if(status.isError()) {
                            String msg =    "pubnub ERROR on hereNow. op: " + status.getOperation() +
                                    " category:" + status.getCategory() + " pubnub_status:" + status.getErrorData().getInformation() +
                                    " groups:" + status.getAffectedChannelGroups() + " channel:" + status.getAffectedChannels();
                            Log.e(Tag, msg);
                            if ( isShuttingDown == false ) {
                                for (IMessageErrorReceiver r : errorReceivers.values()) {
                                    r.onMessagingError(IMessageErrorReceiver.ErrorContext.GET_ALL_ONLINE_USERS, msg, status);
                                }
                            }
                        }
                        else
                        {
                            for (IMessageUserPresenceReceiver r : presenceReceivers.values()) {
                                r.onReceivingListOfAllOnlineUsers(result);
                            }
                        }
                    }
                });
    }


    /**
     * Builds the one listener the client uses: error statuses go to the error receivers with the
     * SUBSCRIBE context, messages go to every message receiver, and presence events go to every
     * presence receiver.
     */
    private void createSubscribeCallBack() {
        subscribeCallback = new SubscribeCallback() {
            @Override
            public void status(PubNub pubnub, PNStatus status) {
                // Use this to monitor errors
                if ( status.isError() == true ) {
                    // Only error statuses reach the error receivers; OK statuses are only logged
                    // at debug level.
                    String msg =    "pubnub ERROR op: " + status.getOperation() +
                            " category:" + status.getCategory() + " pubnub_status:" + status.getErrorData().getInformation() +
                            " groups:" + status.getAffectedChannelGroups() + " channel:" + status.getAffectedChannels();
                    Log.e(Tag, msg);
                    if ( isShuttingDown == false ) {
                        for (IMessageErrorReceiver r : errorReceivers.values()) {
                            r.onMessagingError(IMessageErrorReceiver.ErrorContext.SUBSCRIBE, msg, status);
                        }
                    }
                }
                else
                {
                    Log.d(Tag, "Got pubnub OK status: " + status.getOperation() + " category:" + status.getCategory() );
                }

                // No case takes any action; the subscribe and unsubscribe cases fall through into
                // the heartbeat case and end at its break.
                switch (status.getOperation()) {
                    // let's combine unsubscribe and subscribe handling for ease of use
                    case PNSubscribeOperation:
                    case PNUnsubscribeOperation:
                        // the categories are not acted on here
                        switch (status.getCategory()) {
                            case PNConnectedCategory:
                            case PNReconnectedCategory:
                            case PNDisconnectedCategory:
                            case PNUnexpectedDisconnectCategory:
                            case PNAccessDeniedCategory:
                            case PNTimeoutCategory:
                            case PNBadRequestCategory:
                        }
                    case PNHeartbeatOperation:
                        if (status.isError()) {
                            //heartbeat operation failed
                        } else {
                            //heartbeat operation success
                        }
                        break;
                    default: {}
                }
            }
            @Override
            public void message(PubNub pubnub, PNMessageResult message)
            {
                Log.d(Tag, "Got pubnub message");
                // Every registered receiver gets every message, whatever its channel, so receivers
                // must filter for themselves.
                for (IMessageReceiver r : receivers.values()) {
                    r.onMessage(message);
                }
            }
            @Override
            public void presence(PubNub pubnub, PNPresenceEventResult presence) {
                Log.d(Tag, "Got pubnub presence event");
                // Presence events are delivered to all presence receivers with no filtering by
                // channel.
                for (IMessageUserPresenceReceiver r : presenceReceivers.values()) {
                    r.onPresenceMessage(presence);
                }
            }

        };
    }
    /**
     * Returns the stored Boolean as is, which is null if setReadyToMessage(null) was called.
     */
    public Boolean getReadyToMessage() {
        return isReadyToMessage;
    }

    public void setReadyToMessage(Boolean value) {
        this.isReadyToMessage = value;
    }


    /**
     * Result holder that a callback fills for a thread that waits on a ConditionVariable. It
     * starts as UNKNOWN and becomes OK or ERROR when the response arrives, so UNKNOWN after a
     * timed wait means no answer came in time.
     */
    static class PubnubAsyncRequestStatus {
        enum RequestCompletionStatus {
            OK,
            ERROR,
            UNKNOWN
        }

        PNStatus pubnubStatus;
        RequestCompletionStatus requestCompletionStatus;

        public PubnubAsyncRequestStatus() {
            this.requestCompletionStatus = RequestCompletionStatus.UNKNOWN;
        }
        public PNStatus getPubnubStatus() {
            return pubnubStatus;
        }
        public RequestCompletionStatus getRequestCompletionStatus() {
            return requestCompletionStatus;
        }
        public void setPubnubStatus(PNStatus value) {
            pubnubStatus = value;
        }
        public void setRequestCompletionStatus(RequestCompletionStatus value) {
            requestCompletionStatus = value;
        }
    }

    /**
     * Adds the channels to the named channel group. The callback sets OK or ERROR on returnStatus,
     * stores the PNStatus and then opens the signal on both outcomes, so a waiter always wakes
     * once the answer arrives. Failures also go to the error receivers with ADD_CHANNEL unless
     * shutting down.
     */
    private void addChannelsToCommonGroup( final ArrayList<String> channels, final ConditionVariable signal, final PubnubAsyncRequestStatus returnStatus, final String channelGroup ) {
        pubnub.addChannelsToChannelGroup()
                .channelGroup(channelGroup)
                .channels(channels)
                .async(new PNCallback<PNChannelGroupsAddChannelResult>() {
                    @Override
                    public void onResponse(PNChannelGroupsAddChannelResult result, PNStatus status) {
                        String msg;
                        // The negation applies first, so this branch is the success case.
                        if ( !status.isError() == true ) {
                            returnStatus.setRequestCompletionStatus(PubnubAsyncRequestStatus.RequestCompletionStatus.OK);
                            msg = "Added channel: " + String.valueOf(channels) + " to group: " + channelGroup;
                            Log.i(Tag, msg);
                        } else {
                            returnStatus.setRequestCompletionStatus(PubnubAsyncRequestStatus.RequestCompletionStatus.ERROR);
                            msg = "Error adding channel: " + String.valueOf(channels) + " category:" + status.getCategory() + " pubnub_status:" +
                                    status.getErrorData().getInformation() + " to group: " + channelGroup + " channel_groups:" + status.getAffectedChannelGroups() + " channels:" + status.getAffectedChannels();
                            Log.e(Tag, msg);
                            if ( isShuttingDown == false ) {
                                for (IMessageErrorReceiver r : errorReceivers.values()) {
                                    r.onMessagingError(IMessageErrorReceiver.ErrorContext.ADD_CHANNEL, msg, status);
                                }
                            }
                        }
                        msg = " Completed addChannelsToCommonGroup: " + channelGroup + " channels: " + String.valueOf(channels);
                        Log.i(Tag, msg);

                        // Stored before the signal opens, so a thread woken by open() finds the
                        // status set.
                        returnStatus.setPubnubStatus(status);
                        signal.open();
                    }
                });
    }

    /**
     * Lists the channels in the user's personal group; only on success are the group name and list
     * handed to the given receiver, while failures go to the shared error receivers with
     * GET_CHANNEL_LIST, not to that receiver.
     */
    public void listChannelsInCommonGroup( final IMessageChannelListReceiver channelListReceiver ) {
        final String channelGroup = appUser.getPersonalGroup();

        pubnub.listChannelsForChannelGroup()
                .channelGroup(channelGroup)
                .async(new PNCallback<PNChannelGroupsAllChannelsResult>() {
                    @Override
                    public void onResponse(PNChannelGroupsAllChannelsResult result, PNStatus status) {
                        String msg;
                        if ( !status.isError() == true ) {
                            msg = "Got channel list for group: " + channelGroup + " list:" + result.getChannels();
                            Log.i(Tag, msg);
                            channelListReceiver.onReceivingChannelListForGroup(channelGroup, result.getChannels());
                        } else {
                            msg = "Error getting group channel list: " + " category:" + status.getCategory() + " pubnub_status:" + status.getErrorData().getInformation() +
                                    " group: " + channelGroup + " channel_groups:" + status.getAffectedChannelGroups() + " channels:" + status.getAffectedChannels();
                            Log.e(Tag, msg);
                            if ( isShuttingDown == false ) {
                                for (IMessageErrorReceiver r : errorReceivers.values()) {
                                    r.onMessagingError(IMessageErrorReceiver.ErrorContext.GET_CHANNEL_LIST, msg, status);
                                }
                            }
                        }
                    }
                });
    }

    private void subscribeAll() throws Exception {
        // Put the all-online channel, its presence channel and every subscribed channel into the personal group.
        ArrayList<String> newChannels = new ArrayList<String>();
        String channelGroup = appUser.getPersonalGroup();
        String allOnlineChannelName = appUser.getAllOnlineChannelName();
        // Example: an all-online channel X yields [X, presence channel of X] followed by every key
        // of channelsSubscribed.
        newChannels.add(allOnlineChannelName);
        String presenceChannelOfAllOnline = AppUser.getPresenceChannelName(allOnlineChannelName);
        newChannels.add(presenceChannelOfAllOnline);
        // Only the keys are used; the one-on-one flag plays no part in group membership.
        for (Map.Entry<String,Boolean> entry : channelsSubscribed.entrySet()) {
            newChannels.add(entry.getKey());
        }

        /* Add all channels to group */
        Log.i(Tag, "Adding " + newChannels.size() + " channels to group: " + channelGroup);
        // Waits up to one second for the group add to answer before subscribing; the result of
        // block() is not checked, so the subscribe is also sent after a timeout.
        ConditionVariable signal = new ConditionVariable();
        addChannelsToCommonGroup(newChannels, signal,new PubnubAsyncRequestStatus(), channelGroup);
        long timeoutInMs = 1000;
        signal.block(timeoutInMs);

        /* Now subscribe to group, presence channel also */
        Log.i(Tag, "Subscribing to group: " + channelGroup);
        // The presence channel is subscribed directly as well as being a member of the group.
        pubnub.subscribe().channels(Arrays.asList(presenceChannelOfAllOnline)).channelGroups(Arrays.asList(channelGroup)).execute();
    }

    /**
     * Records the channel and its one-on-one flag first, so push handling in
     * getAllOneOnOneChannels() and the group rebuild in subscribeAll() see it; a repeated name
     * overwrites the flag. Unlike subscribeAll(), it does not wait on the signal and returns as
     * soon as the request is sent. Push registration is added only for a one-on-one channel when a
     * token is known.
     */
    public void addChannelToSubscription(String channelName, boolean isOneOnOneChannel) throws Exception {
        channelsSubscribed.put(channelName, isOneOnOneChannel);
        String channelGroup = appUser.getPersonalGroup();
        Log.i(Tag, "Adding channel: " + channelName  + " to group: " + channelGroup);
        ArrayList<String> newChannels = new ArrayList<String>();
        newChannels.add(channelName);
        ConditionVariable signal = new ConditionVariable();
        PubnubAsyncRequestStatus status = new PubnubAsyncRequestStatus();
        addChannelsToCommonGroup(newChannels, signal, status, channelGroup);

        if ((deviceTokenId != null) && (isOneOnOneChannel == true)) {
            addPushNotificationsOnChannels(newChannels);
        }
    }

    /**
     * Publishes the map to one channel. The outcome goes only to the given receiver, tagged with
     * msgIndex so the caller can match each answer to its send; the shared error receivers are not
     * told.
     */
    public void sendMessage(final String channel, final Map<String, Object> message, final int msgIndex, final IMessageSendNotificationReceiver msgSendNotificationReceiver) {
        pubnub.publish()
                .message(message)
                .channel(channel)
                .async(new PNCallback<PNPublishResult>() {
                    @Override
                    public void onResponse(PNPublishResult result, PNStatus status) {
                        if(status.isError()) {
                            String msg =    "pubnub ERROR on sendMessage. op: " + status.getOperation() +
                                    " category:" + status.getCategory() + " pubnub_status:" + status.getErrorData().getInformation() +
                                    " groups:" + status.getAffectedChannelGroups() + " channel:" + status.getAffectedChannels();
                            Log.e(Tag, msg);
                            msgSendNotificationReceiver.onSendMessageError(msgIndex, msg, status);
                        }
                        else
                        {
                            msgSendNotificationReceiver.onSendMessageOk(msgIndex);
                        }
                    }
                });
    }

    /**
     * Requests stored messages between start and end, up to count, with timetokens. On success
     * every message receiver gets the result together with the request parameters so it can match
     * the answer to its request; errors go to the error receivers with GET_HISTORY.
     */
    public void getHistoricMessages( final String channel, final IMessageReceiver.HistoryRequestType requestType, final Long start, final Long end, final int count ) {
        pubnub.history()
                .channel(channel)
                .start(start)
                .end(end)
                .count(count)
                .includeTimetoken(true)
                .async(new PNCallback<PNHistoryResult>() {
                    @Override
                    public void onResponse(PNHistoryResult result, PNStatus status) {
                        if ( status.isError() == false ) {
                            for (IMessageReceiver r : receivers.values()) {
                                r.onHistoricMessage(channel, requestType, result, start, end, count);
                            }
                        } else {
                            String msg =    "pubnub ERROR in history op: " + status.getOperation() +
                                    " category:" + status.getCategory() + " pubnub_status:" + status.getErrorData().getInformation() +
                                    " groups:" + status.getAffectedChannelGroups() + " channel:" + status.getAffectedChannels();
                            Log.e(Tag, msg);
                            if ( isShuttingDown == false ) {
                                for (IMessageErrorReceiver r : errorReceivers.values()) {
                                    r.onMessagingError(IMessageErrorReceiver.ErrorContext.GET_HISTORY, msg, status);
                                }
                            }
                        }
                    }
                });
    }


    /**
     * Splits the channels into chunks of numChannels and fetches each chunk with one request;
     * numChannels must be at least 1, since it divides. The loop runs totalChannels/numChannels +
     * 1 times. Example: 5 channels with numChannels 2 give chunks [0,2), [2,4) and [4,5). start
     * and end are not sent with the fetch; they only go on to the receivers and to
     * getHistoricMessages().
     */
    public void getAllUsersHistoricMessages( final ArrayList channels, final IMessageReceiver.HistoryRequestType requestType, final int numChannels, final Long start, final Long end, final int count) {
        Integer totalChannels = channels.size();
            for ( Integer i = 0; i <= totalChannels/numChannels; i++) {
                List<Object> chunkedList;
                if ( totalChannels < (i+1) * numChannels) {
                    chunkedList = channels.subList(i * numChannels, totalChannels);
                } else {
                    chunkedList = channels.subList(i * numChannels, (i + 1) * numChannels);
                }
                List<String> listChannels = new ArrayList<String>();
                for (Object o : chunkedList) {
                    // The list is untyped, so each element's toString() is taken as the channel
                    // name.
                    listChannels.add(o.toString());
                }
                // an exact multiple of numChannels leaves an empty last chunk
                if (listChannels.isEmpty()) {
                    continue;
                }

                pubnub.fetchMessages()
                        .channels(listChannels)
                        .maximumPerChannel(count)
                        .async(new PNCallback<PNFetchMessagesResult>() {
                            @Override
                            public void onResponse(PNFetchMessagesResult result, PNStatus status) {
                                if (status.isError() == false) {
                                    // Each message is delivered separately to every receiver, with
                                    // its own channel name.
                                    for (List<PNMessageResult> value : result.getChannels().values()) {
                                        for (PNMessageResult msg : value) {
                                            for (IMessageReceiver r : receivers.values()) {
                                                r.onAllHistoricMessage(msg.getChannel(), requestType, msg, start, end, count);
                                            }
                                        }

                                    }
                                    // A channel with no stored messages is left out of the result;
                                    // its empty history still ends the channel's history request.
                                    for (String channel : listChannels) {
                                        if (!result.getChannels().containsKey(channel)) {
                                            getHistoricMessages(channel, requestType, start, end, count);
                                        }
                                    }
                                } else if ((status.getCategory() == PNStatusCategory.PNTimeoutCategory) && (numChannels > 1)) {
                                    // Only this chunk's channels are asked again, in halves.
                                    getAllUsersHistoricMessages(new ArrayList<String>(listChannels), requestType, numChannels / 2, start, end, count);
                                } else {
                                    // Reached for errors other than a timeout, or for a timeout
                                    // once chunks are down to one channel. Example: a chunk size
                                    // of 4 that keeps timing out is retried with 2, then 1, and
                                    // the next timeout lands here.
                                    String msg = "pubnub ERROR in all users history op: " + status.getOperation() +
                                            " category:" + status.getCategory() + " pubnub_status:" + status.getErrorData().getInformation() +
                                            " groups:" + status.getAffectedChannelGroups() + " channel:" + status.getAffectedChannels();
                                    Log.e(Tag, msg);
                                    if (isShuttingDown == false) {
                                        for (IMessageErrorReceiver r : errorReceivers.values()) {
                                            r.onMessagingError(IMessageErrorReceiver.ErrorContext.GET_HISTORY, msg, status);
                                        }
                                    }
                                }
                            }
                        });
            }
    }
    /**
     * Publishes like sendMessage(), but on success first records the publish timetoken as the
     * user's read point for the channel, in the database and on the channel object, and then
     * reports OK to the receiver.
     */
    public void grpSendMessage( final String channel, final Map<String, Object> message, final int msgIndex, final IMessageSendNotificationReceiver msgSendNotificationReceiver) {
        pubnub.publish()
                .message(message)
                .channel(channel)
                .async(new PNCallback<PNPublishResult>() {
                    @Override
                    public void onResponse(PNPublishResult result, PNStatus status) {
                        if(status.isError()) {
                            String msg =    "pubnub ERROR on sendMessage. op: " + status.getOperation() +
                                    " category:" + status.getCategory() + " pubnub_status:" + status.getErrorData().getInformation() +
                                    " groups:" + status.getAffectedChannelGroups() + " channel:" + status.getAffectedChannels();
                            Log.e(Tag, msg);
                            msgSendNotificationReceiver.onSendMessageError(msgIndex, msg, status);
                        }
                        else
                        {
                            appUser.getDatabaseHelper().UpdateCurrentTimeEntry(appUser.getUuid(), channel, result.getTimetoken());
                            // The channel must have an entry in getGroupChatChannel(), since the
                            // value returned is used without a check. Because unread counts are
                            // measured from this timetoken, the user's own message is not counted
                            // as unread.
                            appUser.getGroupChatChannel().get(channel).setReadMessagesTillTime(result.getTimetoken());
                            msgSendNotificationReceiver.onSendMessageOk(msgIndex);
                        }
                    }
                });
    }

    /**
     * Subscribes directly to each key of the member group map as a plain channel; the map's values
     * are not used. start() calls it only when the map is not empty.
     */
    public void subscribeChannelGroup() {

        Map<String, ArrayList<String>> groupChannels = appUser.getMemberGroupList();
        List<String> channelNames = new ArrayList<String>();
        for (Map.Entry<String,ArrayList<String>> entry : groupChannels.entrySet()) {
            channelNames.add(entry.getKey());
        }
        pubnub.subscribe().channels(channelNames).execute();
    }
    public void subscribeJoinedChannelGroup( String groupChannelName ) {
        // Subscribes to one more group channel by name without changing the personal channel
        // group.
        pubnub.subscribe().channels(Arrays.asList(groupChannelName)).execute();
    }
    public void groupDeleteAndUnsubscribe( String groupChannelName ) {
        pubnub.deleteChannelGroup().channelGroup(groupChannelName);
        // Ends the client's subscription to the channel of this name.
        pubnub.unsubscribe().channels(Arrays.asList(groupChannelName)).execute();
    }

    /**
     * Builds two parallel lists in one pass over the member groups, so index i of both refers to
     * the same channel; the message count request pairs them by position. Every member group must
     * have a Channel in getGroupChatChannel(). Example: groups g1 read till T1 and g2 read till T2
     * give [g1, g2] and [T1, T2].
     */
    public void groupGetUnReadMessageCount() {

        ArrayList<Long> channelTimeToken = new ArrayList<Long>();
        ArrayList<String> channelNames = new ArrayList<String>();
        Map<String, ArrayList<String>> groupChannels = appUser.getMemberGroupList();
        for (Map.Entry<String,ArrayList<String>> entry : groupChannels.entrySet()) {
            channelNames.add(entry.getKey());
            Channel userChannel = appUser.getGroupChatChannel().get(entry.getKey());
            channelTimeToken.add(userChannel.getReadMessagesTillTime());
        }
        updateCountForGroupChannels(channelNames, channelTimeToken);

    }

    /**
     * Single-channel form of the unread count; the channel must have an entry in
     * getGroupChatChannel().
     */
    public void groupUnReadMsgCntForChannel( String channelName ) {

        ArrayList<Long> channelTimeToken = new ArrayList<Long>();
        ArrayList<String> channelNames = new ArrayList<String>();
        channelNames.add(channelName);
        Channel userChannel = appUser.getGroupChatChannel().get(channelName);
        channelTimeToken.add(userChannel.getReadMessagesTillTime());
        updateCountForGroupChannels(channelNames, channelTimeToken);
    }

    /**
     * Sends no request for an empty list. On success each channel's count goes to the AppUser; on
     * error only the stack trace is printed, and no receiver is told.
     */
    private void updateCountForGroupChannels(ArrayList<String> channelNames, ArrayList<Long> channelTimeToken ) {
        if (channelNames.isEmpty() == false) {
            pubnub.messageCounts()
                    .channels(channelNames)
                    .channelsTimetoken(channelTimeToken)
                    .async(new PNCallback<PNMessageCountResult>() {
                        @Override
                        public void onResponse(PNMessageCountResult result, PNStatus status) {
                            if (status.isError()) {
                                status.getErrorData().getThrowable().printStackTrace();
                            } else {
                                // Each entry maps a channel to the number of messages newer than
                                // its read timetoken. Example: read till T with three messages
                                // published after T gives a count of 3.
                                for (Map.Entry<String, Long> channelEntry : result.getChannels().entrySet()) {
                                    String chnl = channelEntry.getKey();
                                    Long msgCount = channelEntry.getValue();

                                    appUser.updateGroupMessageCount(chnl, msgCount);
                                }
                            }
                        }
                    });
        }
    }


}
