/*
 * Shows one group channel's messages and sends new ones to it. onCreate reads groupName and
 * channelName from the launching intent, builds a MessageGroupListAdaptor from that channel's read
 * and unread lists held by the app user, registers as a chat-data listener and starts a background
 * fetch of older history. Incoming messages arrive through onGroupContentChange, which inserts
 * them into the adaptor and advances the stored read-till time token. Sends go through the
 * messaging service with this activity as the callback for onSendMessageOk and onSendMessageError.
 * The draft text survives pause and resume through textBoxMessage, and the composer is hidden once
 * the user is no longer a group member.
 */
package com.syvetia.chat.view.activities.Chat;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvetia.chat.R;
import com.syvetia.chat.model.App;
import com.syvetia.chat.model.Channel;
import com.syvetia.chat.model.ChatMessage;
import com.syvetia.chat.model.IChatUserDataChangeListener;
import com.syvetia.chat.model.users.AppUser;
import com.syvetia.chat.model.users.ChatUser;
import com.syvetia.chat.service.IMessageSendNotificationReceiver;
import com.syvetia.chat.utils.StringUtils;
import com.syvetia.chat.view.activities.GroupInfoActivity;
import com.syvetia.chat.view.activities.Login.StartupActivity;
import com.syvetia.chat.view.activities.Main.GroupChatModel.Groups;
import com.syvetia.chat.view.utils.AppAlertDialog;
import com.syvetia.chat.view.utils.KeyboardManager;
import com.syvetia.chat.view.utils.LinearLayoutManagerWithSmoothScroller;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pubnub.api.models.consumer.PNStatus;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class GroupChatActivity extends AppCompatActivity implements
        IChatUserDataChangeListener, IMessageSendNotificationReceiver {

    /**
     * Draft text, saved trimmed in onPause and put back into the edit box by onResume; sendMessage
     * also stores the trimmed text here before sending.
     */
    String textBoxMessage;
    MessageGroupListAdaptor messageListAdaptor;
    LinearLayoutManagerWithSmoothScroller messageListLayoutManager;
    Toolbar toolbar;
    TextView chatTitle;
    AlertDialog dialog;

    private Context context = null;
    private Button sendButton;
    TextView textMessageEdit;
    RecyclerView messageListView;

    /**
     * Used both as the log tag and as the key under which this activity registers, and later
     * removes, itself as a chat-data listener on the app user.
     */
    private static final String Tag = "go4Chat:GroupChat";

    AppUser appUser;
    App app;

    private ProgressBar progressBar;

    SwipeRefreshLayout swipeContainer;
    /**
     * Wall-clock milliseconds at which the last history fetch started; the swipe-refresh listener
     * compares against it to throttle pulls.
     */
    private long startTimeToken;
    ImageView userInfoIcon;
    RelativeLayout relativeLayout;
    /**
     * Set to true when a swipe refresh starts a fetch and not reset anywhere here; while true,
     * historic messages inserted by onGroupContentChange do not scroll the list.
     */
    boolean isPull = false;
    /**
     * Sorted index of the last message inserted by onGroupContentChange.
     */
    int position = 0;
    String groupName = null;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Key into the app user's group channel map and the channel passed to send and history calls,
     * taken from the intent extra.
     */
    String channelName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // app and appUser must be set first, because the listener registration and the adaptor
        // construction below both dereference appUser.
        app = (App) getApplication();
        appUser = app.getAppUser();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_chat);
        // setupUI assigns context and every view field, so it must run before any line below
        // touches messageListView, chatTitle or textMessageEdit.
        setupUI(findViewById(R.id.activity_group_chat));
        textBoxMessage = "";
        relativeLayout = findViewById(R.id.relativeLayoutSendMessage);
        appUser.addChatUserDataChangeListener(Tag, this);
        messageListView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop,
                                       int oldRight, int oldBottom) {
                // When the list's bottom edge moves up, as when the soft keyboard opens, wait 100
                // ms for layout to settle, then smooth-scroll to the last item so the newest
                // message stays visible.
                if (bottom < oldBottom) {
                    messageListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Skips the scroll on an empty list, where the last index would be -1.
                            if (messageListView.getAdapter().getItemCount() > 0) {
                                messageListView.smoothScrollToPosition(
                                        messageListView.getAdapter().getItemCount() - 1);
                            }
                        }
                    }, 100);
                }
            }
        });

        Intent intent = getIntent();
        // groupName is matched case-insensitively against the user's group list, and channelName
        // selects the channel whose lists seed the adaptor below.
        this.groupName = intent.getStringExtra("groupName");
        this.channelName = intent.getStringExtra("channelName");
        chatTitle.setText(StringUtils.toTitleCase(groupName));
        chatTitle.setOnClickListener(new View.OnClickListener() {

            /**
             * If User is Active User for the group then only the user is allowed
             * to see the group members info
             */
            @Override
            public void onClick(View v) {
                // This loop has no break, so each group whose name matches and whose user is a
                // member starts its own GroupInfoActivity.
                List<Groups> listGroups = app.getAppUser().getGroupList();
                for (int i = 0; i < listGroups.size(); i++) {
                    Groups currentGroup = listGroups.get(i);
                    if (currentGroup.getGroupName().equalsIgnoreCase(groupName)) {
                        if (currentGroup.getIsMember()) {
                            Intent intent = new Intent(context, GroupInfoActivity.class);
                            intent.putExtra("groupName", groupName);
                            intent.putExtra("channelName", channelName);
                            startActivity(intent);
                        }
                    }
                }
            }
        });
        // The adaptor adds every message of both lists into its own sorted list at construction;
        // later messages reach it only through insert calls from onGroupContentChange.
        messageListAdaptor = new MessageGroupListAdaptor(appUser.getGroupChatChannel()
                .get(channelName).getReadMessageList(), appUser.getGroupChatChannel()
                .get(channelName).getUnreadMessageList());
        messageListView.setAdapter(messageListAdaptor);
        // With no item animator, rows inserted through the sorted list's callbacks appear without
        // animation.
        messageListView.setItemAnimator(null);
        messageListLayoutManager = new LinearLayoutManagerWithSmoothScroller(context);
        messageListView.setLayoutManager(messageListLayoutManager);
        // If the initial scroll throws, the layout manager falls back to stacking from the end so
        // the bottom of the list is still shown.
        try {
            if (messageListAdaptor != null && messageListAdaptor.getItemCount() > 0) {
                messageListView.scrollToPosition(messageListAdaptor.getItemCount());
            }
        } catch (Exception e) {
            messageListLayoutManager.setStackFromEnd(true);
        }
        // true asks for a scroll to the end after starting the fetch and marks this as a first
        // load rather than a pull.
        startBackGroundService(true);

    }

    @Override
    protected void onResume() {
        // Restores the draft saved by onPause; sendMessage also calls onResume directly, so this
        // runs outside the lifecycle as well.
        textMessageEdit.setText(this.textBoxMessage);
        /*
         * If user has unsubscribed to the group or is exGroupmember then disable the chat view
         */
        List<Groups> listGroups = app.getAppUser().getGroupList();
        // The first matching group with isMember false hides both the send bar and the info icon
        // and ends the loop; nothing in this class shows them again.
        for (int i = 0; i < listGroups.size(); i++) {
            Groups currentGroup = listGroups.get(i);
            if (currentGroup.getGroupName().equalsIgnoreCase(this.groupName)) {
                if (currentGroup.getIsMember() == false) {
                    relativeLayout.setVisibility(View.GONE);
                    userInfoIcon.setVisibility(View.GONE);
                    break;
                }
            }
        }
        app = (App) getApplication();
        // The networks are only queried when the app already believes it is offline.
        if (!app.getIsInternetOn())//for additional check
        {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // With neither Wi-Fi nor mobile info at all, the app stays marked offline.
            if (wifiNetwork == null && mobileNetwork == null) {
                app.setIsInternetOn(false);
            } else {
                // If either network now reports connected, the app logs out, stops the message
                // controller and messaging service, closes this screen and opens StartupActivity,
                // so coming back online goes through a fresh startup.
                if ((wifiNetwork != null && wifiNetwork.isConnected()) || (mobileNetwork != null && mobileNetwork.isConnected())) {
                    app.setIsInternetOn(true);
                    app.logOut();
                    app.getMessageController().stop();
                    app.getMessagingService().stop(false);
                    finish();
                    Intent intent = new Intent(this,
                            StartupActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            }
        }
        // Scrolls to the last index, and does nothing on an empty list.
        if (messageListAdaptor != null && messageListAdaptor.getItemCount() > 0)
            messageListView.scrollToPosition(messageListAdaptor.getItemCount() - 1);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters under the same Tag used in onCreate, so the app user stops calling back into
        // a destroyed activity.
        appUser.removeChatUserDataChangeListener(Tag);


    }

    @Override
    protected void onPause() {
        // Saves the trimmed draft so onResume can restore it.
        this.textBoxMessage = textMessageEdit.getText().toString().trim();
        super.onPause();
    }

    /**
     * Assigns context and finds each view used by the activity, styles the toolbar, then installs
     * the event listeners; progressBar is looked up through root, the rest through the activity.
     */
    private void setupUI(View root) {
        context = this;
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        chatTitle = findViewById(R.id.chatTitle);
        sendButton = findViewById(R.id.sendButton);

        textMessageEdit = findViewById(R.id.textMessageEdit);
        userInfoIcon = findViewById(R.id.userInfoIcon);
        messageListView = findViewById(R.id.messageList);

        progressBar = root.findViewById(R.id.progressBar);
        swipeContainer = findViewById(R.id.swipeContainer);
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            // The toolbar's own chatTitle view carries the group name, so the default action bar
            // title is hidden.
            getSupportActionBar().setDisplayShowTitleEnabled(false);

        }
        toolbar.setNavigationIcon(R.drawable.back_arrow_grey);
        // The toolbar back arrow, like onBackPressed, simply finishes this activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });

        // Listeners are attached last, after every view field they reference has been assigned.
        setupEventListeners();
    }

    @Override
    public void onBackPressed() {
        this.finish();

    }


    private void sendMessage() {
        // Blank or whitespace-only input is ignored without any message.
        if (textMessageEdit.getText().toString().trim().isEmpty())
            return;

        // For a user in session there are three outcomes: a user not allowed to send is prompted
        // to renew, an online app sends, an offline app saves the draft and rechecks connectivity;
        // a user with no session only gets the connection alert.
        App app = (App) getApplication();
        if (app.getAppUser().isUserInSession()) {
            if (!app.getAppUser().isAllowedToSendMessages()) {
                String msg = app.getAppUser().getLoginWarningMessage();
                AppAlertDialog.promptForRenewel(context, this,
                        this.getClass(), msg);
            } else if (app.getIsInternetOn()) {
                // The item count before sending is handed to the messaging service with this
                // activity as callback; the edit box is cleared only in onSendMessageOk, so the
                // typed text stays on failure.
                int position = this.messageListAdaptor.getItemCount();
                this.textBoxMessage = this.textMessageEdit.getText().toString().trim();
                Log.i("message chat sending", textBoxMessage);
                Map<String, Object> messageContent = ChatMessage.createGrpMessageContentKeyPairs(
                        textMessageEdit.getText().toString(), app.getAppUser());
                // Each online send logs a SendMessage analytics event carrying the user's company
                // name.
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
                Bundle bundle = new Bundle();
                bundle.putString("sendMessage_function", appUser.getCompanyName());
                mFirebaseAnalytics.logEvent("SendMessage", bundle);


                app.getMessagingService().grpSendMessage(this.channelName, messageContent, position,
                        this);
            } else {
                this.textBoxMessage = textMessageEdit.getText().toString().trim();
                // Calling onResume reruns the connectivity check; if a network is found there, the
                // app logs out and restarts, otherwise the flag stays off and the alert below is
                // shown.
                onResume();
                if (!app.getIsInternetOn())
                {
                    new AppAlertDialog(context,
                            "Not able to send message" +
                                    "." + "This could be because of Slow/No Internet Connection," +
                                    "Please try Chat after Some time");
                }
            }
        } else {
            new AppAlertDialog(context,
                    "Not able to send message." +
                            "This could be because of Slow/No Internet Connection," +
                            "Please try Chat after Some time");
        }


    }

    private void setupEventListeners() {
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });


        messageListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int mInitialScroll = 0;


            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }
        });

        textMessageEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The keyboard's Send action sends the message and consumes the event; any other
                // action returns false and gets default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendMessage();
                    handled = true;
                }
                return handled;
            }
        });

        messageListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Touching the list hides the keyboard and drops focus from the edit box;
                // returning false lets the RecyclerView still handle the touch and scroll.
                KeyboardManager.hideKeyboard(GroupChatActivity.this, view);
                //Clear Focus from textbox
                textMessageEdit.clearFocus();
                return false;
            }
        });

        textMessageEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When the edit box gains focus the last row is rebound and scrolled into view; an
                // empty list gives lastPosition -1 and is skipped.
                if (hasFocus) {
                    int lastPosition = messageListAdaptor.getItemCount() - 1;
                    if (lastPosition >= 0) {
                        messageListAdaptor.notifyItemChanged(lastPosition);
                        messageListView.smoothScrollToPosition(lastPosition);
                    }
                }
            }
        });

        userInfoIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same membership check as the title click, but the loop stops after opening the
                // first matching member group.
                List<Groups> listGroups = app.getAppUser().getGroupList();
                for (int i = 0; i < listGroups.size(); i++) {
                    Groups currentGroup = listGroups.get(i);
                    if (currentGroup.getGroupName().equalsIgnoreCase(groupName)) {
                        if (currentGroup.getIsMember()) {
                            Intent intent = new Intent(context, GroupInfoActivity.class);
                            intent.putExtra("groupName", groupName);
                            intent.putExtra("channelName", channelName);
                            startActivity(intent);
                            break;
                        }
                    }
                }
            }
        });

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Example: with the last fetch started at 10000 ms, a pull at 10300 ms gives diff
                // 300 and only stops the spinner, while a pull at 10600 ms gives 600 and starts a
                // new history fetch.
                Long currentTimeToken = Calendar.getInstance().getTimeInMillis();
                long diff = (currentTimeToken - startTimeToken);
                if (diff > 500) {
                    //Ignore refreshes within half a second of the last load
                    isPull = true;
                    // false means no scroll to the end, so older messages loaded by the pull do
                    // not jump the view.
                    startBackGroundService(false);

                } else
                    swipeContainer.setRefreshing(false);

            }
        });
    }

    @Override
    public void onChatUserContentChange(IChatUserDataChangeListener.UpdateType updateType,
                                        IChatUserDataChangeListener.UpdateResult updateResult, ChatUser chatUser,
                                        ChatMessage chatMessage) {


    }

    @Override
    public void onChatUserRemoved(ChatUser chatUser) {
        Log.i(Tag, "Removed chatUser. uuid:" + chatUser.getUuid());
    }

    @Override
    public void onGroupListChange() {


    }

    @Override
    public void onGroupContentChange(UpdateType updateType, UpdateResult updateResult,
                                     Channel channel, ChatMessage chatMessage) {
        // Callbacks cover every channel; messages whose channel differs from this screen's,
        // ignoring case, are dropped.
        if (chatMessage.getChannel().equalsIgnoreCase(this.channelName)) {
            // Read messages are inserted and scrolled to, except historic ones once a pull has
            // happened, so paging back keeps the user's place.
            if (updateType == UpdateType.ADDED_NEW_READ_MESSAGE) {
                if (chatMessage != null) {
                    position = messageListAdaptor.insert(chatMessage);
                    if (chatMessage.isHistoricMessage()) {
                        if (!isPull)
                            messageListView.scrollToPosition(position);
                    } else
                        messageListView.scrollToPosition(position);
                    // Only the user's own messages move the read marker here, and only forward:
                    // the database entry and the channel's in-memory read-till time both take the
                    // newer token.
                    if (chatMessage.getPublisher().equalsIgnoreCase(appUser.getUuid())) {
                        if (chatMessage.getTimeToken() >
                                appUser.getGroupChatChannel().get(channelName).getReadMessagesTillTime()) {
                            appUser.getDatabaseHelper().UpdateCurrentTimeEntry(app.getAppUser().
                                            getUuid(),
                                    this.channelName, chatMessage.getTimeToken());
                            appUser.getGroupChatChannel().get(channelName).setReadMessagesTillTime
                                    (chatMessage.getTimeToken());
                        }
                    }
                }
            } else if (updateType == UpdateType.ADDED_NEW_UNREAD_MESSAGE) {
                // An unread message for the open channel is treated as read once shown: its token
                // is written to the database and the channel's read-till time, and the list
                // scrolls to it.
                if (chatMessage != null) {
                    position = messageListAdaptor.insert(chatMessage);
                    appUser.getDatabaseHelper().UpdateCurrentTimeEntry(app.getAppUser().
                                    getUuid(),
                            this.channelName, chatMessage.getTimeToken());
                    appUser.getGroupChatChannel().get(channelName).setReadMessagesTillTime
                            (chatMessage.getTimeToken());

                    messageListView.scrollToPosition(position);

                }

            }
        }
    }

    @Override
    public void onSendMessageOk(int position) {
        textMessageEdit.setText("");//when message is send clear the text view
    }


    @Override
    public void onSendMessageError(int errorCode, String errorMessage, PNStatus status) {
        // Skipped once the activity is finishing, since a dialog cannot be shown on a closing
        // window.
        if (!isFinishing()) {
            Log.e(Tag, "Error sending message: " + errorCode);
            // Marking the app offline sends the next send attempt down the offline branch and
            // makes the next onResume recheck the networks.
            app.setIsInternetOn(false);
            AlertDialog.Builder bld = new AlertDialog.Builder(this);
            bld.setTitle("Error Messaging");
            // Not cancelable, so the user must press Ok to dismiss it.
            bld.setCancelable(false);
            bld.setMessage("Sorry there was an error getting data from the Internet.\n" +
                    "Network Unavailable!");
            bld.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // The built dialog is kept in the dialog field before being shown.
            dialog = bld.create();
            dialog.show();
        }
    }

    private void startBackGroundService(Boolean scrollRequired) {
        // Records the start time used by the swipe-refresh throttle before the fetch begins.
        startTimeToken = Calendar.getInstance().getTimeInMillis();
        // The history request runs off the UI thread; this method returns at once and does not
        // wait for it.
        new OldMessagesRetrieval().execute(scrollRequired);
        textMessageEdit.setEnabled(true);
        // Only first loads scroll to the end; pulls pass false and keep the current position.
        if (scrollRequired) {
            if (messageListAdaptor.getItemCount() > 0) {
                messageListView.smoothScrollToPosition(messageListAdaptor.getItemCount());
            }
        }
    }

    //swipe pull to refresh
    private class OldMessagesRetrieval extends AsyncTask<Boolean, Void, String> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Boolean... params) {

            // The controller receives the user, channel and scroll flag; the returned string only
            // lets onPostExecute run and is ignored there.
            Boolean scrollRequired = params[0];

            app.getMessageController().getGroupOlderMessagesFromHistory(
                    appUser, channelName, scrollRequired);

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {

            // Runs on the UI thread after the fetch call returns and stops the swipe spinner for
            // first loads and pulls alike.
            swipeContainer.setRefreshing(false);

        }


        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }
}
