/*
 * Runs a one-on-one chat screen for the user whose "uuid" comes in the starting Intent, finishing
 * at once if that user can't be found. If the user's channel has no established name yet, it asks
 * ChatAuthService for authorization and only enables input through startChat once
 * onOneOnOneChatRequestCompletion delivers a name. Incoming messages reach the list through the
 * appUser data-change listener, and outgoing ones go through MessagingService, which reports back
 * through onSendMessageOk or onSendMessageError. The messageDisplayed and messageSent flags are
 * shared by the layout listener, the send callbacks and timerDelayRemoveDialog to decide when the
 * "Connecting" dialog is shown or dismissed. The unsent draft is kept in textBoxMessage across
 * pause and resume.
 */
package com.syvetia.chat.view.activities.Chat;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvetia.chat.R;
import com.syvetia.chat.model.App;
import com.syvetia.chat.model.Channel;
import com.syvetia.chat.model.ChatMessage;
import com.syvetia.chat.model.IChatUserDataChangeListener;
import com.syvetia.chat.model.users.AppUser;
import com.syvetia.chat.model.users.ChatUser;
import com.syvetia.chat.service.ChatAuthService;
import com.syvetia.chat.service.IChatAuthChatRequestCompletion;
import com.syvetia.chat.service.IChatAuthResponseReceiver;
import com.syvetia.chat.service.IMessageSendNotificationReceiver;
import com.syvetia.chat.service.MessagingService;
import com.syvetia.chat.utils.StringUtils;
import com.syvetia.chat.view.activities.Login.StartupActivity;
import com.syvetia.chat.view.activities.UserInfoActivity;
import com.syvetia.chat.view.utils.AppAlertDialog;
import com.syvetia.chat.view.utils.KeyboardManager;
import com.syvetia.chat.view.utils.LinearLayoutManagerWithSmoothScroller;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pubnub.api.models.consumer.PNStatus;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity implements IChatAuthChatRequestCompletion, IChatUserDataChangeListener, IMessageSendNotificationReceiver {
    /**
     * Key used both as the log tag and as the registration key for the appUser and
     * messaging-service listeners, so onDestroy can remove exactly what this screen added.
     */
    private static final String Tag = "go4Chat:ChatActivity";

    Toolbar toolbar;
    RecyclerView messageListView;
    TextView chatTitle;
    private Button sendButton;
    ImageView userInfoIcon;
    LinearLayoutManagerWithSmoothScroller messageListLayoutManager;
    /**
     * Set to this activity in setupUI, which must run before the ProgressDialog and the layout
     * manager are built from it.
     */
    private Context context = null;

    TextView textMessageEdit;

    ChatUser chatUser;
    AppUser appUser;
    MessageGroupListAdaptor messageListAdaptor;
    /**
     * Draft text saved trimmed in onPause and before each send, and put back into the input field
     * in onResume.
     */
    String textBoxMessage;
    MessagingService messagingService;
    private ProgressBar progressBar;
    SwipeRefreshLayout swipeContainer;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Tag on the authorization request, so onDestroy can cancel a request still pending when the
     * screen closes.
     */
    private static final String RequestTAG = "ChatActivity/OneOnOneChat";
    /**
     * Shown while a sent message waits for both its acknowledgement and a layout pass; cancelling
     * it warns that the message may not have gone out.
     */
    ProgressDialog dialog_progress;
    /**
     * Set by every layout change of the message list and cleared before each send; together with
     * messageSent it decides whether the progress dialog stays up.
     */
    Boolean messageDisplayed;
    /**
     * Set only by onSendMessageOk and cleared before each send.
     */
    Boolean messageSent;
    App app ;
    /**
     * Error alert built in onSendMessageError; timerDelayRemoveDialog checks it so the progress
     * dialog is not shown over a visible error.
     */
    AlertDialog dialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The App and its current user are read before super.onCreate, and appUser is needed later
        // to resolve the chat partner from the uuid.
        app = (App)getApplication();
        appUser = app.getAppUser();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        // setupUI assigns context and every view field, so it must run before the dialog, adapter
        // and listeners below use them.
        setupUI(findViewById(R.id.activity_chat));
        textBoxMessage = "";
        dialog_progress = new ProgressDialog(context);
        dialog_progress.setMessage("Connecting ...");
        dialog_progress.setIndeterminate(true);
        dialog_progress.setCancelable(true);
        dialog_progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.cancel();
                new AppAlertDialog(context,"Your message might not be sent successfully");
            }
        });
        messageDisplayed = false;
        messageSent = false;

        // A shrinking bottom edge, for example when the soft keyboard opens, moves the list back
        // to its last message after 100 ms so the newest message stays visible.
        messageListView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (bottom < oldBottom) {
                    messageListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (messageListView.getAdapter().getItemCount()>0) {
                                messageListView.scrollToPosition(messageListView.getAdapter().getItemCount()-1);
                            }
                        }
                    }, 100);
                }
                // Any layout pass counts as the new message being on screen; if the send was
                // already acknowledged, both conditions hold and the dialog closes here.
                messageDisplayed = true;
                if(messageSent && dialog_progress.isShowing()){
                    dialog_progress.dismiss();
                }
            }
        });

        String uuid = getIntent().getStringExtra("uuid");
        messagingService = ((App)getApplication()).getMessagingService();
        chatUser = appUser.findUser(uuid);
        if (chatUser == null) {
            Log.e(Tag, "Could not locate chatUser. uuid:" + uuid);
            finish();
        } else {

            String chatterName = chatUser.getCompname();
            chatTitle.setText(StringUtils.toTitleCase(chatterName));

            // The adapter groups the channel's read and unread lists, so older history and unseen
            // messages appear in one list.
            messageListAdaptor = new MessageGroupListAdaptor(chatUser.getOneOnOneChannel().getReadMessageList(), chatUser.getOneOnOneChannel().getUnreadMessageList());
            // Attach the adapter to the listView.
            messageListView.setAdapter(messageListAdaptor);

            messageListLayoutManager = new LinearLayoutManagerWithSmoothScroller(this.context);
            messageListView.setLayoutManager(messageListLayoutManager);
            // If scrolling to the end throws, the layout manager is set to stack from the end,
            // which also opens on the last message.
            try {
                if (messageListAdaptor.getItemCount() > 0) {
                    messageListView.scrollToPosition(messageListAdaptor.getItemCount() - 1);
                }
            } catch (Exception e) {
                messageListLayoutManager.setStackFromEnd(true);
            }

            // An empty established channel name means chat is not yet authorized: input stays
            // disabled and the progress bar shows until one of the two ChatAuthService callbacks
            // arrives.
            if (chatUser.getOneOnOneChannel().getEstablishedChatChannelName().isEmpty()) {
                Log.i(Tag, "Getting Chat Authorization for: " + chatUser.getUuid());
                progressBar.setVisibility(View.VISIBLE);
                ChatAuthService.submitOneOnOneChatRequest(RequestTAG, app.getRequestQueue(), app.getAuthenticationApiBaseUrl(), appUser, this, chatUser.getUuid());
                textMessageEdit.setEnabled(false);
            } else {
                startChat();
            }
        }
    }

    @Override
    protected void onResume() {
        // Restores the draft saved in onPause or before a send.
        textMessageEdit.setText(textBoxMessage);
        app = (App)getApplication();
        // Runs only while the App flag says the device is offline; it probes Wi-Fi and mobile
        // networks directly to see whether the flag is stale.
        if(app.getIsInternetOn()==false){
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            // Both lookups returning null leaves the offline flag as it is and the screen stays
            // open.
            if (wifi==null && mobile==null) {
                app.setIsInternetOn(false);
                // not connected to the internet
            } else {
                // A connected network while the flag says offline makes the session restart: the
                // user is logged out, main-screen requests are cancelled, the background, message
                // and messaging services stop, and StartupActivity is opened in place of this
                // screen.
                if ((wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected())) {
                    app.setIsInternetOn(true);
                    app.logOut();
                    app.getRequestQueue().cancelAll("MainActivity/Requests");
                    //Terminate connections completely
                    app.getBackgroundTasksController().stop();
                    app.getMessageController().stop();
                    app.getMessagingService().stop(false);
                    finish();
                    Intent intent = new Intent(this, StartupActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            }

        }
        super.onResume();
    }

    /**
     * Registers this screen for user data changes, subscribes to the established channel and
     * enables input; on a subscription failure it shows the error and finishes.
     */
    private void startChat() {
        App app = (App) getApplication();
        appUser.addChatUserDataChangeListener(Tag, this);
        MessagingService messagingService = app.getMessagingService();
        try {
            messagingService.addChannelToSubscription(chatUser.getOneOnOneChannel().getEstablishedChatChannelName(), true);
        } catch (Exception e) {
            new AppAlertDialog(context,"Could not subscribe to messages :"+e.getMessage());
            finish();
        }
        textMessageEdit.setEnabled(true);

        // With existing messages, the list glides to the last one once chat is live.
        if (messageListAdaptor.getItemCount()>0) {
            messageListView.smoothScrollToPosition(messageListAdaptor.getItemCount()-1);
        }
    }

    @Override
    public void onDestroy() {
        App app = (App) getApplication();
        super.onDestroy();
        // Cancels a still-pending authorization request so its callback does not act on a
        // destroyed screen, then drops the listeners registered under Tag.
        app.getRequestQueue().cancelAll(RequestTAG);
        appUser.removeChatUserDataChangeListener(Tag);
        MessagingService messagingService = app.getMessagingService();
        messagingService.removeMessageReceiver(Tag);
        messagingService.removeErrorReceiver(Tag);
    }

    @Override
    protected void onPause() {
        // Keeps the trimmed draft for onResume.
        textBoxMessage = textMessageEdit.getText().toString().trim();
        super.onPause();
    }

    private void setupUI(View view) {
        context = this;
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        chatTitle = findViewById(R.id.chatTitle);
        sendButton = findViewById(R.id.sendButton);
        textMessageEdit = findViewById(R.id.textMessageEdit);
        userInfoIcon = findViewById(R.id.userInfoIcon);
        messageListView = findViewById(R.id.messageList);
        // Looked up through the root view passed in, while the other views come from the activity.
        progressBar = view.findViewById(R.id.progressBar);
        swipeContainer = findViewById(R.id.swipeContainer);

        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        // The back arrow simply finishes the screen.
        toolbar.setNavigationIcon(R.drawable.back_arrow_grey);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });

        setupEventListeners();
    }


    /**
     * Sends the input text when it is non-blank, the user is in session and the messaging service
     * is ready; otherwise it returns at once for blank text or shows a message about missing user
     * details.
     */
    private void sendMessage() {
        if (textMessageEdit.getText().toString().trim().isEmpty()) {
            return;
        }
        App app = (App)getApplication();
        if (app.getAppUser().isUserInSession() && messagingService.getReadyToMessage()) {
            //Firebase Analytic Event tracker
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            Bundle bundle = new Bundle();
            bundle.putString("sendMessage_function",chatUser.getCompname());
            mFirebaseAnalytics.logEvent("SendMessage",bundle);
            // A user not allowed to send is offered renewal with the login warning message instead
            // of sending.
            if(app.getAppUser().isAllowedToSendMessages()==false){
                String renewalMessage = app.getAppUser().getLoginWarningMessage();
                AppAlertDialog.promptForRenewel(this.context, ChatActivity.this, this.getClass(),renewalMessage);
            }else {
                if(app.getIsInternetOn()==true){
                    MessagingService messagingService = app.getMessagingService();

                    Map<String, Object> messageMap = ChatMessage.createMessageContentKeyPairs(
                        textMessageEdit.getText().toString(),
                        app.getAppUser());

                    // The current item count is passed as the message index, which the service
                    // hands back in onSendMessageOk or onSendMessageError.
                    int messageIndex = messageListAdaptor.getItemCount();
                    textBoxMessage = textMessageEdit.getText().toString().trim();
                    // Both flags are reset before sending so the timer judges only this message's
                    // acknowledgement and display.
                    messageDisplayed = false;
                    messageSent = false;
                    messagingService.sendMessage(chatUser.getOneOnOneChannel().getEstablishedChatChannelName(), messageMap, messageIndex, this);
                    // Checks the dialog state half a second later; 0.5 becomes a 500 ms delay.
                    timerDelayRemoveDialog(0.5,dialog_progress);
                }
                else {
                    textBoxMessage = textMessageEdit.getText().toString().trim();
                    // Keeps the draft, then runs onResume directly to re-probe connectivity; only
                    // if the flag is still offline afterwards does the alert appear.
                    onResume();
                    if(app.getIsInternetOn()==false){
                        new AppAlertDialog(context,
                            "Device is not Connected to the Internet");
                    }
                }

            }
        }else {
            new AppAlertDialog(context,
                "User Details not fetched till now .This could be because of Slow/No Internet Connection," +
                    "Please try Chat after Some time");
        }

    }

    /**
     * Checks once after time seconds and may show the dialog and check again 5 seconds later, so
     * the check repeats while the conditions hold. With the device offline a showing dialog is
     * closed and an offline alert appears.
     */
    public void timerDelayRemoveDialog(double time, ProgressDialog dialog) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // A chat left or destroyed meanwhile shows no dialog.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                Log.i("messageDisplayed",messageDisplayed.toString());
                Log.i("messageSent",messageSent.toString());

                if(app.getIsInternetOn()==false){
                    if(dialog.isShowing()){
                        dialog.dismiss();
                        new AppAlertDialog(context,
                            "Device is not Connected to the Internet");
                    }
                }
                else {
                    // Acknowledged but not yet displayed: the progress dialog is shown unless the
                    // error alert is already visible, and checked again in 5 seconds.
                    if(dialog.isShowing()==false && messageDisplayed==false && messageSent==true) {
                        if(ChatActivity.this.dialog!=null){
                            if(ChatActivity.this.dialog.isShowing()==false){
                                dialog.show();
                                timerDelayRemoveDialog(5,dialog);
                            }
                        }
                        else {
                            dialog.show();
                            timerDelayRemoveDialog(5,dialog);
                        }

                    }
                    else if(messageDisplayed==true && messageSent==false)
                    {
                        if(dialog.isShowing()==false){
                            dialog.show();
                            timerDelayRemoveDialog(5,dialog);
                        }

                    }
                }

            }
        }, (long)(time*1000));
    }

    private void setupEventListeners() {
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                sendMessage();
            }
        });

        // Reaching the last item while unread messages exist clears them and reports a
        // READ_MESSAGE update for this user, so unread messages count as read only once scrolled
        // into view.
        messageListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int itemCount = messageListAdaptor.getItemCount();
                if (itemCount <= 0) {
                    return;
                }
                int firstVisiblePosition = messageListLayoutManager.findFirstVisibleItemPosition();
                int lastVisiblePosition = messageListLayoutManager.findLastVisibleItemPosition();

                if (lastVisiblePosition == itemCount - 1 &&
                    chatUser.getOneOnOneChannel().getUnreadMessageList().size() > 0) {
                    chatUser.getOneOnOneChannel().clearAllUnreadMessages();
                    appUser.updateUser(IChatUserDataChangeListener.UpdateType.READ_MESSAGE, chatUser, true);
                }
            }
        });

        textMessageEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the IME send action sends; other editor actions are left to the default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendMessage();
                    handled = true;
                }
                return  handled;
            }
        });

        // Touching the list hides the keyboard and clears input focus, and returning false lets
        // the list still handle the touch for scrolling.
        messageListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                KeyboardManager.hideKeyboard(ChatActivity.this, v);
                textMessageEdit.clearFocus();
                return false;
            }
        });

        textMessageEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On gaining focus, the last item is refreshed and scrolled to so the newest
                // message stays visible above the keyboard.
                if (hasFocus) {
                    int itemCount = messageListAdaptor.getItemCount();
                    int position = itemCount-1;
                    if (position >= 0) {
                        messageListAdaptor.notifyItemChanged(position);
                        messageListView.smoothScrollToPosition(position);
                    }
                }
            }
        });

        userInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(ChatActivity.this, UserInfoActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // UserInfoActivity gets the same uuid this screen was opened with.
                intent.putExtra("uuid", chatUser.getUuid());
                startActivity(intent);
            }
        });

        // Pull-to-refresh loads older history on a background thread.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new OldMessagesRetrieval().execute();
            }
        });
    }

    /**
     * Fetches older messages for chatUser in doInBackground and stops the refresh spinner in
     * onPostExecute, which runs on the UI thread; new messages reach the list through the
     * data-change listener, not through this task's result.
     */
    private class OldMessagesRetrieval extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {
        }
        protected String doInBackground(String...arg0) {
            app.getMessageController().getOlderMessagesFromHistory(chatUser);
            return "Executed";
        }
        protected void onProgressUpdate(Void... values) {
        }
        protected void onPostExecute(String result) {
            swipeContainer.setRefreshing(false);
        }
    }

    @Override
    public void onOneOnOneChatRequestCompletion(String channelName) {
        progressBar.setVisibility(View.GONE);
        Log.i(Tag, "Got Chat Authorization for: " + channelName);
        appUser.updateOneOnOneChannel(chatUser, channelName, true, IChatUserDataChangeListener.UpdateType.CHAT_AUTHORIZED);

        //Load latest messages from history as messages may have been recieved while offline.
        App app = (App) getApplication();
        app.getMessageController().getLatestMessagesFromHistory(chatUser);
        startChat();
    }

    @Override
    public void onChatAuthRequestError(int errorCode, IChatAuthResponseReceiver.ErrorCategory errorCategory, String errorMessage, IChatAuthResponseReceiver.RequestType requestType, JSONObject requestBody) {
        progressBar.setVisibility(View.GONE);
        if((errorCategory == IChatAuthResponseReceiver.ErrorCategory.AuthServerError)||(errorCategory == IChatAuthResponseReceiver.ErrorCategory.AuthFailureError)||((errorCategory == IChatAuthResponseReceiver.ErrorCategory.InternalApplicationError))){
            //Get login and uuid
            try {
                requestBody.put("login",appUser.getLogin());
                requestBody.put("errorUrl",requestType);
                requestBody.put("errorMessage",errorMessage);
                ChatAuthService.submitRequest(IChatAuthResponseReceiver.RequestType.ERROR_LOGGING, "ERROR_LOGGING", app.getRequestQueue()
                    ,app.getAuthenticationApiBaseUrl(), appUser, ChatActivity.this, requestBody);
            }
            catch (JSONException e){
                Log.e("JSON error","jSON Object not created");
            }
        }
        // The error alert is shown only while this window has focus, but the screen finishes
        // either way.
        if (hasWindowFocus()) {

            new AppAlertDialog(context,"Could not authorize chat with the user. error:"+errorMessage);
        }
        finish();
    }

    @Override
    public void onChatUserContentChange(UpdateType updateType, UpdateResult updateResult, ChatUser user, ChatMessage message) {
        if (user != chatUser) {
            return;
        }
        if (updateType == UpdateType.ADDED_NEW_READ_MESSAGE || updateType == UpdateType.ADDED_NEW_UNREAD_MESSAGE) {
            int position = messageListAdaptor.insert(message);
            messageListView.smoothScrollToPosition(position);
        }
    }

    @Override
    public void onGroupContentChange(UpdateType updateType, UpdateResult updateResult, Channel group, ChatMessage message) {
    }

    @Override
    public void onGroupListChange() {
    }

    @Override
    public void onChatUserRemoved(ChatUser user) {
        // The partner was removed from the user's list, so the chat closes.
        Log.i(Tag, "Removed chatUser. uuid:" + user.getUuid());
        finish();
    }

    @Override
    public void onSendMessageError(int index, String errorMessage, PNStatus status) {
        if (!isFinishing()) {
            Log.e(Tag, "Error sending message: " + index);
            app.setIsInternetOn(false);
            if(dialog_progress.isShowing()){
                dialog_progress.dismiss();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error Messaging");
            builder.setCancelable(false);
            builder.setMessage("Sorry there was an error getting data from the Internet.\nNetwork Unavailable!");

            builder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            dialog = builder.create();

            dialog.show();
        }

    }

    @Override
    public void onSendMessageOk(int index) {
        // Each acknowledged send adds one to the user's sent-message total.
        appUser.incrementTotalMessagesSent();
        // The input is cleared only after the service acknowledges the send. A message already
        // displayed closes the progress dialog here; otherwise messageSent lets the next layout
        // pass close it.
        textMessageEdit.setText("");
        messageSent = true;
        if (messageDisplayed && dialog_progress.isShowing()) {
            dialog_progress.dismiss();
        }
    }

    @Override
    public void onChatRoomRemoveRequestComplete(String channelName) {

    }
}
