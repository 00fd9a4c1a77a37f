/*
 * Runs a repeating main-thread timer that, every five minutes while the user is in a session,
 * re-validates the session once thirty minutes have passed since the baseline and pushes changed
 * read-till timestamps and the sent-message count to the auth server. It also fetches the group
 * list once at start. Server replies come back through the receiver callbacks: update
 * confirmations mark the values as synced on AppUser, while validation denials, failed validation
 * updates and non-network errors log the user out and tell the status notifier. setContext must be
 * called before start, because start takes the PowerManager from the activity, and stop cancels
 * the tagged requests and the pending tick.
 */
package com.syvetia.chat.controller;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import com.syvetia.chat.model.App;
import com.syvetia.chat.model.Channel;
import com.syvetia.chat.model.users.AppUser;
import com.syvetia.chat.model.users.ChatUser;
import com.syvetia.chat.service.ChatAuthService;
import com.syvetia.chat.service.IChatAuthResponseReceiver;
import com.syvetia.chat.service.IChatAuthTimeStampAndCountsUpdateResponseReceiver;
import com.syvetia.chat.service.IChatAuthValidationResponseReceiver;
import com.syvetia.chat.service.IGroupChatRequestCompletion;
import com.syvetia.chat.view.activities.Main.GroupChatModel.GroupResponse;
import com.syvetia.chat.view.activities.Main.MainActivity;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;

import org.json.JSONException;
import org.json.JSONObject;

/*
Use this class to manage Background auth and other tasks that need to be run periodically
 */


public class BackgroundTasksController implements IChatAuthValidationResponseReceiver, IChatAuthTimeStampAndCountsUpdateResponseReceiver, IGroupChatRequestCompletion {

    private static final String Tag = "go4Chat:BackgroundTasks";
    /**
     * Tick period: 5*60*1000 = 300,000 ms between runs.
     */
    static final int TimerFrequencyInMinutes = 5;
    /**
     * Re-validation threshold: 30*60*1000 = 1,800,000 ms, so with five-minute ticks it is first
     * reached on the sixth tick after the baseline is set.
     */
    static final int MaxMinsBetweenAuthentication = 30;
    /**
     * Request tags let stop cancel in-flight requests as a group; the timestamp tag is shared by
     * both the channel timestamp and the message-count updates.
     */
    private static final String RequestTAGForRevalidation = "Background/Revalidation";
    private static final String RequestTAGforTimestamps = "Background/UpdateTimestamps";
    private static final String RequestTAGforGetGroupList = "Background/GetGroups";

    MainActivity mainActivity;
    Handler handlerForMainThread;
    Runnable runnableForMainThread;
    /**
     * Zero means no baseline yet; the first in-session tick sets it to the current time instead of
     * re-validating.
     */
    long timeofLastAuthentication=0;
    App app;
    AppUser appUser;
    PowerManager.WakeLock wakeLock;


    IControllerStatusNotifier statusUpdateNotifier;

    public void setStatusUpdateNotifier(IControllerStatusNotifier statusUpdateNotifier) {
        this.statusUpdateNotifier = statusUpdateNotifier;
    }

    public void setContext(MainActivity activity){
        mainActivity =activity;
    }

    /**
     * The Handler is created without a Looper argument, so it binds to the constructing thread;
     * App.onCreate builds this controller on the main thread, so every tick runs there.
     */
    public BackgroundTasksController(App app_) {
        app=app_;
        appUser = app_.getAppUser();
        handlerForMainThread = new Handler();
    }


    /**
     * Requires setContext first, since the wake lock comes from the activity's PowerManager.
     */
    public void start(){
        PowerManager pm = (PowerManager) mainActivity.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running for the duration of one tick's work, even with
        // the screen off.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");


        runnableForMainThread = new Runnable() {
            @Override
            public void run() {
                // Acquired at the start of each tick and released before the next tick is
                // scheduled, so it is held only while this block runs.
                wakeLock.acquire();
                long currentTime= System.currentTimeMillis();
                if(appUser.isUserInSession()) {
                    // Example: baseline set at 10:00, ticks at 10:05 … 10:25 only push timestamps;
                    // the tick at 10:30 has a difference of 1,800,000 ms and submits
                    // re-validation.
                    if(timeofLastAuthentication==0){
                        //for starters OR if the user has suspended
                        // the app e.g. went to sleep and it woke up after timer.
                        // so just assume last auth. is now
                        timeofLastAuthentication=currentTime;
                    }
                    else if(currentTime-timeofLastAuthentication>=MaxMinsBetweenAuthentication*60*1000){
                        // This controller is passed as the receiver, so the outcome arrives in
                        // onValidationSuccess, onValidationDenied or onChatAuthRequestError.
                        ChatAuthService.submitValidationRequest(RequestTAGForRevalidation, app.getRequestQueue(), app.getAuthenticationApiBaseUrl(), appUser, appUser.getLogin(), appUser.getUsessionid(), BackgroundTasksController.this);
                    }

                    updateAllChannelTimeStamps();
                }
                else{
                    // Resetting the baseline means a returning user gets a fresh thirty-minute
                    // window, not an immediate re-validation.
                    timeofLastAuthentication=0; // user not logged in, when they next come in conference next interval
                    // wait it out to see if user comes in, or if threshold exceeded, to do auth.
                }
                wakeLock.release();

                // The runnable reposts itself, which keeps the timer chain going until stop
                // removes it.
                handlerForMainThread.postDelayed(runnableForMainThread, TimerFrequencyInMinutes*60*1000);
            }
        };
        // The first tick fires five minutes after start, not immediately; only the group list is
        // fetched right away.
        handlerForMainThread.postDelayed(runnableForMainThread, TimerFrequencyInMinutes*60*1000);
        getGroupList();
        Log.i(Tag,"BackgroundTasksController Started");
    }

    /**
     * Sends only what differs from the last server-confirmed value, so an idle tick submits
     * nothing; confirmations come back through onTimeStampUpdated and onMsgSentCountUpdated.
     */
    private void updateAllChannelTimeStamps() {
        for (ChatUser user : appUser.getOneOnOneChats()) {
            Channel channel=user.getOneOnOneChannel();
            if(channel.hasReadMessagesTillTimeChangedSinceLastUpdate()) {
                Long timeStamp = channel.getReadMessagesTillTime();
                ChatAuthService.submitUpdateChannelTimestamps(RequestTAGforTimestamps, app.getRequestQueue(), app.getAuthenticationApiBaseUrl(), appUser, this, channel.getEstablishedChatChannelName(), timeStamp);
                Log.d(Tag, "Submitted Timestamp update.  channel: " + channel.getEstablishedChatChannelName() + " time:" + timeStamp);
            }
        }
        if(appUser.hasTotalMessagesSentChangedSinceLastUpdate()){
            ChatAuthService.submitUpdateMsgSentCount(RequestTAGforTimestamps, app.getRequestQueue(), app.getAuthenticationApiBaseUrl(), appUser, this, appUser.getTotalMessagesSent());
            Log.d(Tag,"Submitted msg_sent_count update.  session:"+appUser.getUsessionid()+" msg_sent_count: "+appUser.getTotalMessagesSent());
        }
    }

    @Override
    public void onTimeStampUpdated(String channelname, Long timestamp) {
        // A reply for a channel that no longer matches any one-on-one user is ignored.
        ChatUser chatUser=appUser.findUserByOneOnOneChannel(channelname);
        if(null==chatUser) return;

        // Recording the confirmed value makes hasReadMessagesTillTimeChangedSinceLastUpdate false
        // again, so the next tick does not resend it.
        appUser.markReadMessagesTillTimeUpdatedOnServer(chatUser,timestamp);
    }

    @Override
    public void onMsgSentCountUpdated(int msgcount) {
        appUser.markTotalMessagesSentUpdatedOnServer(msgcount);
    }

    /**
     * Cancelling by tag drops queued revalidation and timestamp requests; removing the callback
     * breaks the self-rescheduling chain.
     */
    public void stop() {
        app.getRequestQueue().cancelAll(RequestTAGForRevalidation);
        app.getRequestQueue().cancelAll(RequestTAGforTimestamps);
        handlerForMainThread.removeCallbacks(runnableForMainThread);
        Log.i(Tag,"BackgroundTasksController Stopped");
    }


    public void onValidationSuccess(IChatAuthResponseReceiver.RequestType requestType, JSONObject response) {
        try {
            // A false result from the compare-and-update is routed into the same catch as a parse
            // failure, so both end in logout.
            if(!appUser.compareAndUpdateFromReValidateResponse(response)){
                throw new Exception("Could not update appUser");
            }
        } catch (Exception e) {
            Log.e(Tag, "Error processing server response: "+e.getMessage());
            app.logOut();
            statusUpdateNotifier.onUserLoggedOut(false);
            // we don't have a way at the moment to communicate this message to the user, in the background mode,
            // and the user will not be able to do anything anyway when they come back,
            // so force this user out and let them log in again
        }
    }

    /**
     * Uses the forced logout variant, unlike the other failure paths.
     */
    public void onValidationDenied(int errorCode, String errorMessage) {
        // in the background, this pretty much means user has logged in from another session

        app.logOut(true);
        statusUpdateNotifier.onUserLoggedOut(false);

    }

    public void onChatAuthRequestError(int responseCode, IChatAuthResponseReceiver.ErrorCategory errorCategory, String errorMessage, IChatAuthResponseReceiver.RequestType requestType, JSONObject requestParams){

        // Connectivity-type errors only raise a network alert and keep the session, so the next
        // tick retries.
        if((errorCategory==IChatAuthResponseReceiver.ErrorCategory.NoConnectionError)||(errorCategory==IChatAuthResponseReceiver.ErrorCategory.TimeoutError)||(errorCategory==IChatAuthResponseReceiver.ErrorCategory.NetworkError)){
            statusUpdateNotifier.showStatusMessage(IControllerStatusNotifier.AlertType.NETWORK_ERROR,"");

        }
        else{
            Log.e(Tag, "AuthServerError: "+errorMessage+"errorCategory:"+ errorCategory);
            try {
                // The original request parameters are extended in place with the login and error
                // details and resent as an error-log request.
                requestParams.put("login", appUser.getLogin());
                requestParams.put("errorUrl", errorCategory);
                requestParams.put("errorMessage", errorMessage);

                ChatAuthService.submitRequest(IChatAuthResponseReceiver.RequestType.ERROR_LOGGING, "ERROR_LOGGING", app.getRequestQueue(), app.getAuthenticationApiBaseUrl(), appUser, this, requestParams);
            } catch(JSONException ex){
                Log.e("JSON error","jSON Object not created");
            }

            app.logOut();
            statusUpdateNotifier.onUserLoggedOut(false);

        }
    }
    /**
     * Completion arrives in getGroupListCompletion through this controller as the receiver.
     */
    private void getGroupList(){
        ChatAuthService.getGroupList(IChatAuthResponseReceiver.RequestType.GET_GROUP_LIST, RequestTAGforGetGroupList, app.getRequestQueue(), app, this);
    }

    /**
     * The reply is parsed leniently. On success the stored group list is replaced before the
     * membership, channel-group, subscription and unread-count steps run, since those steps read
     * the new list. Empty or missing data leaves the list empty but still runs them, and an
     * unsuccessful reply keeps the previous list.
     */
    @Override
    public void getGroupListCompletion(String jsonData){
        Gson gson = new Gson();
        JsonReader reader = new JsonReader(new StringReader(jsonData));
        reader.setLenient(true);
        GroupResponse groupResponse = gson.fromJson(reader, GroupResponse.class);
        Log.i(Tag,"Getting group list api success-code" +groupResponse.getSuccess()+"-"+groupResponse.getCode());
        if(groupResponse.getSuccess()){
            app.getAppUser().getGroupList().clear();
            if(groupResponse.getData() != null && !groupResponse.getData().isEmpty()) app.getAppUser().getGroupList().addAll(groupResponse.getData());
            app.getAppUser().setMemberGroup();
            app.getAppUser().createChannelGroup();
            app.getAppUser().updateGroupList();
            app.getMessagingService().subscribeChannelGroup();
            app.getMessagingService().groupGetUnReadMessageCount();
        }
    }
    /**
     * These group-chat callbacks have no work here because this controller only requests the group
     * list.
     */
    @Override
    public void getGroupMemberInfoCompletion(String data) {

    }
    @Override
    public void joinGroupMemberCompletion(boolean success) {

    }
    @Override
    public void deleteGroupMemberCompletion(boolean success) {

    }
}
