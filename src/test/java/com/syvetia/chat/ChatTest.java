/*
 * Tests the one-on-one chat screen with alice signed in and bob acting through a pubnub peer. Each
 * test opens ChatActivity with bob's uuid as the extra and drives it by setting the message text
 * and clicking send. It then waits with idleUntil on what the message list shows or on what
 * StubbedApp.pubnub and StubbedApp.chatApi hold. The tests cover channel authorization on first
 * open, sending, receiving and reading, the Connecting dialog for a slow publish reply, older
 * history, blank text, an ended membership and the user-info screen.
 */
package com.syvetia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.syvetia.chat.model.users.ChatUser;
import com.syvetia.chat.view.activities.Chat.ChatActivity;
import com.syvetia.chat.view.activities.UserInfoActivity;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** One-on-one chat, opened with the uuid extra as a tap on the user lists opens it. */
public class ChatTest extends AppTestBase {

    /**
     * setup takes the screen through create, start and resume, so it is showing when returned.
     */
    private ChatActivity openChat(String login) {
        Intent intent = new Intent(app, ChatActivity.class).putExtra("uuid", uuidOf(login));
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    private ChatUser user(String login) {
        return app.getAppUser().findUser(uuidOf(login));
    }

    /**
     * Reads a row's sent or received text from the chat's message list; it is empty while that row
     * is not laid out.
     */
    private static String shown(ChatActivity chat, int position, int textId) {
        return shown((RecyclerView) chat.findViewById(R.id.messageList), position, textId);
    }

    /**
     * Fills the message field and clicks send, the same path a user's send takes.
     */
    private static void type(ChatActivity chat, String text) {
        ((TextView) chat.findViewById(R.id.textMessageEdit)).setText(text);
        chat.findViewById(R.id.sendButton).performClick();
    }

    @Test
    public void openingAChatAuthorizesTheChannelAndShowsHistory() {
        peer("bob").join("all-online");
        signInAndStartMain("alice");
        assertTrue(user("bob").getOneOnOneChannel().getEstablishedChatChannelName().isEmpty());
        String channel = pairChannel("bob", "alice");
        peer("bob").publish(channel, MessagingTest.BOB_SAYS);
        ChatActivity chat = openChat("bob");
        idleUntil("the history", () -> shown(chat, 0, R.id.msgReceived).equals("Hello from Bob"));
        assertEquals(channel, user("bob").getOneOnOneChannel().getEstablishedChatChannelName());
        assertTrue(app.getAppUser().getOneOnOneChats().contains(user("bob")));
    }

    @Test
    public void sentMessageReachesTheOtherUserAndShowsAsSent() {
        String channel = pairChannel("bob", "alice");
        // Bob subscribes first; the returned value is where his later poll starts, so the poll
        // sees only what is published afterwards.
        String since = peer("bob").join(channel);
        signInAndStartMain("alice");
        ChatActivity chat = openChat("bob");
        type(chat, "Price list attached");
        idleUntil("the message shown as sent", () -> shown(chat, 0, R.id.msgSent).equals("Price list attached"));
        assertEquals("", ((TextView) chat.findViewById(R.id.textMessageEdit)).getText().toString());
        assertEquals(1, app.getAppUser().getTotalMessagesSent());
        assertEquals("Price list attached", peer("bob").poll(channel, since).getAsJsonArray("m").get(0)
                .getAsJsonObject().getAsJsonObject("d").get("content").getAsString());
    }

    @Test
    public void lateSendAnswerClosesTheConnectingDialog() throws Exception {
        pairChannel("bob", "alice");
        peer("bob").join("all-online");
        signInAndStartMain("alice");
        ChatActivity chat = openChat("bob");
        StubbedApp.pubnub.publishReplyDelayMillis = 2000;
        type(chat, "Price list attached");
        Thread.sleep(1000);
        idleUntil("the message shown as sent", () -> shown(chat, 0, R.id.msgSent).equals("Price list attached"));
        idleUntil("the Connecting dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        idleUntil("the send answer", () -> app.getAppUser().getTotalMessagesSent() == 1);
        idleUntil("the Connecting dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void leavingTheChatBeforeTheCheckShowsNoDialog() throws Exception {
        pairChannel("bob", "alice");
        peer("bob").join("all-online");
        signInAndStartMain("alice");
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("uuid", uuidOf("bob"))).setup();
        type(chat.get(), "Price list attached");
        chat.get().finish();
        chat.pause().stop().destroy();
        Thread.sleep(1000);
        idleUntil("the send answer", () -> app.getAppUser().getTotalMessagesSent() == 1);
        // One more second of looper time lets any pending dialog step run before the assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void receivedMessageShowsAndIsReadOnScroll() {
        String channel = pairChannel("bob", "alice");
        peer("bob").join("all-online");
        signInAndStartMain("alice");
        ChatActivity chat = openChat("bob");
        peer("bob").publish(channel, MessagingTest.BOB_SAYS);
        idleUntil("the message shown as received", () -> shown(chat, 0, R.id.msgReceived).equals("Hello from Bob"));
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.messageList);
        list.scrollToPosition(0);
        idleUntil("the message read", () -> user("bob").getOneOnOneChannel().getUnreadMessageList().isEmpty());
        assertEquals(1, user("bob").getOneOnOneChannel().getReadMessageList().size());
    }

    @Test
    public void pullingTheListLoadsOlderMessages() throws Exception {
        String channel = pairChannel("bob", "alice");
        for (int i = 1; i <= 25; i++) {
            peer("bob").publish(channel, MessagingTest.BOB_SAYS.replace("Hello from Bob", "Offer " + i));
        }
        peer("bob").join("all-online");
        signInAndStartMain("alice");
        idleUntil("the startup history", () -> user("bob").getOneOnOneChannel().getUnreadMessageList().size() == 20);
        ChatActivity chat = openChat("bob");
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.messageList);
        assertEquals(20, list.getAdapter().getItemCount());
        Field refresh = SwipeRefreshLayout.class.getDeclaredField("mListener");
        refresh.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) refresh.get(chat.findViewById(R.id.swipeContainer))).onRefresh();
        idleUntil("the older messages", () -> list.getAdapter().getItemCount() == 25);
        list.scrollToPosition(0);
        idleUntil("the oldest message shown", () -> shown(chat, 0, R.id.msgReceived).equals("Offer 1"));
    }

    @Test
    public void blankTextSendsNothing() {
        String channel = pairChannel("bob", "alice");
        peer("bob").join("all-online");
        signInAndStartMain("alice");
        type(openChat("bob"), "   ");
        // Later(1000) turns idleUntil into a one-second wait that keeps idling the looper
        // meanwhile.
        idleUntil("a moment", new Later(1000));
        assertTrue(StubbedApp.pubnub.messages(channel).isEmpty());
    }

    @Test
    public void endedMembershipGetsTheRenewalPromptAndSendsNothing() {
        String channel = pairChannel("bob", "dave");
        peer("bob").join("all-online");
        signInAndStartMain("dave");
        type(openChat("bob"), "Copper offer");
        idleUntil("the renewal prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Your membership ended on"));
        assertTrue(StubbedApp.pubnub.messages(channel).isEmpty());
    }

    @Test
    public void infoIconOpensTheUsersDetails() {
        pairChannel("bob", "alice");
        peer("bob").join("all-online");
        signInAndStartMain("alice");
        ChatActivity chat = openChat("bob");
        chat.findViewById(R.id.userInfoIcon).performClick();
        Intent info = shadowOf(chat).getNextStartedActivity();
        UserInfoActivity screen = Robolectric.buildActivity(UserInfoActivity.class, info).setup().get();
        assertEquals("Bob Textiles", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        assertEquals("bob", ((TextView) screen.findViewById(R.id.login)).getText().toString());
        assertEquals("Silver", ((TextView) screen.findViewById(R.id.memtype)).getText().toString());
        assertEquals("Shipping", ((TextView) screen.findViewById(R.id.services)).getText().toString());

        Intent unknown = new Intent(app, UserInfoActivity.class).putExtra("uuid", "uuid-nobody");
        assertTrue(Robolectric.buildActivity(UserInfoActivity.class, unknown).setup().get().isFinishing());
    }
}
