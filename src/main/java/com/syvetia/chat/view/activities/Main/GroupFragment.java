/*
 * Rows are read directly from AppUser's group list and group-channel map, with no list of their
 * own. A data-change listener registered under Tag redraws them, and onDestroy removes it. Tapping
 * a group the user belongs to opens GroupChatActivity; tapping any other group offers to join. A
 * join keeps the group in joiningGroup until joinGroupMemberCompletion marks the membership,
 * subscribes to the channel, requests its unread count and redraws.
 */
package com.syvetia.chat.view.activities.Main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvetia.chat.R;
import com.syvetia.chat.model.App;
import com.syvetia.chat.model.Channel;
import com.syvetia.chat.model.ChatMessage;
import com.syvetia.chat.model.IChatUserDataChangeListener;
import com.syvetia.chat.model.users.AppUser;
import com.syvetia.chat.model.users.ChatUser;
import com.syvetia.chat.service.ChatAuthService;
import com.syvetia.chat.service.IChatAuthResponseReceiver;
import com.syvetia.chat.service.IGroupChatRequestCompletion;
import com.syvetia.chat.utils.StringUtils;
import com.syvetia.chat.view.activities.Chat.GroupChatActivity;
import com.syvetia.chat.view.activities.Main.GroupChatModel.Groups;
import com.syvetia.chat.view.utils.AppAlertDialog;
import com.syvetia.chat.view.utils.ItemClickSupport;

import org.json.JSONObject;

/**
 * Groups tab: every group with the unread count of its channel; a tap opens a member group's chat
 * or offers to join the group.
 */
public class GroupFragment extends Fragment implements IChatUserDataChangeListener, IGroupChatRequestCompletion {

    /**
     * Tag also serves as the key for the listener registration in AppUser.
     */
    private static final String Tag = "go4GroupChat:GroupFragment";
    private static final String RequestTAG = "Groups/Join";
    App app;
    AppUser appUser;
    RecyclerView groupListView;
    GroupListAdapter groupListAdapter;
    /**
     * Holds the group whose join is in flight. It is set when the user confirms and cleared on
     * success or error, and only one is held, so a second join before the first answer replaces
     * it.
     */
    Groups joiningGroup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group, container, false);
        app = (App) getActivity().getApplication();
        appUser = app.getAppUser();
        groupListView = view.findViewById(R.id.group_list);
        groupListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        groupListAdapter = new GroupListAdapter();
        groupListView.setAdapter(groupListAdapter);
        ItemClickSupport.addTo(groupListView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                // Positions index getGroupList directly, so a tap on a position outside the
                // current list is ignored.
                if (position >= 0 && position < appUser.getGroupList().size()) {
                    onGroupClicked(appUser.getGroupList().get(position));
                }
            }
        });
        appUser.addChatUserDataChangeListener(Tag, this);
        return view;
    }

    @Override
    public void onDestroy() {
        // Cancels pending join requests and stops listening, so no callback redraws this fragment
        // after it is gone.
        super.onDestroy();
        app.getRequestQueue().cancelAll(RequestTAG);
        appUser.removeChatUserDataChangeListener(Tag);
    }

    private void onGroupClicked(final Groups group) {
        if (group.getIsMember()) {
            Intent intent = new Intent(getActivity(), GroupChatActivity.class);
            // Uses the same extra keys that GroupInfoActivity reads.
            intent.putExtra("groupName", group.getGroupName());
            intent.putExtra("channelName", group.getChannel_name());
            startActivity(intent);
            return;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle("Join " + StringUtils.toTitleCase(group.getGroupName()) + "?");
        // With a null listener, Cancel only closes the dialog.
        dialog.setNegativeButton("Cancel", null);
        dialog.setPositiveButton("Join", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                joiningGroup = group;
                ChatAuthService.joinGroupMember(IChatAuthResponseReceiver.RequestType.JOIN_GROUP_MEMBER, RequestTAG,
                        app.getRequestQueue(), app, GroupFragment.this, group.getGroupName());
            }
        });
        dialog.create().show();
    }

    @Override
    public void joinGroupMemberCompletion(boolean success) {
        // A failed join, or a completion with no group held, changes nothing, and the row keeps
        // showing "Join".
        if (!success || joiningGroup == null) {
            return;
        }
        String channelName = joiningGroup.getChannel_name();
        Log.i(Tag, "Joined group: " + joiningGroup.getGroupName() + " channel:" + channelName);
        joiningGroup.setIsMember(true);
        // AppUser's membership and channel records are updated before the messaging service
        // subscribes to the channel and fetches its unread count.
        appUser.joinMember(channelName);
        appUser.createNewlyJoinedChannelGroup(channelName);
        app.getMessagingService().subscribeJoinedChannelGroup(channelName);
        app.getMessagingService().groupUnReadMsgCntForChannel(channelName);
        // Cleared so that a repeated completion does nothing.
        joiningGroup = null;
        groupListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onChatAuthRequestError(int errorCode, IChatAuthResponseReceiver.ErrorCategory category, String errorMessage,
                                       IChatAuthResponseReceiver.RequestType requestType, JSONObject serverResponseOrTextualError) {
        // Cleared so that a later completion is not applied to this group.
        joiningGroup = null;
        new AppAlertDialog(getActivity(), "Could not join the group. error:" + errorMessage);
    }

    @Override
    public void getGroupListCompletion(String serverReponse) {
    }

    @Override
    public void getGroupMemberInfoCompletion(String serverReponse) {
    }

    @Override
    public void deleteGroupMemberCompletion(boolean success) {
    }

    @Override
    public void onGroupListChange() {
        // Rows read their text from AppUser at bind time, so both group-list and group-content
        // changes simply redraw every row.
        groupListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onGroupContentChange(UpdateType updateType, UpdateResult updateResult, Channel chatGroup, ChatMessage message) {
        groupListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onChatUserContentChange(UpdateType updateType, UpdateResult updateResult, ChatUser chatUSer, ChatMessage message) {
    }

    @Override
    public void onChatUserRemoved(ChatUser chatUser) {
    }

    /**
     * Both the count and the rows come from AppUser on every call, so the adapter holds no list of
     * its own.
     */
    class GroupListAdapter extends RecyclerView.Adapter<GroupListAdapter.GroupViewHolder> {

        class GroupViewHolder extends RecyclerView.ViewHolder {
            TextView groupName;
            TextView groupStatus;

            GroupViewHolder(View itemView) {
                super(itemView);
                groupName = itemView.findViewById(R.id.group_name);
                groupStatus = itemView.findViewById(R.id.group_status);
            }
        }

        @Override
        public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new GroupViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.group_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(GroupViewHolder holder, int position) {
            Groups group = appUser.getGroupList().get(position);
            holder.groupName.setText(StringUtils.toTitleCase(group.getGroupName()));
            Channel channel = appUser.getGroupChatChannel().get(group.getChannel_name());
            // The status shows "Join" for a non-member. For a member whose channel has unread
            // messages it shows the number, so 3 shows "3". Otherwise, including when no channel
            // entry exists yet, it is blank.
            if (!group.getIsMember()) {
                holder.groupStatus.setText("Join");
            } else if (channel != null && channel.getUnreadMsgCount() > 0) {
                holder.groupStatus.setText(String.valueOf(channel.getUnreadMsgCount()));
            } else {
                holder.groupStatus.setText("");
            }
        }

        @Override
        public int getItemCount() {
            return appUser.getGroupList().size();
        }
    }
}
