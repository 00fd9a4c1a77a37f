/*
 * Drives the group screens end to end after alice signs in. startWithGroups puts carol on
 * all-online first and waits until the app user holds two groups. A test then works the Groups
 * tab, or a group chat built with the spices extras, or the group info screen reached from that
 * chat's title. Peers publish to and join PubNub channels before or during a test. Assertions
 * check the app user's group lists, the groups stored in StubbedApp.chatApi, and the presence and
 * messages in StubbedApp.pubnub. Call startWithGroups before opening a chat, and open a chat
 * before its info screen, since each helper builds on the last.
 */
package com.syvetia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.syvetia.chat.view.activities.Chat.ChatActivity;
import com.syvetia.chat.view.activities.Chat.GroupChatActivity;
import com.syvetia.chat.view.activities.GroupInfoActivity;
import com.syvetia.chat.view.activities.Login.StartupActivity;
import com.syvetia.chat.view.activities.Main.GroupFragment;
import com.syvetia.chat.view.activities.Main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Groups tab, group chat and group info, as the app starts them after a sign-in. */
public class GroupsTest extends AppTestBase {
    /**
     * A group message from bob with content, sender uuid, owner display name and the GroupMessage
     * channel type. MessagingTest also publishes it on a one-on-one channel to check that a
     * message of this type is dropped there.
     */
    static final String BOB_TO_SPICES = "{\"content\":\"Pepper prices are up\",\"sender_uuid\":\"uuid-bob\","
            + "\"message_owner\":\"bob textiles\",\"message_channel_type\":\"GroupMessage\"}";

    /**
     * Carol joins all-online before sign-in so presence already holds someone. The wait for two
     * groups matters because the group list fills in after the main screen starts, and the tests
     * index rows 0 and 1 of it.
     */
    private MainActivity startWithGroups() {
        peer("carol").join("all-online");
        MainActivity main = signInAndStartMain("alice");
        idleUntil("the group list", () -> app.getAppUser().getGroupList().size() == 2);
        return main;
    }

    /**
     * Measures and lays out the list at 320 by 2000 so the RecyclerView binds its children;
     * without that, getChildAt(position) finds no child for a freshly changed adapter. The
     * group_status text is what the tests read: an unread count such as "1", "Join" for a group
     * alice is not in, or empty once she has joined.
     */
    private static String status(RecyclerView groups, int position) {
        groups.measure(0, 0);
        groups.layout(0, 0, 320, 2000);
        return ((TextView) groups.getChildAt(position).findViewById(R.id.group_status)).getText().toString();
    }

    /**
     * Builds the chat with the same groupName and channelName extras that
     * tabListsGroupsWithUnreadCounts sees the tab put on its own intent.
     */
    private GroupChatActivity openGroupChat() {
        Intent intent = new Intent(app, GroupChatActivity.class).putExtra("groupName", "spices").putExtra("channelName", "grp-spices");
        return Robolectric.buildActivity(GroupChatActivity.class, intent).setup().get();
    }

    /**
     * Under Robolectric, a click on the chat title only records the intent, so the info activity
     * is built from that recorded intent. The method returns once the member list holds two
     * entries.
     */
    private GroupInfoActivity openGroupInfo(GroupChatActivity chat) {
        chat.findViewById(R.id.chatTitle).performClick();
        GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        RecyclerView members = (RecyclerView) info.findViewById(R.id.group_members);
        idleUntil("the members", () -> members.getAdapter().getItemCount() == 2);
        return info;
    }

    @Test
    public void tabListsGroupsWithUnreadCounts() {
        // Bob publishes before alice signs in, so the count of 1 reflects a message sent while she
        // was away.
        peer("bob").publish("grp-spices", BOB_TO_SPICES);
        MainActivity main = startWithGroups();
        RecyclerView groups = (RecyclerView) MainScreenTest.tab(main, GroupFragment.class).getView().findViewById(R.id.group_list);
        // The count is waited for because it arrives after the list is first drawn. Row 1 shows
        // Join because alice is not a textiles member.
        idleUntil("the unread count", () -> status(groups, 0).equals("1"));
        assertEquals("Join", status(groups, 1));
        // A click on a member group's row records a group chat intent carrying both extras.
        groups.getChildAt(0).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals("spices", chat.getStringExtra("groupName"));
        assertEquals("grp-spices", chat.getStringExtra("channelName"));
    }

    @Test
    public void joiningMakesTheUserAMemberAndSubscribes() {
        MainActivity main = startWithGroups();
        RecyclerView groups = (RecyclerView) MainScreenTest.tab(main, GroupFragment.class).getView().findViewById(R.id.group_list);
        // Lays the list out so that child 1 exists for the click.
        status(groups, 1);
        groups.getChildAt(1).performClick();
        // The click on a group alice is not in only opens a dialog; its positive button confirms
        // the join.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("the membership", () -> app.getAppUser().getMemberGroupList().containsKey("grp-textiles"));
        // Scans the server's member uuids for textiles; member is ORed with each comparison so
        // that alice anywhere in the array sets it.
        boolean member = false;
        for (JsonElement uuid : StubbedApp.chatApi.group("textiles").getAsJsonArray("members")) {
            member |= uuid.getAsString().equals("uuid-alice");
        }
        assertTrue(member);
        // Joining also subscribes the app to grp-textiles, which shows as alice's uuid in that
        // channel's presence.
        idleUntil("the subscription", () -> StubbedApp.pubnub.hereNow("grp-textiles").contains("uuid-alice"));
        // Once alice has joined and has no unread messages, the row's status is empty instead of
        // Join.
        assertEquals("", status(groups, 1));
    }

    @Test
    public void groupChatShowsHistoryAndSendsToOtherMembers() {
        peer("bob").publish("grp-spices", BOB_TO_SPICES);
        startWithGroups();
        // Bob joins after startup and keeps his time token, so a later poll returns only what was
        // published after it, which is alice's send.
        String since = peer("bob").join("grp-spices");
        // Recorded before the chat opens; the last assertion needs the chat to have moved alice's
        // last read time forward on grp-spices.
        long readBefore = app.getAppUser().getDatabaseHelper().getlastReadTime("uuid-alice", "grp-spices");
        GroupChatActivity chat = openGroupChat();
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.messageList);
        // Row 0 is bob's earlier message, drawn in the received view with the owner name as the
        // sender.
        idleUntil("the history", () -> shown(list, 0, R.id.msgReceived).equals("Pepper prices are up"));
        assertEquals("bob textiles", shown(list, 0, R.id.msg_user));
        ((TextView) chat.findViewById(R.id.textMessageEdit)).setText("Cardamom in stock");
        chat.findViewById(R.id.sendButton).performClick();
        // Alice's message becomes row 1, drawn in the sent view.
        idleUntil("the message shown as sent", () -> shown(list, 1, R.id.msgSent).equals("Cardamom in stock"));
        // Bob's poll from his join token carries the message in the m array, and the published
        // payload sits under d.
        assertEquals("Cardamom in stock", peer("bob").poll("grp-spices", since).getAsJsonArray("m").get(0)
                .getAsJsonObject().getAsJsonObject("d").get("content").getAsString());
        // The channel holds two messages in all: bob's earlier one and alice's.
        assertEquals(2, StubbedApp.pubnub.messages("grp-spices").size());
        assertTrue(app.getAppUser().getDatabaseHelper().getlastReadTime("uuid-alice", "grp-spices") > readBefore);
    }

    @Test
    public void infoListsMembersFiltersAndOpensChats() {
        startWithGroups();
        GroupInfoActivity info = openGroupInfo(openGroupChat());
        RecyclerView members = (RecyclerView) info.findViewById(R.id.group_members);
        ((SearchView) info.findViewById(R.id.search_chats)).setQuery("bo", false);
        idleUntil("the filter", () -> members.getAdapter().getItemCount() == 1);
        members.measure(0, 0);
        members.layout(0, 0, 320, 2000);
        assertEquals("bob", ((TextView) members.getChildAt(0).findViewById(R.id.grp_infoname)).getText().toString());
        // A click on a member's table_row_1 records a one-on-one ChatActivity intent with that
        // member's uuid.
        members.getChildAt(0).findViewById(R.id.table_row_1).performClick();
        Intent chat = shadowOf(info).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("uuid-bob", chat.getStringExtra("uuid"));

        // A tap on Bob's row after the search is cleared, before the list is laid out again.
        members.setLayoutFrozen(true);
        ((SearchView) info.findViewById(R.id.search_chats)).setQuery("", false);
        // The adapter is back to both members while the frozen list still shows the old children,
        // and the click on child 0 must start nothing.
        idleUntil("the whole list", () -> members.getAdapter().getItemCount() == 2);
        members.getChildAt(0).findViewById(R.id.table_row_1).performClick();
        assertNull(shadowOf(info).getNextStartedActivity());
        members.setLayoutFrozen(false);

        // Unfrozen and laid out again, child 0 is a bound row for the offline checks.
        members.measure(0, 0);
        members.layout(0, 0, 320, 2000);
        // With the app's internet flag off while the device still reports networks, the tap starts
        // StartupActivity and nothing else.
        app.setIsInternetOn(false);
        members.getChildAt(0).findViewById(R.id.table_row_1).performClick();
        assertEquals(StartupActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(info).getNextStartedActivity());

        // With the Wi-Fi and mobile network info also removed, the same tap shows the offline
        // dialog instead.
        app.setIsInternetOn(false);
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        members.getChildAt(0).findViewById(R.id.table_row_1).performClick();
        assertEquals("Your Device is Offline", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void leavingDropsTheMembershipAndTheSendBar() {
        startWithGroups();
        GroupInfoActivity info = openGroupInfo(openGroupChat());
        // Leaving returns to MainActivity some time later, so the test peeks until an intent is
        // recorded before taking it.
        info.findViewById(R.id.buttonLeaveGroup).performClick();
        idleUntil("the return to the tabs", () -> shadowOf(info).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        assertFalse(app.getAppUser().getMemberGroupList().containsKey("grp-spices"));
        // On the server, spices goes from two members to one.
        assertEquals(1, StubbedApp.chatApi.group("spices").getAsJsonArray("members").size());
        // A chat opened fresh for a group alice has left hides its send bar.
        assertEquals(View.GONE, openGroupChat().findViewById(R.id.relativeLayoutSendMessage).getVisibility());
    }
}
