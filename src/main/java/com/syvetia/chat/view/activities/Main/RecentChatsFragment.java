package com.syvetia.chat.view.activities.Main;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvetia.chat.R;
import com.syvetia.chat.model.Channel;
import com.syvetia.chat.model.ChatMessage;
import com.syvetia.chat.model.IChatUserDataChangeListener;
import com.syvetia.chat.model.users.ChatUser;
import com.syvetia.chat.service.ChatAuthService;

/**
 * Chats tab: the user's one-on-one chats, and the total of their unread messages for the tab badge.
 */
public class RecentChatsFragment extends BaseUserListFragment {

    private static final String Tag = "go4Chat:RecentChats";
    private static final String RequestTAG = "Chats/Remove";
    ContentChangeListner contentChangeListner;

    public interface ContentChangeListner {
        void onUpdateUnreadCount(int updatedCount);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ContentChangeListner, or this cast throws on attach.
        contentChangeListner = (ContentChangeListner) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onlinenow, container, false);
        // The adapter takes a copy of the set. Later changes reach it through the notices below.
        setupUI(view, appUser.getOneOnOneChats());
        appUser.addChatUserDataChangeListener(Tag, this);
        // Sets the badge right away, not only after the first change.
        updateUnreadCount();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        appUser.removeChatUserDataChangeListener(Tag);
    }

    @Override
    public void onChatUserContentChange(UpdateType type, UpdateResult result, ChatUser chatUser, ChatMessage message) {
        // One notice covers new chats, new messages and dropped chats. A user in the set is
        // updated or added, and one no longer in it is removed.
        if (appUser.getOneOnOneChats().contains(chatUser)) {
            // Update returns false for a user not listed yet, so Insert adds it.
            if (!userListAdapter.Update(chatUser)) {
                userListAdapter.Insert(chatUser);
            }
        } else {
            userListAdapter.Remove(chatUser);
        }
        updateUnreadCount();
    }

    @Override
    public void onChatUserRemoved(ChatUser chatUser) {
        userListAdapter.Remove(chatUser);
        updateUnreadCount();
    }

    /**
     * A confirmed swipe drops the chat here (the removal notice takes it off the list) and on the
     * server.
     */
    @Override
    protected void onUserListItemRemovalRequest(int pos) {
        // pos indexes the filtered display list, not the full one. A stale position gives null and
        // nothing happens.
        ChatUser chatUser = userListAdapter.getUserFromDisplayList(pos);
        if (null != chatUser) {
            // Removed locally first, then on the server.
            appUser.removeUser(chatUser);
            ChatAuthService.submitChatRemoveRequest(RequestTAG, app.getRequestQueue(), app.getAuthenticationApiBaseUrl(), appUser, null, chatUser.getOneOnOneChannel().getEstablishedChatChannelName());
        }
    }

    @Override
    public void onGroupContentChange(UpdateType type, UpdateResult result, Channel chatChannel, ChatMessage message) {
    }

    @Override
    public void onGroupListChange() {
    }

    private void updateUnreadCount() {
        int total = 0;
        for (ChatUser chatUser : appUser.getOneOnOneChats()) {
            // The sum of unread messages over all chats, e.g. 2 + 0 + 3 = 5.
            total += chatUser.getOneOnOneChannel().getUnreadMessageList().size();
        }
        contentChangeListner.onUpdateUnreadCount(total);
    }
}
