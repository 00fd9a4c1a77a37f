/*
 * Checks the main screen after alice signs in: the Online Now, Recent Chats and Account tabs, the
 * unread badge and the offline row. Its static helpers find a tab fragment by type, get that tab's
 * user_list, and lay the list out so a row's name can be read; GroupsTest reuses tab. Peers join,
 * leave or publish on PubNub channels to change presence and chats while the screen is live, and
 * the tests wait on asynchronous results through idleUntil. Server-side outcomes are read from
 * StubbedApp.chatApi, and the app's session and messaging state from app.
 */
package com.syvetia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.TextView;

import com.syvetia.chat.view.activities.Chat.ChatActivity;
import com.syvetia.chat.view.activities.Login.LoginNewUserActivity;
import com.syvetia.chat.view.activities.Login.StartupActivity;
import com.syvetia.chat.view.activities.Main.AccountFragment;
import com.syvetia.chat.view.activities.Main.MainActivity;
import com.syvetia.chat.view.activities.Main.OnlineNowFragment;
import com.syvetia.chat.view.activities.Main.RecentChatsFragment;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen's tabs, badge and offline row, after a sign-in through the stand-ins. */
public class MainScreenTest extends AppTestBase {

    /**
     * Returns the first attached fragment that is an instance of the type. A missing tab fails the
     * test with an AssertionError instead of returning null.
     */
    static <T extends Fragment> T tab(MainActivity main, Class<T> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("No tab " + type.getSimpleName());
    }

    /**
     * Both list tabs use the user_list id; the lookup is limited to the given tab's own view, so
     * the two lists are not confused.
     */
    static RecyclerView list(Fragment tab) {
        return (RecyclerView) tab.getView().findViewById(R.id.user_list);
    }

    /**
     * Lays the list out as GroupsTest.status does so that children exist, then reads the
     * user_compname text of the row at position.
     */
    static String rowText(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 320, 2000);
        return ((TextView) list.getChildAt(position).findViewById(R.id.user_compname)).getText().toString();
    }

    @Test
    public void onlineNowFollowsPresence() {
        // Carol is online before sign-in, so her row is there with no wait. Bob's join and leave
        // happen while the screen is live and need waits.
        peer("carol").join("all-online");
        MainActivity main = signInAndStartMain("alice");
        RecyclerView online = list(tab(main, OnlineNowFragment.class));
        assertEquals(1, online.getAdapter().getItemCount());
        assertEquals("Carol Coffee", rowText(online, 0));
        peer("bob").join("all-online");
        idleUntil("Bob in Online Now", () -> online.getAdapter().getItemCount() == 2);
        peer("bob").leave("all-online");
        idleUntil("Bob gone from Online Now", () -> online.getAdapter().getItemCount() == 1);
        assertEquals("Carol Coffee", rowText(online, 0));
        // A click on carol's row records a ChatActivity intent carrying her uuid.
        online.getChildAt(0).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("uuid-carol", chat.getStringExtra("uuid"));
    }

    @Test
    public void searchNarrowsTheList() {
        peer("carol").join("all-online");
        peer("bob").join("all-online");
        MainActivity main = signInAndStartMain("alice");
        RecyclerView online = list(tab(main, OnlineNowFragment.class));
        idleUntil("both users online", () -> online.getAdapter().getItemCount() == 2);
        SearchView search = (SearchView) tab(main, OnlineNowFragment.class).getView().findViewById(R.id.search_chats);
        // "turkey" leaves only Bob Textiles, and the count is checked with no wait, so the filter
        // has to apply at once.
        search.setQuery("turkey", false);
        assertEquals(1, online.getAdapter().getItemCount());
        assertEquals("Bob Textiles", rowText(online, 0));
        // Clearing the query brings back both rows.
        search.setQuery("", false);
        assertEquals(2, online.getAdapter().getItemCount());
    }

    @Test
    public void unreadChatShowsInRecentChatsWithBadge() {
        // Two messages published before sign-in must make the badge read "2" and put bob's chat at
        // row 0 of Recent Chats.
        String channel = pairChannel("bob", "alice");
        peer("bob").publish(channel, MessagingTest.BOB_SAYS);
        peer("bob").publish(channel, MessagingTest.BOB_SAYS.replace("Hello", "Are you there"));
        MainActivity main = signInAndStartMain("alice");
        RecyclerView chats = list(tab(main, RecentChatsFragment.class));
        TextView badge = (TextView) main.findViewById(R.id.badge_unread);
        idleUntil("the badge", () -> badge.getVisibility() == View.VISIBLE);
        assertEquals("2", badge.getText().toString());
        assertEquals("Bob Textiles", rowText(chats, 0));
    }

    @Test
    public void confirmedSwipeRemovesTheChat() throws Exception {
        pairChannel("bob", "alice");
        peer("bob").join("all-online");
        MainActivity main = signInAndStartMain("alice");
        RecyclerView chats = list(tab(main, RecentChatsFragment.class));
        // Called only for its layout, so the view holder at position 0 exists for the swipe.
        rowText(chats, 0);
        // ItemTouchHelper is an item decoration that keeps its callback in the private mCallback
        // field. Reflection reaches that field through the list's first decoration so onSwiped can
        // be called directly, without simulated touches.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(chats.getItemDecorationAt(0)))
                .onSwiped(chats.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        // The swipe only asks for confirmation; the positive button carries out the removal.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("the chat gone from the list", () -> chats.getAdapter().getItemCount() == 0);
        // The local list of one-on-one chats empties at once, while the server's pair channel is
        // removed later, hence the wait.
        assertTrue(app.getAppUser().getOneOnOneChats().isEmpty());
        idleUntil("the removal on the server", () -> StubbedApp.chatApi.pairChannel(uuidOf("alice"), uuidOf("bob")) == null);
    }

    @Test
    public void accountTabShowsDetailsLinksAndSignsOut() {
        peer("bob").join("all-online");
        MainActivity main = signInAndStartMain("alice");
        View account = tab(main, AccountFragment.class).getView();
        // The account tab shows the signed-in user's server details: the company title and a Gold
        // membership type.
        assertEquals("Alice Spice Traders", ((TextView) account.findViewById(R.id.title)).getText().toString());
        assertEquals("Gold", ((TextView) account.findViewById(R.id.memtype)).getText().toString());
        // The profile link is a VIEW intent whose data is the member_profile string followed by
        // the login.
        account.findViewById(R.id.linkToProfile).performClick();
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, profile.getAction());
        assertEquals(main.getString(R.string.member_profile) + "alice", profile.getDataString());

        // Signing out opens the new-user sign-in, leaves an empty saved session id and stops the
        // messaging service.
        account.findViewById(R.id.buttonSignOut).performClick();
        assertEquals(LoginNewUserActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", app.getLastUserSessionId());
        assertFalse(app.getMessagingService().isStarted());
    }

    @Test
    public void lostNetworkShowsOfflineRowAndItsReturnGoesThroughStartup() {
        peer("bob").join("all-online");
        MainActivity main = signInAndStartMain("alice");
        // The offline row is hidden while a network is active, and the help link opens the
        // login_support address.
        View errorRow = main.findViewById(R.id.errorRow);
        assertEquals(View.GONE, errorRow.getVisibility());
        main.findViewById(R.id.linkHelp).performClick();
        assertEquals(main.getString(R.string.login_support), shadowOf(main).getNextStartedActivity().getDataString());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        // Kept so that the same network can be put back later.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Clearing the active network and broadcasting the connectivity change makes the app show
        // the row, stop messaging and clear its internet flag.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleUntil("the offline row", () -> errorRow.getVisibility() == View.VISIBLE);
        assertFalse(app.getMessagingService().isStarted());
        assertFalse(app.getIsInternetOn());

        // Putting the network back sends the app through StartupActivity rather than only hiding
        // the row.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleUntil("the way back", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(StartupActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
