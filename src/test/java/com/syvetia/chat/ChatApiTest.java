/*
 * Calls ChatAuthService's static request methods directly, with the app's request queue, API base
 * url and AppUser. Each answer is recorded in a Receiver, and the test polls the Receiver with
 * idleUntil until one of its fields is set. The tests cover sign-in with chat loading, a wrong
 * password, a replaced session, an ended membership and the group list that a full sign-in loads.
 */
package com.syvetia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.syvetia.chat.model.users.AppUser;
import com.syvetia.chat.model.users.ChatUser;
import com.syvetia.chat.service.ChatAuthService;
import com.syvetia.chat.service.IChatAuthChatRequestCompletion;
import com.syvetia.chat.service.IChatAuthResponseReceiver;
import com.syvetia.chat.service.IChatAuthValidationResponseReceiver;

import org.json.JSONObject;
import org.junit.Test;

/** The chat API calls as the app makes them, against the stand-in. */
public class ChatApiTest extends AppTestBase {

    /** Collects what a request's receiver is told. */
    static class Receiver implements IChatAuthValidationResponseReceiver, IChatAuthChatRequestCompletion {
        /**
         * Each field stays null until its callback runs. answered is true once any field is set,
         * so a wait ends on whichever outcome comes first.
         */
        JSONObject credentials;
        String denied;
        String error;
        String channel;

        public void onValidationSuccess(IChatAuthResponseReceiver.RequestType requestType, JSONObject credentials) {
            this.credentials = credentials;
        }

        public void onValidationDenied(int code, String message) {
            // Code and message are joined by one space, as in "401 Invalid login or password".
            denied = code + " " + message;
        }

        public void onChatAuthRequestError(int errorCode, ErrorCategory category, String errorMessage, RequestType requestType, JSONObject request) {
            error = errorCode + " " + errorMessage;
        }

        public void onOneOnOneChatRequestCompletion(String serverResponse) {
            channel = serverResponse;
        }

        public void onChatRoomRemoveRequestComplete(String serverResponse) {
        }

        boolean answered() {
            return credentials != null || denied != null || error != null || channel != null;
        }
    }

    /**
     * On success, the returned receiver's credentials hold the raw authorize answer.
     */
    private Receiver authorize(String login, String password) {
        Receiver receiver = new Receiver();
        ChatAuthService.submitAuthorizeRequest("test", app.getRequestQueue(), app.getAuthenticationApiBaseUrl(),
                app.getAppUser(), receiver, login, password);
        idleUntil("the authorize answer", receiver::answered);
        return receiver;
    }

    @Test
    public void signInLoadsUserChatsAndAllOnlineChannel() throws Exception {
        AppUser appUser = app.getAppUser();
        appUser.loadFromAuthorizeResponse(authorize("alice", "alice-pass").credentials);
        Receiver chat = new Receiver();
        ChatAuthService.submitOneOnOneChatRequest("test", app.getRequestQueue(), app.getAuthenticationApiBaseUrl(), appUser, chat, uuidOf("bob"));
        idleUntil("the chat authorization", chat::answered);

        JSONObject credentials = authorize("alice", "alice-pass").credentials;
        assertTrue(appUser.loadFromAuthorizeResponse(credentials));
        assertEquals("pub-c-stub", appUser.getPublishkey());
        assertEquals("sub-c-stub", appUser.getSubscribekey());
        assertEquals("pg-alice", appUser.getPersonalGroup());
        assertEquals("all-online", appUser.getAllOnlineChannelName());
        // The channel name from the one-on-one answer is what maps back to bob.
        ChatUser bob = appUser.findUserByOneOnOneChannel(chat.channel);
        assertEquals("bob", bob.getLogin());
        assertEquals(1, appUser.getOneOnOneChats().size());
        assertEquals("alice", app.getLastUserLogin());
        assertEquals(appUser.getUsessionid(), app.getLastUserSessionId());
        assertTrue(appUser.isAllowedToSendMessages());
    }

    @Test
    public void wrongPasswordIsDeniedWithTheServersMessage() {
        Receiver receiver = authorize("alice", "wrong");
        assertEquals("401 Invalid login or password", receiver.denied);
    }

    @Test
    public void staleSessionIsDeniedOnRevalidation() {
        // The first session id is read from client_info before the second sign-in replaces it on
        // the server.
        String firstSession = authorize("alice", "alice-pass").credentials.optJSONObject("client_info").optString("usessionid");
        authorize("alice", "alice-pass");
        Receiver receiver = new Receiver();
        ChatAuthService.submitValidationRequest("test", app.getRequestQueue(), app.getAuthenticationApiBaseUrl(),
                app.getAppUser(), "alice", firstSession, receiver);
        idleUntil("the revalidation answer", receiver::answered);
        assertEquals("401 Your session has expired. Please sign in again", receiver.denied);
    }

    @Test
    public void endedMembershipMayNotSend() throws Exception {
        AppUser appUser = app.getAppUser();
        // Loading dave's answer still succeeds, but sending is barred and the warning message
        // states when the membership ended.
        assertTrue(appUser.loadFromAuthorizeResponse(authorize("dave", "dave-pass").credentials));
        assertFalse(appUser.isAllowedToSendMessages());
        assertTrue(appUser.getLoginWarningMessage().startsWith("Your membership ended on 2020-01-31"));
    }

    @Test
    public void groupListFillsGroupsAndMemberChannels() {
        peer("bob").join("all-online");
        signInAndStartMain("alice");
        AppUser appUser = app.getAppUser();
        // The group list arrives some time after sign-in, so the test waits until both groups are
        // there; alice is a member of grp-spices only, and that group has a chat channel.
        idleUntil("the group list", () -> appUser.getGroupList().size() == 2);
        assertTrue(appUser.getMemberGroupList().containsKey("grp-spices"));
        assertFalse(appUser.getMemberGroupList().containsKey("grp-textiles"));
        assertNotNull(appUser.getGroupChatChannel().get("grp-spices"));
    }
}
