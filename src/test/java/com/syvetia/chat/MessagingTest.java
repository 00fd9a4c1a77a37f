/*
 * Checks message delivery, sending, history and presence for alice's one-on-one chat with bob
 * after sign-in. Peers publish and join over PubNub, and the tests read the result from the
 * ChatUser that the app user holds for bob. Sending goes through the app's messaging service with
 * a callback. One test feeds a history result straight to the message controller to check how a
 * queued live message is handled.
 */
package com.syvetia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.history.PNHistoryResult;
import com.syvetia.chat.model.ChatMessage;
import com.syvetia.chat.model.users.ChatUser;
import com.syvetia.chat.service.IMessageReceiver;
import com.syvetia.chat.service.IMessageSendNotificationReceiver;

import java.util.ArrayList;

import org.junit.Test;

/** Messaging through the PubNub stand-in, with MessagingService and MessageController as the app joins them. */
public class MessagingTest extends AppTestBase {
    /**
     * A one-on-one payload with content and sender uuid only, and no group channel type.
     */
    static final String BOB_SAYS = "{\"content\":\"Hello from Bob\",\"sender_uuid\":\"uuid-bob\"}";

    /**
     * Looks bob up again on each call, so a wait condition always reads the user object the app
     * currently holds.
     */
    private ChatUser bob() {
        return app.getAppUser().findUser(uuidOf("bob"));
    }

    @Test
    public void messageFromTheOtherUserLandsUnreadInTheirChat() {
        // The pair channel makes bob a known user with a one-on-one channel, and he is online
        // before alice signs in.
        String channel = pairChannel("bob", "alice");
        peer("bob").join("all-online");
        signInAndStartMain("alice");
        peer("bob").publish(channel, BOB_SAYS);
        idleUntil("Bob's message", () -> bob().getOneOnOneChannel().getUnreadMessageList().size() == 1);
        ChatMessage message = bob().getOneOnOneChannel().getUnreadMessageList().get(0);
        assertEquals("Hello from Bob", message.getMessageText());
        assertEquals(ChatMessage.MessageType.RECEIVED, message.getMessageType());
    }

    @Test
    public void sentMessageIsConfirmedAndReachesTheOtherUser() {
        String channel = pairChannel("bob", "alice");
        // Bob subscribes to the pair channel for a time token that his later poll starts from.
        String since = peer("bob").join(channel);
        signInAndStartMain("alice");
        // A one-element array, so the anonymous callback can store the index it is handed.
        final int[] sent = {-1};
        // onSendMessageOk must hand back the same index, 7, that is passed here; the error
        // callback is left empty, and the wait fails if it never reaches 7.
        app.getMessagingService().sendMessage(channel, ChatMessage.createMessageContentKeyPairs("Hi Bob", app.getAppUser()), 7,
                new IMessageSendNotificationReceiver() {
                    public void onSendMessageOk(int index) {
                        sent[0] = index;
                    }

                    public void onSendMessageError(int index, String errorMsg, PNStatus response) {
                    }
                });
        idleUntil("the send answer", () -> sent[0] == 7);
        // Each m entry of the poll carries the payload under d and the publisher's uuid under i,
        // which must be alice's.
        JsonArray received = peer("bob").poll(channel, since).getAsJsonArray("m");
        assertEquals("Hi Bob", received.get(0).getAsJsonObject().getAsJsonObject("d").get("content").getAsString());
        assertEquals("uuid-alice", received.get(0).getAsJsonObject().get("i").getAsString());
    }

    @Test
    public void historyStoredBeforeStartIsLoaded() {
        String channel = pairChannel("bob", "alice");
        // Published before sign-in, so the message can only arrive through the startup history
        // fetch.
        peer("bob").publish(channel, BOB_SAYS);
        peer("bob").join("all-online");
        signInAndStartMain("alice");
        idleUntil("the startup history", () -> bob().getOneOnOneChannel().HaveWeFinishedStartupHistoryMessages());
        assertEquals("Hello from Bob", bob().getOneOnOneChannel().getUnreadMessageList().get(0).getMessageText());
    }

    @Test
    public void presenceMarksKnownUserOnlineAndOffline() {
        pairChannel("bob", "alice");
        peer("carol").join("all-online");
        signInAndStartMain("alice");
        // Bob is known through the pair channel but has not joined all-online yet.
        assertTrue(!bob().isOnline());
        peer("bob").join("all-online");
        idleUntil("Bob online", () -> bob().isOnline());
        peer("bob").leave("all-online");
        idleUntil("Bob offline", () -> !bob().isOnline());
    }

    @Test
    public void liveMessageQueuedDuringAnEmptyHistoryIsKept() {
        String channel = pairChannel("bob", "alice");
        peer("bob").join("all-online");
        signInAndStartMain("alice");
        // Once a history fetch is marked as started, a live message is held in the pending list
        // instead of the unread list.
        bob().getOneOnOneChannel().markStartedGettingLatestHistoryMessages();
        peer("bob").publish(channel, BOB_SAYS);
        idleUntil("the queued message", () -> bob().getOneOnOneChannel().getPendingMessages().size() == 1);
        // Hands over an empty LatestMissedMessages result by hand; the held message must still
        // move into the unread list even though history brought nothing.
        app.getMessageController().onHistoricMessage(channel, IMessageReceiver.HistoryRequestType.LatestMissedMessages,
                PNHistoryResult.builder().messages(new ArrayList<>()).build(), null, null, 0);
        idleUntil("Bob's message", () -> bob().getOneOnOneChannel().getUnreadMessageList().size() == 1);
    }

    @Test
    public void groupTypedMessageOnAOneOnOneChannelIsIgnored() {
        String channel = pairChannel("bob", "alice");
        peer("bob").join("all-online");
        signInAndStartMain("alice");
        // Published before the plain message, so waiting for exactly one unread message and
        // checking its text shows the group-typed one was dropped.
        peer("bob").publish(channel, GroupsTest.BOB_TO_SPICES);
        peer("bob").publish(channel, BOB_SAYS);
        idleUntil("Bob's message", () -> bob().getOneOnOneChannel().getUnreadMessageList().size() == 1);
        assertEquals("Hello from Bob", bob().getOneOnOneChannel().getUnreadMessageList().get(0).getMessageText());
    }
}
