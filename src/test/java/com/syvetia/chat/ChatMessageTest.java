/*
 * Checks ChatMessage on its own, without a signed-in app: reading a pubnub message result, and
 * building the push content for an outgoing text.
 */
package com.syvetia.chat;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.syvetia.chat.model.ChatMessage;
import com.syvetia.chat.model.users.AppUser;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatMessageTest {

    @Test
    public void liveMessageDateComesFromTheTimeToken() {
        JsonObject payload = new JsonObject();
        payload.addProperty("content", "hello");
        ChatMessage message = new ChatMessage().loadFrom(PNMessageResult.builder().channel("chat-1")
                .timetoken(17000000001234567L).publisher("uuid-bob").message(payload).build());
        // The timetoken counts hundreds of nanoseconds, so dividing by 10000 gives milliseconds:
        // 17000000001234567 / 10000 = 1700000000123, with the remainder dropped.
        assertEquals(1700000000123L, message.getMessageDate().getTime());
        assertEquals("hello", message.getMessageText());
        assertEquals("uuid-bob", message.getPublisher());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pushPreviewKeepsStartAndEndOfLongMessages() {
        AppUser appUser = new AppUser("alice", "session-1", (login, session) -> { });
        Map<String, Object> content = ChatMessage.createMessageContentKeyPairs("Please send the price list for 40 tons of pepper", appUser);
        Map<String, String> data = (Map<String, String>) ((Map<String, Object>) content.get("pn_gcm")).get("data");
        // A long text keeps its first 21 and last 8 characters around three dots, "Please send the
        // price" + "..." + "f pepper", while "short" is kept whole.
        assertEquals("Please send the price...f pepper", data.get("message_preview"));
        assertEquals("short", ((Map<String, String>) ((Map<String, Object>) ChatMessage
                .createMessageContentKeyPairs("short", appUser).get("pn_gcm")).get("data")).get("message_preview"));
    }
}
