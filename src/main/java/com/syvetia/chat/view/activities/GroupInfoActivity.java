/*
 * Shows a group's members and lets the user leave it. onCreate reads the group and channel names
 * from the intent, builds the list with an empty adapter and then asks ChatAuthService for the
 * members under RequestTAG. The answer arrives in getGroupMemberInfoCompletion, which marks who is
 * online from AppUser's knowledge and adds the rows. The leave button sends a delete request; its
 * completion unsubscribes from the channel, removes the group from AppUser's lists and returns to
 * MainActivity. Requests still pending under RequestTAG are cancelled in onDestroy.
 */
package com.syvetia.chat.view.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syvetia.chat.R;
import com.syvetia.chat.model.App;
import com.syvetia.chat.model.users.AppUser;
import com.syvetia.chat.model.users.ChatUser;
import com.syvetia.chat.service.ChatAuthService;
import com.syvetia.chat.service.IChatAuthResponseReceiver;
import com.syvetia.chat.service.IGroupChatRequestCompletion;
import com.syvetia.chat.utils.StringUtils;
import com.syvetia.chat.view.activities.Main.GroupChatModel.GroupMembers;
import com.syvetia.chat.view.activities.Main.GroupChatModel.Groups;
import com.syvetia.chat.view.activities.Main.GroupUserInfoAdapter;
import com.syvetia.chat.view.activities.Main.MainActivity;
import com.syvetia.chat.view.utils.AppAlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Members of the group named in the extras groupName and channelName, with a search by login and
 * a way to leave the group.
 */
public class GroupInfoActivity extends AppCompatActivity implements IGroupChatRequestCompletion, GroupUserInfoAdapter.Callback {
    private static final String Tag = "go4Chat:GroupInfo";
    private static final String RequestTAG = "GroupInfo/Requests";
    /**
     * Both are set in onCreate before setupUI or any request runs, and the callbacks below rely on
     * them.
     */
    App app;
    AppUser appUser;
    /**
     * groupName is the title and is sent with the leave request; channelName is sent with the
     * member request and is used to find the group in AppUser's lists.
     */
    String groupName;
    String channelName;
    GroupUserInfoAdapter groupUserInfoAdapter;
    SearchView searchMembers;
    Button leaveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (App) getApplication();
        appUser = app.getAppUser();
        groupName = getIntent().getStringExtra("groupName");
        channelName = getIntent().getStringExtra("channelName");
        setContentView(R.layout.activity_group_info);
        // setupUI has to run before the request, because the completion adds members to
        // groupUserInfoAdapter, which setupUI creates.
        setupUI();
        ChatAuthService.getGroupMemberInfo(IChatAuthResponseReceiver.RequestType.GET_GROUP_MEMBERS, RequestTAG,
                app.getRequestQueue(), app, this, channelName);
    }

    private void setupUI() {
        ((TextView) findViewById(R.id.chatTitle)).setText(StringUtils.toTitleCase(groupName));
        RecyclerView memberList = findViewById(R.id.group_members);
        memberList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts empty and gets rows only when the member reply is parsed.
        groupUserInfoAdapter = new GroupUserInfoAdapter(this, new ArrayList<GroupMembers>());
        groupUserInfoAdapter.setCallback(this);
        memberList.setAdapter(groupUserInfoAdapter);
        searchMembers = findViewById(R.id.search_chats);
        leaveButton = findViewById(R.id.buttonLeaveGroup);
        setupEventListeners();
    }

    private void setupEventListeners() {
        searchMembers.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting does nothing extra, because filtering already happens as the text
                // changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each change of the search text filters the adapter's rows again. Returning false
                // keeps the SearchView's default handling.
                groupUserInfoAdapter.getFilter().filter(newText);
                return false;
            }
        });
        leaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatAuthService.deleteGroupMember(IChatAuthResponseReceiver.RequestType.DELETE_GROUP_MEMBER, RequestTAG,
                        app.getRequestQueue(), app, GroupInfoActivity.this, groupName);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cancels pending requests tagged RequestTAG, so their completions are not delivered to
        // this destroyed activity.
        app.getRequestQueue().cancelAll(RequestTAG);
        super.onDestroy();
    }

    @Override
    public void getGroupMemberInfoCompletion(String serverReponse) {
        try {
            // The reply must be a JSON object with a "data" array, which Gson turns into
            // GroupMembers. A missing key, bad JSON or a member without a uuid throws, and the
            // catch then logs and alerts while the list stays unchanged.
            String data = new JSONObject(serverReponse).getJSONArray("data").toString();
            List<GroupMembers> members = new Gson().fromJson(data, new TypeToken<List<GroupMembers>>() {}.getType());
            for (GroupMembers member : members) {
                ChatUser chatUser = appUser.findUser(member.getUuid());
                // The signed-in user is always shown online. Another member is online only if
                // AppUser knows the uuid and reports it online, so a uuid that findUser cannot
                // resolve shows offline.
                member.setOnline(member.getUuid().equals(appUser.getUuid()) || (chatUser != null && chatUser.isOnline()));
            }
            groupUserInfoAdapter.addItems(members);
        } catch (Exception e) {
            Log.e(Tag, "Error processing group members: " + e.getMessage());
            new AppAlertDialog(this, "Error processing group members: " + e.getMessage());
        }
    }

    @Override
    public void deleteGroupMemberCompletion(boolean success) {
        Log.i(Tag, "Left group: " + groupName + " channel:" + channelName);
        app.getMessagingService().groupDeleteAndUnsubscribe(channelName);
        appUser.getMemberGroupList().remove(channelName);
        for (Groups group : appUser.getGroupList()) {
            if (channelName.equals(group.getChannel_name())) {
                group.setIsMember(false);
            }
        }
        appUser.updateGroupList();
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP removes the activities above an existing MainActivity, and SINGLE_TOP reuses
        // that instance instead of creating a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onAlertDialog() {
        // Called through IGroupChatRequestCompletion to report that the device is offline.
        new AppAlertDialog(this, "Your Device is Offline");
    }

    @Override
    public void onChatAuthRequestError(int errorCode, IChatAuthResponseReceiver.ErrorCategory category, String errorMessage,
                                       IChatAuthResponseReceiver.RequestType requestType, JSONObject serverResponseOrTextualError) {
        // Any request error shows only its message; the member list and the group state stay as
        // they were.
        new AppAlertDialog(this, errorMessage);
    }

    @Override
    public void getGroupListCompletion(String serverReponse) {
    }

    @Override
    public void joinGroupMemberCompletion(boolean success) {
    }
}
