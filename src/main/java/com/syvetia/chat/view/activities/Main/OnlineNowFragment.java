/*
 * Lists the chat users who are online, keeps that list in step with change events from the app
 * user, and lets the user remove an entry. It listens to the app user under its Tag from
 * onCreateView until onDestroy, and tells the hosting activity it is ready from onActivityCreated
 * through OnCompleteListener. The host then forwards controller status messages to
 * showStatusMessage, which toggles the progress bar and clears a title view in the activity's
 * layout.
 */
package com.syvetia.chat.view.activities.Main;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvetia.chat.R;
import com.syvetia.chat.controller.IControllerStatusNotifier;
import com.syvetia.chat.model.Channel;
import com.syvetia.chat.model.ChatMessage;
import com.syvetia.chat.model.IChatUserDataChangeListener;
import com.syvetia.chat.model.users.ChatUser;
import com.syvetia.chat.service.ChatAuthService;

import java.util.HashSet;

public class OnlineNowFragment extends BaseUserListFragment {

    private static final String Tag = "go4Chat:OnlineNow";
    private static final String RequestTAG = "Chats/Remove";
    OnCompleteListener viewReadyNotificationReceiver;
    private ProgressBar progressBar;
    private TextView topTitleMsgView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnCompleteListener; otherwise this cast throws
        // ClassCastException on attach.
        viewReadyNotificationReceiver = (OnCompleteListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_onlinenow, container, false);
        this.progressBar = view.findViewById(R.id.progressBar);
        // Looked up in the activity's layout, not this fragment's, so the activity must contain
        // topTitleMsg.
        this.topTitleMsgView = getActivity().findViewById(R.id.topTitleMsg);
        // The list starts empty and is filled by change events.
        HashSet<ChatUser> chatChannels = new HashSet<ChatUser>();
        setupUI(view, chatChannels);
        // Registered under Tag, the same key onDestroy removes.
        appUser.addChatUserDataChangeListener(Tag, this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // MainActivity reacts by starting messaging and background tasks.
        viewReadyNotificationReceiver.onComplete(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        appUser.removeChatUserDataChangeListener(Tag);
    }

    @Override
    public void onChatUserContentChange(IChatUserDataChangeListener.UpdateType type,
                                        IChatUserDataChangeListener.UpdateResult result, ChatUser chatUser, ChatMessage message) {
        // Events about the app user itself are ignored.
        if (chatUser.getUuid().equals(appUser.getUuid())) {
            return;
        }
        Log.d(Tag, "onChatUserContentChange: " + " login:" + chatUser.getLogin() + " online:" + chatUser.isOnline() + " unread:" + chatUser.getOneOnOneChannel().getUnreadMessageList().size());
        // Update the chatUser if he is already in the display list
        if (userListAdapter.Update(chatUser)) {
            // If user exists in the display list and now he is offline then
            // remove from the display list
            if (!chatUser.isOnline()) {
                userListAdapter.Remove(chatUser);
            }
        } else {
            // If the chatUser was new, then add only he is online
            if (chatUser.isOnline()) {
                userListAdapter.Insert(chatUser);
            }
        }
    }

    @Override
    public void onChatUserRemoved(ChatUser chatUser) {
        // Remove the user from the online list
        if (userListAdapter.Remove(chatUser)) {
            Log.i(Tag, "Removed Online chatUser. uuid:" + chatUser.getUuid());
        }
    }

    @Override
    public void onGroupContentChange(IChatUserDataChangeListener.UpdateType type,
                                     IChatUserDataChangeListener.UpdateResult result, Channel chatChannel, ChatMessage message){

    }

    @Override
    public void onGroupListChange(){

    }
    public interface OnCompleteListener {
        public void onComplete(OnlineNowFragment sender);
    }


    /**
     * Fetching online users or user details shows the progress bar and the matching done states
     * hide it; finishing the online-user fetch also scrolls to the top after 1 second. A network
     * error hides the bar for NoInternetError and shows it for any other message, such as
     * Reconnecting...; its message must be non-null. Types not listed change nothing.
     */
    public void showStatusMessage(IControllerStatusNotifier.AlertType type, String message) {
        if (type == IControllerStatusNotifier.AlertType.GETTING_ALL_ONLINE_USERS) {
            progressBar.setVisibility(View.VISIBLE);
            topTitleMsgView.setText("");
        } else if (type == IControllerStatusNotifier.AlertType.GETTING_ALL_ONLINE_USERS_DONE) {
            progressBar.setVisibility(View.GONE);
            topTitleMsgView.setText("");
            scrollToTop(1);
        } else if (type == IControllerStatusNotifier.AlertType.GETTING_USER_DETAILS) {
            progressBar.setVisibility(View.VISIBLE);
            topTitleMsgView.setText("");
        } else if (type == IControllerStatusNotifier.AlertType.GETTING_USER_DETAILS_DONE) {
            progressBar.setVisibility(View.GONE);
            topTitleMsgView.setText("");
        } else if (type == IControllerStatusNotifier.AlertType.NETWORK_ERROR) {
            if(message.equals("NoInternetError")){
                progressBar.setVisibility(View.GONE);
            }else {
                progressBar.setVisibility(View.VISIBLE);
                topTitleMsgView.setText("");
            }
        }
    }

    @Override
    protected void onUserListItemRemovalRequest(int pos) {
        // A position with no user does nothing; otherwise the user is dropped locally first, then
        // a removal request naming their one-on-one channel's established name goes to the server
        // tagged Chats/Remove.
        ChatUser chatUser = userListAdapter.getUserFromDisplayList(pos);
        if (null != chatUser) {
            // Remove from the display list and the app user
            userListAdapter.Remove(chatUser);
            appUser.removeUser(chatUser);
            // send request to remove from server
            ChatAuthService.submitChatRemoveRequest(RequestTAG, app.getRequestQueue(), app.getAuthenticationApiBaseUrl(), this.appUser, null, chatUser.getOneOnOneChannel().getEstablishedChatChannelName());
        }
    }

    /**
     * The delay is in seconds, e.g. 1 becomes 1000 ms before scrolling to the first row.
     */
    public void scrollToTop(int delaySeconds){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                userListView.smoothScrollToPosition(0);
            }
        }, delaySeconds * 1000);
    }
}
