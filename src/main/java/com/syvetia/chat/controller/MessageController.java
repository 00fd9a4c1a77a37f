/*
 * Sits between the messaging service and the app's user model. It registers itself for messages,
 * errors and presence, asks for one-on-one history on start and schedules a lookup of everyone
 * online. Online user ids go to ChatAuthService for details, which are parsed on a background
 * thread and applied on the Handler's thread. The first such pass after start also announces
 * presence, subscribes each one-on-one channel and marks the service ready to message. Live,
 * history and pending messages all pass through dispatchMessage or groupDispatchMessage, while
 * errors lead to retries, reconnect requests or logout through the status notifier, which must be
 * set before work posted by start() runs.
 */
package com.syvetia.chat.controller;

import android.os.Handler;
import android.util.Log;

import com.syvetia.chat.model.App;
import com.syvetia.chat.model.Channel;
import com.syvetia.chat.model.ChatMessage;
import com.syvetia.chat.model.IChatUserDataChangeListener;
import com.syvetia.chat.model.users.AppUser;
import com.syvetia.chat.model.users.ChatUser;
import com.syvetia.chat.service.ChatAuthService;
import com.syvetia.chat.service.IChatAuthResponseReceiver;
import com.syvetia.chat.service.IChatAuthUserInfoResponseReceiver;
import com.syvetia.chat.service.IMessageChannelListReceiver;
import com.syvetia.chat.service.IMessageErrorReceiver;
import com.syvetia.chat.service.IMessageReceiver;
import com.syvetia.chat.service.IMessageUserPresenceReceiver;
import com.syvetia.chat.service.MessagingService;
import com.pubnub.api.enums.PNStatusCategory;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.history.PNHistoryItemResult;
import com.pubnub.api.models.consumer.history.PNHistoryResult;
import com.pubnub.api.models.consumer.presence.PNHereNowChannelData;
import com.pubnub.api.models.consumer.presence.PNHereNowOccupantData;
import com.pubnub.api.models.consumer.presence.PNHereNowResult;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance takes the service callbacks for messages, errors, presence, user info and channel
 * lists. The message, history, presence and parsed user-info paths hop onto handlerForMainThread
 * before touching appUser, so those model updates happen on that Handler's thread.
 */
public class MessageController implements IMessageReceiver, IMessageErrorReceiver,
        IMessageUserPresenceReceiver, IChatAuthUserInfoResponseReceiver, IMessageChannelListReceiver {

    /**
     * Used both as the log tag and as the key under which this controller registers its receivers
     * with messagingService; stop() removes them by the same key.
     */
    private static final String Tag = "go4Chat:MsgController";
    /**
     * A Handler built with no arguments binds to the Looper of the thread that constructs it, so
     * every post below runs on that thread; the controller therefore has to be created on a thread
     * with a Looper.
     */
    Handler handlerForMainThread = new Handler();
    /**
     * Each post below assigns this field, so it holds only the most recently posted runnable, and
     * stop() can remove just that one from the queue.
     */
    Runnable runnableForMainThread;
    IControllerStatusNotifier statusUpdateNotifier;
    /**
     * Attached to every user info request sent from here, so stop() can cancel all of them in the
     * request queue with one call.
     */
    private static final String RequestTAGForUserInfo = "MessageController/UserInfoActivity";
    /**
     * Compared case-insensitively with a message's channel type to send that message down the
     * group path instead of the one-on-one path.
     */
    private static final String groupMessageStr = "GroupMessage";

    App app;
    AppUser appUser;
    protected MessagingService messagingService;
    /**
     * In the shown code this field is only ever set to null, from the parsing thread; parsed user
     * lists travel as local variables and parameters instead.
     */
    ArrayList<ChatUser> chatUsers;
    /**
     * Names of the one-on-one channels with a non-empty name, rebuilt on each start() and sent
     * together in one history request.
     */
    ArrayList<String> channels;

    public MessageController(App _app,
                             MessagingService messageService) {
        app = _app;
        // The app user is read once here, and every later lookup and update in this controller
        // goes to that same object.
        appUser = app.getAppUser();
        messagingService = messageService;
        channels = new ArrayList<>();
    }

    public void setStatusUpdateNotifier(IControllerStatusNotifier _statusUpdateNotifier) {
        statusUpdateNotifier = _statusUpdateNotifier;
    }

    /**
     * Registers the three receivers before any request is sent, so replies to the history and
     * online-user requests below find this controller.
     */
    public void start() {
        //Set up all Pubnub handlers and start messaging
        messagingService.addMessageReceiver(Tag, this);
        messagingService.addErrorReceiver(Tag, this);
        messagingService.addPresenceReceiver(Tag, this);
        // Clearing the ready flag makes the next onUserInfoParsed pass announce presence and
        // subscribe the one-on-one channels again.
        messagingService.setReadyToMessage(false);
        Channel oneOnOneChannel;
        // Set of one on one chats.
        Set<ChatUser> oneOnOneChats = appUser.getOneOnOneChats();
        // Cleared so that a second start() after stop() does not send the same channel names
        // twice.
        channels.clear();
        // Loops for One on One Chat.
        for (ChatUser chatuser : oneOnOneChats) {
            // Users whose one-on-one channel has no name yet are left out of the history request
            // and are not marked as loading.
            if (chatuser.getOneOnOneChannel().getChannelName().isEmpty()) {
                continue;
            }
            oneOnOneChannel = chatuser.getOneOnOneChannel();
            channels.add(oneOnOneChannel.getChannelName());
            // Marked as loading before the request goes out; the history handlers later mark it
            // completed and replay the channel's pending messages.
            oneOnOneChannel.markStartedGettingLatestHistoryMessages();
        }
        IMessageReceiver.HistoryRequestType historyRequestType = IMessageReceiver.HistoryRequestType.CombinedStartupHistoryAndLatestMissedMessages;
        // Fetch history for all one on one channels.
        if (!channels.isEmpty()) {
            // One batched request covers every collected channel. The combined startup-and-missed
            // type lets the handlers mark both the startup history and the latest-history step as
            // done. Nothing is sent when no channel had a name.
            messagingService.getAllUsersHistoricMessages(channels, historyRequestType, 500, null, null, 20);
        }
        //kick of process of getting all online users
        retryGettingAllOnlineUsers(1);

        // The answer comes back through onReceivingChannelListForGroup, which only logs it.
        messagingService.listChannelsInCommonGroup(this);

        Log.i(Tag, "Message Controller Started");
    }

    /**
     * Undoes start() in reverse: cancels outstanding user-info requests, unregisters the three
     * receivers and removes the runnable currently held in runnableForMainThread.
     */
    public void stop() {
        Log.i(Tag, "Message Controller Stopping...");
        //stop web requests
        app.getRequestQueue().cancelAll(RequestTAGForUserInfo);
        messagingService.removePresenceReceiver(Tag);
        messagingService.removeMessageReceiver(Tag);
        messagingService.removeErrorReceiver(Tag);
        handlerForMainThread.removeCallbacks(runnableForMainThread);
        Log.i(Tag, "Message Controller Stopped");
    }

    /**
     * Asks the status notifier to reconnect after the delay. For example, 60 seconds becomes 60000
     * ms, and 0 runs it at the next turn of the Handler's queue rather than inside the caller.
     */
    private void reconnectWithDelay(int delaySeconds) {
        final int delayMillis = delaySeconds * 1000;
        handlerForMainThread.postDelayed(runnableForMainThread = new Runnable() {
            @Override
            public void run() {
                statusUpdateNotifier.OnMessagingReconnectRequest();
            }
        }, delayMillis);
    }

    /**
     * Schedules a full online pass. Every known user is set offline, then the service is asked for
     * all online users, whose answer arrives in onReceivingListOfAllOnlineUsers. It is called from
     * start(), after a failed parse, after a network error and on a presence refresh; 10 seconds
     * becomes 10000 ms.
     */
    private void retryGettingAllOnlineUsers(int delaySeconds) {
        final int delayMillis = delaySeconds * 1000;
        handlerForMainThread.postDelayed(runnableForMainThread = new Runnable() {
            @Override
            public void run() {
                Log.i(Tag, "Getting all online users...");
                //show progress bar
                statusUpdateNotifier.showStatusMessage(IControllerStatusNotifier.AlertType.GETTING_ALL_ONLINE_USERS, "");
                //clear flags in all users
                clearAllOnlineUserLists();
                messagingService.getAllOnlineUsers();
                // Cleared after running, unless a later post such as a reconnect has replaced it,
                // so stop() can still remove that one.
                if (runnableForMainThread == this) {
                    runnableForMainThread = null;
                }
            }
        }, delayMillis);
    }

    /**
     * Walks the app user's whole user map and flips only users that are currently online, so users
     * already offline get no extra update.
     */
    private void clearAllOnlineUserLists() {
        Map<String, ChatUser> chatUserList = appUser.getChatUsersList();
        // iterator all online list and offline this user.
        for (Map.Entry<String, ChatUser> item : chatUserList.entrySet()) {
            ChatUser chatUser = item.getValue();
            if (chatUser.isOnline()) {
                appUser.updateOnlineStatus(chatUser, false);
            }
        }
    }

    /**
     * Pubnub reports who is online
     */
    @Override
    public void onReceivingListOfAllOnlineUsers(final PNHereNowResult result) {
        // The local iterator named channels hides the field of the same name; the field is not
        // touched here.
        Log.i(Tag, "Getting all online users...done");
        JSONArray userIds = new JSONArray();
        // Collects the uuid of every occupant across all reported channels into one JSON array.
        // JSONArray.put appends without checking, so a user present in two channels is listed
        // twice.
        Iterator<PNHereNowChannelData> channels = result.getChannels().values().iterator();
        while (channels.hasNext()) {
            PNHereNowChannelData channel = channels.next();
            for (PNHereNowOccupantData occupant : channel.getOccupants()) {
                userIds.put(occupant.getUuid());
            }
        }
        // With no occupants no user info request is sent, and onUserInfoParsed runs with no users,
        // so subscription still happens on this pass.
        if (userIds.length() > 0) {
            Log.i(Tag, "Getting user info for all online users... n=" + userIds.length());
            //showstatus message
            statusUpdateNotifier.showStatusMessage(IControllerStatusNotifier.AlertType.GETTING_USER_DETAILS, "");
            // The reply comes back through onUserInfoRequestCompletion with the
            // GettingAllOnlineUsers context, which later marks each returned user online.
            ChatAuthService.submitUserInfoRequest(
                    RequestTAGForUserInfo,
                    app.getRequestQueue(),
                    app.getAuthenticationApiBaseUrl(),
                    appUser,
                    this,
                    IChatAuthUserInfoResponseReceiver.UserInfoRequestContext.GettingAllOnlineUsers, userIds);
        } else {
            // Passing an empty list keeps the status-message and ready-to-message steps on the
            // same path as a non-empty answer.
            onUserInfoParsed(new ArrayList<ChatUser>(), IChatAuthUserInfoResponseReceiver.UserInfoRequestContext.GettingAllOnlineUsers);
        }
    }

    //User details received, parse them off the main thread
    @Override
    public void onUserInfoRequestCompletion(final JSONObject response, final IChatAuthUserInfoResponseReceiver.UserInfoRequestContext userInfoRequestContext) {
        // Each response is parsed on its own new thread at maximum priority, so the caller's
        // thread does no JSON work. Results go back through onUserInfoParsed, which posts to the
        // Handler.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each thread parses into its own list, so another response being parsed at the
                    // same time cannot clear it. onUserInfoParsed gets the list as a parameter.
                    ArrayList<ChatUser> chatUsers = AppUser.getUserListFromResponse(response);
                    // A null list skips onUserInfoParsed, so no status update and no subscription
                    // step follows this response.
                    if (chatUsers != null)
                        onUserInfoParsed(chatUsers, userInfoRequestContext);
                } catch (JSONException e) {
                    // Any parse failure, whatever the request context, leads to a fresh full
                    // online pass one second later. Posting to the Handler from this background
                    // thread is allowed, since Handler posting is thread-safe.
                    e.printStackTrace();
                    //try again
                    retryGettingAllOnlineUsers(1); //try again in 1 second
                }
                // Outside the try block this name refers to the controller's chatUsers field, not
                // to the local list declared inside it.
                chatUsers = null;
            }
        });
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * Applies parsed users on the Handler's thread. Each user gets a USERINFO_UPDATED update, with
     * the last argument true only for the full online pass. Status messages are then hidden, and
     * while the service is not yet ready the one-time subscription step runs.
     */
    private void onUserInfoParsed(final ArrayList<ChatUser> chatUsers,
                                  final IChatAuthUserInfoResponseReceiver.UserInfoRequestContext userInfoRequestContext) {
        // Posting keeps every appUser change on the Handler's thread, since this method is reached
        // from the parsing thread as well as from onReceivingListOfAllOnlineUsers.
        handlerForMainThread.post(runnableForMainThread = new Runnable() {
            @Override
            public void run() {
                Log.i(Tag, "Getting user info ...done. n = " + chatUsers.size());
                for (ChatUser ch : chatUsers) {
                    //update his online status
                    if (userInfoRequestContext != null &&
                            (userInfoRequestContext == IChatAuthUserInfoResponseReceiver.UserInfoRequestContext.GettingAllOnlineUsers ||
                                    userInfoRequestContext == IChatAuthUserInfoResponseReceiver.UserInfoRequestContext.NewUserOnline ||
                                    userInfoRequestContext == IChatAuthUserInfoResponseReceiver.UserInfoRequestContext.NewUserSentUsMessage)) {
                        // Only the three listed contexts set the user online; any other context
                        // updates details and leaves the online flag as it was.
                        appUser.updateOnlineStatus(ch, true);
                    }
                    //update user info
                    appUser.updateUser(IChatUserDataChangeListener.UpdateType.USERINFO_UPDATED,
                            ch,
                            (userInfoRequestContext == IChatAuthUserInfoResponseReceiver.UserInfoRequestContext.GettingAllOnlineUsers));
                }

                //hide status message
                statusUpdateNotifier.showStatusMessage(IControllerStatusNotifier.AlertType.GETTING_USER_DETAILS_DONE, "");
                // The second hide is only for the full pass, which is the only one that showed
                // GETTING_ALL_ONLINE_USERS in retryGettingAllOnlineUsers.
                if (userInfoRequestContext == IChatAuthUserInfoResponseReceiver.UserInfoRequestContext.GettingAllOnlineUsers) {
                    //all online users gathered.
                    //hide status message
                    statusUpdateNotifier.showStatusMessage(IControllerStatusNotifier.AlertType.GETTING_ALL_ONLINE_USERS_DONE, "");
                }


                // start() clears this flag and the end of this block sets it. Later user-info
                // passes, for example for one new user, therefore skip the subscription.
                if (messagingService.getReadyToMessage() == false) {
                    // Presence is announced only while the app believes it is online; the channel
                    // subscription below runs either way.
                    if (app.getIsInternetOn()) {
                        messagingService.addOnlineUserPresence();
                    }
                    for (ChatUser chatUser : appUser.getOneOnOneChats()) {
                        try {
                            messagingService.addChannelToSubscription(chatUser.getOneOnOneChannel().getEstablishedChatChannelName(), true);
                        } catch (Exception e) {
                            // A failure for any user logs the app out and tells the notifier. The
                            // loop then moves on to the remaining users, and the ready flag is
                            // still set afterwards.
                            Log.e(Tag, "Error adding channel to subscription:" + e.getMessage());
                            app.logOut();
                            statusUpdateNotifier.onUserLoggedOut(false);
                        }
                    }
                    messagingService.setReadyToMessage(true);
                }
            }
        });
    }


    /**
     * Connection-type failures (no connection, timeout, network) get a network status message and
     * a full online pass 10 seconds later. Every other category sends an ERROR_LOGGING report and
     * then logs the user out.
     */
    @Override
    public void onChatAuthRequestError(int statusCode,
                                       IChatAuthResponseReceiver.ErrorCategory errorCategory,
                                       String errorMessage,
                                       IChatAuthResponseReceiver.RequestType requestType,
                                       JSONObject inputParams) {
        //can't get http(s) connectiom, can't connect to server etc.
        if (errorCategory == IChatAuthResponseReceiver.ErrorCategory.NoConnectionError ||
                errorCategory == IChatAuthResponseReceiver.ErrorCategory.TimeoutError ||
                errorCategory == IChatAuthResponseReceiver.ErrorCategory.NetworkError) {
            statusUpdateNotifier.showStatusMessage(IControllerStatusNotifier.AlertType.NETWORK_ERROR, "");
            retryGettingAllOnlineUsers(10); //try again in 10 seconds
        }
        //auth failed, critical error, don't keep retrying.
        else {
            Log.e(Tag, "AuthServerError: " + errorMessage + " errorCategory:" + errorCategory);
            // The report carries the user's login, the error category under the "errorUrl" key and
            // the error message.
            JSONObject inputParam = new JSONObject();
            try {
                inputParam.put("login", appUser.getLogin());
                inputParam.put("errorUrl", errorCategory);
                inputParam.put("errorMessage", errorMessage);
                ChatAuthService.submitRequest(
                        IChatAuthResponseReceiver.RequestType.ERROR_LOGGING,
                        "ERROR_LOGGING",
                        app.getRequestQueue(),
                        app.getAuthenticationApiBaseUrl(),
                        appUser,
                        this,
                        inputParam);
            } catch (JSONException e) {
                // If building the report fails, only the report is lost; the logout below still
                // happens.
                Log.e("JSON error", "jSON Object not created");
            }
            // Same sequence as an access-denied messaging error: the notifier first, then
            // logOut(true).
            statusUpdateNotifier.onUserLoggedOut(false);
            app.logOut(true);
        }
    }

    /**
     * pnStatus is read only while the app thinks the internet is on; otherwise only a no-internet
     * status message is shown.
     */
    @Override
    public void onMessagingError(IMessageErrorReceiver.ErrorContext context,
                                 String errorMessage,
                                 PNStatus pnStatus) {

        if (app.getIsInternetOn()) {
            // Category handling: access denied tells the notifier, then calls logOut(true); bad
            // request calls logOut(), then the notifier; unexpected disconnect only clears the
            // internet flag; timeout clears the flag and asks to reconnect at once; anything else
            // sends an error report and asks to reconnect after 60 seconds.
            if (pnStatus.getCategory() == PNStatusCategory.PNAccessDeniedCategory) {
                //permission denied.
                Log.e(Tag, "Pubnub permission denied. Logging out");
                statusUpdateNotifier.onUserLoggedOut(false);
                //shows dialog and then logout
                app.logOut(true);
            } else if (pnStatus.getCategory() == PNStatusCategory.PNBadRequestCategory) {
                //logout call logout
                Log.e(Tag, "Pubnub malformed request. error: " + errorMessage);
                app.logOut();
                statusUpdateNotifier.onUserLoggedOut(false);
            } else if (pnStatus.getCategory() == PNStatusCategory.PNUnexpectedDisconnectCategory) {
                // No reconnect is scheduled on this path; only the internet flag changes.
                app.setIsInternetOn(false);
            } else {
                Log.e(Tag, "Pubnub Error. Reconnecting. error: " + errorMessage);
                statusUpdateNotifier.showStatusMessage(IControllerStatusNotifier.AlertType.NETWORK_ERROR, "");
                // Timeouts skip the error report and take the immediate-reconnect branch.
                if (pnStatus.getCategory() != PNStatusCategory.PNTimeoutCategory) {
                    JSONObject inputParam = new JSONObject();
                    try {
                        inputParam.put("login", appUser.getLogin());
                        inputParam.put("errorUrl", pnStatus.getCategory());
                        inputParam.put("errorMessage", errorMessage);
                        ChatAuthService.submitRequest(
                                IChatAuthResponseReceiver.RequestType.ERROR_LOGGING,
                                "ERROR_LOGGING",
                                app.getRequestQueue(),
                                app.getAuthenticationApiBaseUrl(),
                                appUser,
                                this,
                                inputParam);
                    } catch (JSONException e) {
                        Log.e("JSON error", "jSON Object not created");
                    }
                    // The reconnect is scheduled even when the report could not be built.
                    reconnectWithDelay(60);
                } else {
                    //network error. set flag.
                    //if timeout - then try again right now to get all messages.
                    app.setIsInternetOn(false);
                    // Even with zero delay the reconnect request goes through the Handler, so it
                    // runs on that thread after this callback returns.
                    reconnectWithDelay(0);
                }
            }
        } else if (!app.getIsInternetOn()) {
            // This is the only path that passes the "NoInternetError" text along with the status
            // message.
            statusUpdateNotifier.showStatusMessage(IControllerStatusNotifier.AlertType.NETWORK_ERROR, "NoInternetError");
        }
    }


    /**
     * Get the last messages on start of app, both since last read messages and history
     */
    public void getLatestMessagesFromHistory(ChatUser chatUser) {
        // Users with no one-on-one channel name are skipped, as in start().
        if (chatUser.getOneOnOneChannel().getChannelName().isEmpty()) {
            return;
        }
        Channel oneOnOneChannel = chatUser.getOneOnOneChannel();
        Long start = oneOnOneChannel.getReceivedAllMessagesTillTime(); //last message time
        IMessageReceiver.HistoryRequestType historyRequestType = IMessageReceiver.HistoryRequestType.LatestMissedMessages; //default
        // Request choice: if startup history is unfinished and start is null, one combined request
        // is sent. If startup history is unfinished and start is set, a separate
        // StartupHistoryMessages request from start goes first and the latest request stays
        // LatestMissedMessages. If startup history is finished, only LatestMissedMessages is sent.
        if (oneOnOneChannel.HaveWeFinishedStartupHistoryMessages() == false) {
            if (start == null) { //never gotten a message
                historyRequestType = IMessageReceiver.HistoryRequestType.CombinedStartupHistoryAndLatestMissedMessages;
            } else { //we have gotten a message in past
                //first get all history messages
                messagingService.getHistoricMessages(chatUser.getOneOnOneChannel().getChannelName(),
                        IMessageReceiver.HistoryRequestType.StartupHistoryMessages, start, null, 20);
            }
        }
        // Marked before the latest request goes out; onHistoricMessage later marks it completed
        // and drains the pending list.
        oneOnOneChannel.markStartedGettingLatestHistoryMessages();
        // The latest request passes null in the fourth position and, when start is positive, start
        // + 1 in the fifth, so 15000 becomes 15001. A null or non-positive start passes null
        // there.
        Log.i(Tag, "Getting Latest History:" + chatUser.getOneOnOneChannel().getChannelName() + " start:" + start + " end:0" + " count:" + 20 + " finshed_startup_history:" + oneOnOneChannel.HaveWeFinishedStartupHistoryMessages());
        //get latest messages from history, later we'll catch up from pending messages
        messagingService.getHistoricMessages(chatUser.getOneOnOneChannel().getChannelName(),
                historyRequestType, null, start != null && start > 0 ? (start + 1) : null, 20);
    }

    /**
     * Get the older messages on scroll down
     */
    public void getOlderMessagesFromHistory(ChatUser chatUser) {
        // Both the check and the request use the established channel name, not getChannelName() as
        // in the latest-history method.
        if (chatUser.getOneOnOneChannel().getEstablishedChatChannelName().isEmpty()) {
            return;
        }
        Channel oneOnOneChannel = chatUser.getOneOnOneChannel();
        Long end = oneOnOneChannel.getOldestMessageReceivedTime(); //oldest message
        Log.i(Tag, "Getting Older History. Channel:" + chatUser.getOneOnOneChannel().getEstablishedChatChannelName() + " start:0" + " end:" + end + " count:" + 20 + " finshed_startup_history:" + oneOnOneChannel.HaveWeFinishedStartupHistoryMessages());
        // A positive oldest time is passed as is and anything else becomes null; for example, 9000
        // sends 9000 and 0 sends null.
        messagingService.getHistoricMessages(chatUser.getOneOnOneChannel().getEstablishedChatChannelName(),
                IMessageReceiver.HistoryRequestType.OlderMessages, end > 0 ? end : null, null, 20);
    }


    /**
     * Pubnub handles other history messages and calls this (get old history messages, both time range and deep history
     */
    @Override
    public void onHistoricMessage(final String channel,
                                  final IMessageReceiver.HistoryRequestType historyRequestType,
                                  final PNHistoryResult outputObject,
                                  final Long startRequested,
                                  final Long endRequested,
                                  final int countReceived) {

        // Only logging happens on the caller's thread. All message handling is posted to the same
        // Handler as live messages, so it runs in posting order with them.
        Log.d(Tag, "onHistoricMessage:  channel:" + channel + " total:" + outputObject.getMessages().size()
                + " start: " + outputObject.getStartTimetoken() + " end: " + outputObject.getEndTimetoken());

        handlerForMainThread.post(runnableForMainThread = new Runnable() {
            @Override
            public void run() {
                // Each item is loaded with the batch size and its 1-based position; the third item
                // of 20 gets 20 and 3.
                int totalReceived = outputObject.getMessages().size(), i = 0;
                ChatMessage lastMessage = null;
                ChatUser chatUser = null;
                for (PNHistoryItemResult entry : outputObject.getMessages()) {
                    i++;
                    lastMessage = new ChatMessage();
                    lastMessage.loadFrom(channel, entry, startRequested, endRequested, totalReceived, i);
                    try {
                        // Routing is decided per item: a group-type item goes to
                        // groupDispatchMessage and any other to dispatchMessage. Items that throw
                        // IgnoreMessageException are skipped, and the loop goes on.
                        if (lastMessage.getMsgChannelType() != null && !lastMessage.getMsgChannelType().isEmpty() &&
                                groupMessageStr.equalsIgnoreCase(lastMessage.getMsgChannelType())) {
                            groupDispatchMessage(lastMessage);
                        } else {
                            // Overwritten by each one-on-one item, so it ends up as the result of
                            // the last one, which can be null.
                            chatUser = dispatchMessage(lastMessage);
                        }
                    } catch (IgnoreMessageException ex) {
                    }
                }
                // After the loop the whole batch counts as group or one-on-one according to its
                // last item alone. For a group, the bookkeeping moves to groupOnHistoricMessage
                // with that item.
                if (lastMessage != null && lastMessage.getMsgChannelType() != null
                        && !lastMessage.getMsgChannelType().isEmpty() && groupMessageStr.equalsIgnoreCase(lastMessage.getMsgChannelType())) {
                    groupOnHistoricMessage(channel, historyRequestType, lastMessage);
                } else {
                    // An empty batch, or one whose items were all ignored, leaves chatUser null;
                    // the lookup by channel name still lets the flags below be updated.
                    if (chatUser == null)
                        chatUser = appUser.findUserByOneOnOneChannel(channel);
                    //first update start and end messages processed
                    if (chatUser != null) {
                        Channel oneOnOneChannel = chatUser.getOneOnOneChannel();
                        // Startup history is marked finished only for the two startup request
                        // types and only the first time.
                        if ((historyRequestType == IMessageReceiver.HistoryRequestType.StartupHistoryMessages ||
                                historyRequestType == IMessageReceiver.HistoryRequestType.CombinedStartupHistoryAndLatestMissedMessages) &&
                                oneOnOneChannel.HaveWeFinishedStartupHistoryMessages() == false) {
                            //first process messages and then update the flag below
                            oneOnOneChannel.markFinishedStartupHistoryMessages();
                        }
                        if (historyRequestType == IMessageReceiver.HistoryRequestType.LatestMissedMessages
                                || historyRequestType == IMessageReceiver.HistoryRequestType.CombinedStartupHistoryAndLatestMissedMessages) {
                            //first process messages and then update the flag below
                            oneOnOneChannel.markCompletedGettingLatestHistoryMessages();

                            //catch up with messages received during history loading
                            //only add if timetoken > last message got from history
                            ArrayList<ChatMessage> pendingMessages = oneOnOneChannel.getPendingMessages();
                            // Example: if the last history item is at 500 and pending messages are
                            // at 480 and 520, then 520 is dispatched and 480 is logged and
                            // dropped.
                            for (ChatMessage pendingMessage : pendingMessages) {
                                // Live messages queued while history was loading are replayed only
                                // if they are newer than the last history item, or all of them
                                // after an empty history. Older or equal ones are dropped as
                                // already covered.
                                if (lastMessage == null || pendingMessage.getTimeToken() > lastMessage.getTimeToken()) {
                                    try {
                                        dispatchMessage(pendingMessage);
                                    } catch (IgnoreMessageException e) {
                                    }
                                } else {
                                    Log.i(Tag, "Ignoring message at " + pendingMessage.getTimeToken() + " came earlier than last in history" + lastMessage.getTimeToken());
                                }
                            }
                            Log.i(Tag, "Processed all pending: " + pendingMessages.size() + " messages on:" + oneOnOneChannel.getEstablishedChatChannelName());
                            // Emptied after the replay, so each pending message goes through this
                            // path at most once, whether it was dispatched or dropped.
                            pendingMessages.clear(); //done
                        }
                    }
                }
            }
        });
    }

    /**
     * Handles one message per call instead of a batch. The message is loaded with a total of 1 and
     * position 0 and always goes down the one-on-one path. Then the same flag and pending-list
     * steps as onHistoricMessage run against this single message.
     */
    @Override
    public void onAllHistoricMessage(final String channel,
                                     final IMessageReceiver.HistoryRequestType historyRequestType,
                                     final PNMessageResult outputObject,
                                     final Long startRequested,
                                     final Long endRequested,
                                     final int countReceived) {

        Log.d(Tag, "onHistoricMessage:  channel:" + channel + " time: " + outputObject.getTimetoken());

        handlerForMainThread.post(runnableForMainThread = new Runnable() {
            @Override
            public void run() {
                // Position 0 here, whereas onHistoricMessage counts positions from 1.
                int totalReceived = 1, i = 0;
                ChatMessage chatMessage = new ChatMessage();
                chatMessage.loadFrom(channel, outputObject, startRequested, endRequested,
                        totalReceived, i);
                ChatUser chatUser = null;
                try {
                    chatUser = dispatchMessage(chatMessage);
                } catch (IgnoreMessageException ex) {
                }
                // If the message was ignored or its owner is unknown, the lookup by channel still
                // lets the flags be updated.
                if (chatUser == null)
                    chatUser = appUser.findUserByOneOnOneChannel(channel);
                //first update start and end messages processed
                if (chatUser != null) {
                    Channel oneOnOneChannel = chatUser.getOneOnOneChannel();
                    if ((historyRequestType == IMessageReceiver.HistoryRequestType.StartupHistoryMessages ||
                            historyRequestType == IMessageReceiver.HistoryRequestType.CombinedStartupHistoryAndLatestMissedMessages) &&
                            oneOnOneChannel.HaveWeFinishedStartupHistoryMessages() == false) {
                        //first process messages and then update the flag below
                        oneOnOneChannel.markFinishedStartupHistoryMessages();
                    }
                    if (historyRequestType == IMessageReceiver.HistoryRequestType.LatestMissedMessages
                            || historyRequestType == IMessageReceiver.HistoryRequestType.CombinedStartupHistoryAndLatestMissedMessages) {
                        //first process messages and then update the flag below
                        oneOnOneChannel.markCompletedGettingLatestHistoryMessages();

                        //catch up with messages received during history loading
                        //only add if timetoken > last message got from history
                        ArrayList<ChatMessage> pendingMessages = oneOnOneChannel.getPendingMessages();
                        // Pending messages are compared with this one message's timetoken. Because
                        // the list is cleared afterwards, the first call of a latest-missed type
                        // drains it, and later calls find only what was queued since.
                        for (ChatMessage pendingMessage : pendingMessages) {
                            if (pendingMessage.getTimeToken() > chatMessage.getTimeToken()) {
                                try {
                                    dispatchMessage(pendingMessage);
                                } catch (IgnoreMessageException e) {
                                }
                            } else {
                                Log.i(Tag, "Ignoring message at " + pendingMessage.getTimeToken() + " came earlier than last in history" + chatMessage.getTimeToken());
                            }
                        }
                        Log.i(Tag, "Processed all pending: " + pendingMessages.size() + " messages on:" + oneOnOneChannel.getEstablishedChatChannelName());
                        pendingMessages.clear(); //done
                    }
                }
            }
        });
    }

    /**
     * Get the latest information about this user, including if they added us as a contact
     */
    private void submitUserInfoRequest(final String publisherUUID, final IChatAuthUserInfoResponseReceiver.UserInfoRequestContext userInfoRequestContext) {
        // Sends a request for a single id under the shared tag. The reply returns through
        // onUserInfoRequestCompletion with the given context, which decides whether
        // onUserInfoParsed marks the user online.
        Log.d(Tag, "Getting user info for new user: " + publisherUUID);
        JSONArray userIds = new JSONArray();
        userIds.put(publisherUUID);
        statusUpdateNotifier.showStatusMessage(IControllerStatusNotifier.AlertType.GETTING_USER_DETAILS, "");
        ChatAuthService.submitUserInfoRequest(
                RequestTAGForUserInfo,
                app.getRequestQueue(),
                app.getAuthenticationApiBaseUrl(),
                appUser,
                this,
                userInfoRequestContext, userIds);
    }

    /**
     * Receives the answer to start()'s listChannelsInCommonGroup call; it is only logged.
     */
    @Override
    public void onReceivingChannelListForGroup(String groupName, List channelList) {
        Log.i(Tag, "Channels in group: " + groupName + " list:" + channelList);
    }

    /**
     * Pubnub sends this to us for one on one partners and channel members about their online status
     */
    @Override
    public void onPresenceMessage(final PNPresenceEventResult outputObject) {
        handlerForMainThread.post(runnableForMainThread = new Runnable() {
            // An unknown user going online leads to a user info request, and the NewUserOnline
            // context later marks them online. An unknown user going offline is ignored, since
            // there is no ChatUser to update.
            private void processOnlineStatusChange(String onlineUserUUID, boolean isOnline) {
                ChatUser chatUser = appUser.findUser(onlineUserUUID);
                if (isOnline && chatUser == null) { //new user, get their information.
                    //will be online after they become chat users.
                    submitUserInfoRequest(onlineUserUUID,
                            IChatAuthUserInfoResponseReceiver.UserInfoRequestContext.NewUserOnline);
                } else if (chatUser != null) { //existing user
                    appUser.updateOnlineStatus(chatUser, isOnline);
                }
            }

            @Override
            public void run() {
                //check the event type
                if (outputObject.getEvent().equals("join") //join channel
                        || outputObject.getEvent().equals("leave") //leave channel
                        || outputObject.getEvent().equals("timeout")) //dropped from channel
                {
                    String onlineUserUUID = outputObject.getUuid();
                    //new user online
                    boolean isOnline = outputObject.getEvent().equals("join");
                    Log.d(Tag, "onPresenceMessage: event: " + outputObject.getEvent() + "is_online: " + isOnline + " uuid:" + onlineUserUUID);
                    processOnlineStatusChange(onlineUserUUID, isOnline);
                } else if (outputObject.getEvent().equals("interval")) {
                    // An interval event either asks for a full refresh, handled by a new online
                    // pass one second later, or lists joins, leaves and timeouts, each applied per
                    // uuid. Joins are applied first, so a known user listed in both joins and
                    // leaves ends offline.
                    if (outputObject.getHereNowRefresh()) {
                        //big change, redownload everything
                        Log.d(Tag, "onPresenceMessage: event: " + outputObject.getEvent() + " complete refresh: YES occupancy:" + outputObject.getOccupancy());
                        retryGettingAllOnlineUsers(1);
                    } else {
                        Log.d(Tag, "onPresenceMessage: event: " + outputObject.getEvent() + " joins: " + outputObject.getJoin() +
                                " leaves:" + outputObject.getLeave() + " timeouts:" + outputObject.getTimeout() + " occupancy:" + outputObject.getOccupancy());
                        //users came online
                        for (String onlineUserUUID : outputObject.getJoin()) {
                            processOnlineStatusChange(onlineUserUUID, true);
                        }
                        //users went offline
                        for (String offlineUserUUID : outputObject.getLeave()) {
                            processOnlineStatusChange(offlineUserUUID, false);
                        }
                        //users went offline
                        for (String offlineUserUUID : outputObject.getTimeout()) {
                            processOnlineStatusChange(offlineUserUUID, false);
                        }
                    }

                } else //unknown, but log anyway
                {
                    // Any other event type is only logged.
                    Log.e(Tag, "onPresenceMessage: unknown event: " + outputObject.getEvent());
                }
            }
        });
    }

    /**
     * Pubnub sends us one on one messages
     */
    @Override
    public void onMessage(PNMessageResult outputObject) {
        // The message is built from the service result here, on the caller's thread; its handling
        // is posted by processMessage.
        ChatMessage chatMessage = new ChatMessage();
        Log.d(Tag, "onMessage:  channel:" + outputObject.getChannel() + " publisher: " + outputObject.getPublisher() +
                " subscription: " + outputObject.getSubscription() + " message:" + outputObject.getMessage().toString());
        chatMessage.loadFrom(outputObject);
        processMessage(chatMessage);
    }

    /**
     * Uses the same routing rule as history items. On the one-on-one path, a null result means no
     * user matched the sender or the channel.
     */
    private void processMessage(final ChatMessage chatMessage) {
        handlerForMainThread.post(runnableForMainThread = new Runnable() { //to synchronous on main thread
            @Override
            public void run() {
                try {
                    if (chatMessage.getMsgChannelType() != null && !chatMessage.getMsgChannelType().isEmpty() && groupMessageStr.equalsIgnoreCase(chatMessage.getMsgChannelType())) {
                        groupDispatchMessage(chatMessage);
                    } else {
                        ChatUser chatUser = dispatchMessage(chatMessage);
                        if (chatUser == null) { //if completely new user, get information.
                            // A message of ours on an unknown channel also returns null, but it
                            // triggers no request because its type is SENT.
                            if (chatMessage.getMessageType() == ChatMessage.MessageType.RECEIVED) {
                                submitUserInfoRequest(chatMessage.getPublisher(),
                                        IChatAuthUserInfoResponseReceiver.UserInfoRequestContext.NewUserSentUsMessage);
                            }
                        }
                    }
                } catch (IgnoreMessageException ex) {
                }
            }
        });
    }

    //Sends messages to UI if it is around or to DB
    private ChatUser dispatchMessage(ChatMessage chatMessage) throws IgnoreMessageException {
        // Finds the owning user and sets the message direction, checks the channel, then hands the
        // message to Channel.receiveNewMessage and notifies appUser for the two new-message
        // results. Returns the user found, or null when none matches.
        String publisherUUID = chatMessage.getPublisher();
        ChatUser chatUser;
        //message sent by us
        if (appUser.getUuid().equals(publisherUUID)) {
            //try and send it to matching channel
            chatMessage.setMessageType(ChatMessage.MessageType.SENT);
            // For our own messages the publisher is us, so the other party can only be found from
            // the channel name.
            chatUser = appUser.findUserByOneOnOneChannel(chatMessage.getChannel());
        } else {
            chatMessage.setMessageType(ChatMessage.MessageType.RECEIVED);
            // Received messages are matched by sender first and by channel name second.
            chatUser = appUser.findUser(publisherUUID);
            if (chatUser == null) // new user, he must have added us as a contact
                chatUser = appUser.findUserByOneOnOneChannel(chatMessage.getChannel()); //graph may not have been updated
        }
        if (chatUser != null) {
            //sanity check message channel belongs to publisher
            if (!chatUser.getOneOnOneChannel().getChannelName().equals(chatMessage.getChannel())) {
                String errorMessage = "Channel in message " + chatMessage.getChannel() + " does not match user: " + publisherUUID + " OneOnOneChannel: " + chatUser.getOneOnOneChannel().getChannelName();
                Log.e(Tag, errorMessage);
                // A message whose channel is not the matched user's one-on-one channel is
                // rejected. Every caller catches this and drops the message.
                throw new IgnoreMessageException(errorMessage);
            }

            //update his channel about latest message we received
            Channel.NewMessageAcceptResult acceptResult = chatUser.getOneOnOneChannel().receiveNewMessage(chatMessage);
            //send notification to UI if it is open, else UI will init messages from DB on the next open
            if (acceptResult == Channel.NewMessageAcceptResult.NEW_UNREAD_MESSAGE) { //did something, actually new message
                // Only the two new-message results notify the app user; any other result from
                // receiveNewMessage leaves the message without an update.
                IChatUserDataChangeListener.UpdateType updateType = IChatUserDataChangeListener.UpdateType.ADDED_NEW_UNREAD_MESSAGE;
                appUser.updateNewMessageReceived(chatUser, chatMessage, updateType);
            }
            //else ignored since we already saw this message
            else if (acceptResult == Channel.NewMessageAcceptResult.NEW_READ_MEAASAGE) { //message added, but already read
                IChatUserDataChangeListener.UpdateType updateType = IChatUserDataChangeListener.UpdateType.ADDED_NEW_READ_MESSAGE;
                appUser.updateNewMessageReceived(chatUser, chatMessage, updateType);
            }
        }
        // The matched user is returned even when the message was a repeat, so callers get null
        // only when no owner was found.
        return chatUser;
    }

    //Send messages to be updated on group screens or DB
    protected void groupDispatchMessage(ChatMessage chatMessage) throws IgnoreMessageException {
        String publisherUUID = chatMessage.getPublisher();
        Channel groupChannel;
        //message sent by us
        if (appUser.getUuid().equals(publisherUUID)) {
            // The direction is set before the group lookup, so a message that is then ignored
            // still has its type changed.
            chatMessage.setMessageType(ChatMessage.MessageType.SENT);
        } else {
            chatMessage.setMessageType(ChatMessage.MessageType.RECEIVED);
        }
        // Group channels are found by the message's channel name in the app user's group map. A
        // channel that is not there is no group of this user, and the message is ignored.
        groupChannel = appUser.getGroupChatChannel().get(chatMessage.getChannel());
        // Unlike the channel-mismatch case in dispatchMessage, this rejection is not logged here.
        if (groupChannel == null) {
            throw new IgnoreMessageException("Channel in group message " + chatMessage.getChannel() + " is not a group of this user");
        }

        // Same acceptance rule as dispatchMessage, but notifications go through
        // updateNewMessageReceivedForGroup with the group channel.
        Channel.NewMessageAcceptResult acceptResult = groupChannel.receiveNewMessage(chatMessage);
        //send notification to UI if it is open, else UI will init messages from DB on the next open
        if (acceptResult == Channel.NewMessageAcceptResult.NEW_UNREAD_MESSAGE) //did something, actually new message
        {
            IChatUserDataChangeListener.UpdateType updateType = IChatUserDataChangeListener.UpdateType.ADDED_NEW_UNREAD_MESSAGE;
            appUser.updateNewMessageReceivedForGroup(groupChannel, chatMessage, updateType);
        } else if (acceptResult == Channel.NewMessageAcceptResult.NEW_READ_MEAASAGE) //message added, but already read
        {
            IChatUserDataChangeListener.UpdateType updateType = IChatUserDataChangeListener.UpdateType.ADDED_NEW_READ_MESSAGE;
            appUser.updateNewMessageReceivedForGroup(groupChannel, chatMessage, updateType);
        }
        //else ignored since we already saw this message
    }

    /**
     * Group version of the bookkeeping in onHistoricMessage, keyed by channel name in the group
     * map. An unknown group returns without marking anything. chatMessage is the batch's last item
     * and cannot be null here, since the only caller checks it.
     */
    protected void groupOnHistoricMessage(String channel, HistoryRequestType historyRequestType, ChatMessage chatMessage) {
        Log.i(Tag, "Channel name" + channel);
        Channel groupChannel = appUser.getGroupChatChannel().get(channel);
        if (groupChannel == null) {
            return;
        }
        if ((historyRequestType == IMessageReceiver.HistoryRequestType.StartupHistoryMessages ||
                historyRequestType == IMessageReceiver.HistoryRequestType.CombinedStartupHistoryAndLatestMissedMessages) &&
                groupChannel.HaveWeFinishedStartupHistoryMessages() == false) {
            //first process messages and then update the flag below
            groupChannel.markFinishedStartupHistoryMessages();
        }
        if (historyRequestType == IMessageReceiver.HistoryRequestType.LatestMissedMessages
                || historyRequestType == IMessageReceiver.HistoryRequestType.CombinedStartupHistoryAndLatestMissedMessages) {
            //first process messages and then update the flag below
            groupChannel.markCompletedGettingLatestHistoryMessages();

            //catch up with messages received during history loading
            //only add if timetoken > last message got from history
            ArrayList<ChatMessage> pendingMessages = groupChannel.getPendingMessages();
            for (ChatMessage pendingMessage : pendingMessages) {
                // The comparison is strictly greater, so a pending message with the same timetoken
                // as the last history item is dropped as already seen.
                if (pendingMessage.getTimeToken() > chatMessage.getTimeToken()) {
                    try {
                        groupDispatchMessage(pendingMessage);
                    } catch (IgnoreMessageException e) {
                    }
                } else {
                    Log.i(Tag, "Ignoring message at " + pendingMessage.getTimeToken() + " came earlier than last in history" + chatMessage.getTimeToken());
                }
            }
            Log.i(Tag, "Processed all pending: " + pendingMessages.size() + " messages on:" + groupChannel.getGroupChannelName());
            // Emptied after the replay, as on the one-on-one path.
            pendingMessages.clear(); //done
        }
    }

    //get group older messages from history
    public void getGroupOlderMessagesFromHistory(AppUser appUser, String groupName, Boolean forReload) {
        // All lookups use the appUser argument, which hides the field of the same name. The method
        // returns when the group is missing or its channel name is empty.
        if (appUser.getGroupChatChannel().get(groupName) == null || appUser.getGroupChatChannel().get(groupName).getGroupChannelName().isEmpty()) {
            return;
        }
        Channel groupChannel = appUser.getGroupChatChannel().get(groupName);
        Long end = groupChannel.getOldestMessageReceivedTime(); //oldest message
        // A reload sets end to 0, which the request below turns into null. For example, an oldest
        // time of 8000 sends 8000 without reload and null with it.
        if (forReload) {
            end = 0L;
        }
        Log.i(Tag, "Getting Older History. Channel:" + groupChannel.getGroupChannelName() + " start:0" + " end:" + end + " count:" + 20 + " finshed_startup_history:" + groupChannel.HaveWeFinishedStartupHistoryMessages());
        messagingService.getHistoricMessages(groupChannel.getGroupChannelName(),
                IMessageReceiver.HistoryRequestType.OlderMessages, end > 0 ? end : null, null, 20);

    }


    /**
     * Private checked exception that marks a message to be dropped. Every catch in this class
     * swallows it without logging.
     */
    private class IgnoreMessageException extends Exception {
        public IgnoreMessageException(String message) {
            super(message);
        }
    }

}
