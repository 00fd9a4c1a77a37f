/*
 * Runs the app's background work over simulated time. Tests sign alice in and then either move the
 * main looper's clock forward with advance so periodic tasks come due, or call the controllers'
 * error callbacks directly. They then check what StubbedApp.chatApi and StubbedApp.pubnub received
 * and which screen the main screen starts. signInElsewhere gives a login a second session, which
 * leaves the app holding a session the server no longer accepts; the logout tests build on that.
 */
package com.syvetia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.pubnub.api.enums.PNStatusCategory;
import com.pubnub.api.models.consumer.PNStatus;
import com.syvetia.chat.model.ChatMessage;
import com.syvetia.chat.model.users.AppUser;
import com.syvetia.chat.model.users.ChatUser;
import com.syvetia.chat.service.IChatAuthResponseReceiver;
import com.syvetia.chat.service.IMessageErrorReceiver;
import com.syvetia.chat.service.MyFirebaseInstanceIDService;
import com.syvetia.chat.service.MyFirebaseMessagingService;
import com.syvetia.chat.view.activities.Login.LoginExistingUserActivity;
import com.syvetia.chat.view.activities.Login.LoginNewUserActivity;
import com.syvetia.chat.view.activities.Main.MainActivity;

import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Background tasks, push notifications and the error paths, with the app joined as it runs. */
public class BackgroundTest extends AppTestBase {

    /**
     * Runs every task that falls due within the given span of looper time at once, with no real
     * waiting; unlike idleUntil it checks no condition.
     */
    private static void advance(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /**
     * Peeks first so that waiting does not take the intent off the queue, then takes it and
     * returns the started activity's class name.
     */
    private static String nextScreen(MainActivity main) {
        idleUntil("the next screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Authorizes the login again with its usual password, so the server replaces the session id
     * the app already holds.
     */
    private static void signInElsewhere(String login) {
        JsonObject request = new JsonObject();
        request.addProperty("login", login);
        request.addProperty("password", login + "-pass");
        post("authorize", request);
    }

    /**
     * Bob leaves one message before alice signs in. Alice then reads it and counts one sent
     * message, so both tracked values differ from what was last sent. The test expects five
     * minutes of looper time to include a background tick that sends both values and clears both
     * changed flags.
     */
    @Test
    public void eachTickSendsChangedReadTimesAndSentCount() {
        String channel = pairChannel("bob", "alice");
        peer("bob").publish(channel, MessagingTest.BOB_SAYS);
        peer("bob").join("all-online");
        signInAndStartMain("alice");
        ChatUser bob = app.getAppUser().findUser(uuidOf("bob"));
        idleUntil("Bob's message", () -> bob.getOneOnOneChannel().getUnreadMessageList().size() == 1);
        bob.getOneOnOneChannel().clearAllUnreadMessages();
        app.getAppUser().incrementTotalMessagesSent();
        Long readTill = bob.getOneOnOneChannel().getReadMessagesTillTime();

        advance(Duration.ofMinutes(5));
        // The flags are cleared only after the server answers, so the test waits for them rather
        // than asserting straight after advance.
        idleUntil("both marked updated", () -> !bob.getOneOnOneChannel().hasReadMessagesTillTimeChangedSinceLastUpdate()
                && !app.getAppUser().hasTotalMessagesSentChangedSinceLastUpdate());
        assertEquals(readTill, StubbedApp.chatApi.lastReadTime(uuidOf("alice"), channel));
        assertEquals(1, StubbedApp.chatApi.user("alice").get("msg_sent_count").getAsInt());
    }

    /**
     * The session is made stale right after sign-in, yet alice is still signed in after five
     * minutes and is sent to the new-user sign-in only within thirty more. This shows that
     * revalidation does not run on the five-minute tick; on refusal the saved session id is
     * cleared.
     */
    @Test
    @Config(instrumentedPackages = "com.syvetia.chat.controller")
    public void deniedRevalidationAfterHalfAnHourLogsOut() {
        peer("bob").join("all-online");
        MainActivity main = signInAndStartMain("alice");
        signInElsewhere("alice");
        advance(Duration.ofMinutes(5));
        assertTrue(app.getAppUser().isUserInSession());
        advance(Duration.ofMinutes(30));
        assertEquals(LoginNewUserActivity.class.getName(), nextScreen(main));
        assertEquals("", app.getLastUserSessionId());
        // Android then destroys the finished screen, and fails it unless super.onDestroy runs then.
        mainScreen.pause().stop();
        // Resets mCalled so that, after destroy, it shows whether super.onDestroy ran during this
        // destroy and not during an earlier lifecycle call.
        ReflectionHelpers.setField(Activity.class, main, "mCalled", false);
        mainScreen.destroy();
        assertTrue(ReflectionHelpers.<Boolean>getField(main, "mCalled"));
    }

    /**
     * Starting the instance-id service stores the current Firebase token in the default
     * preferences under INSTANCE_TOKEN. The app then registers that token for push on alice's
     * one-on-one channel with bob, which StubbedApp.pubnub records.
     */
    @Test
    public void newPushTokenIsRegisteredOnOneOnOneChannels() {
        String channel = pairChannel("bob", "alice");
        peer("bob").join("all-online");
        signInAndStartMain("alice");
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().startCommand(0, 1);
        String token = PreferenceManager.getDefaultSharedPreferences(app).getString(MyFirebaseInstanceIDService.INSTANCE_TOKEN, "");
        assertEquals(FirebaseInstanceId.getInstance().getToken(), token);
        idleUntil("the push registration", () -> StubbedApp.pubnub.pushChannels(token).contains(channel));
    }

    /**
     * Builds a push payload exactly as bob's send would and feeds it to the messaging service
     * three times. With alice saved as the user and no screen open, one notification shows bob's
     * display name and the shortened preview. With bob saved as the user, nothing shows. With a
     * sign-in screen set up, nothing shows either.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void pushShowsANotificationOnlyInTheBackgroundForOthersMessages() throws Exception {
        JsonObject request = new JsonObject();
        request.addProperty("login", "bob");
        request.addProperty("password", "bob-pass");
        // A detached AppUser with an empty login and session and a callback that does nothing is
        // enough to load bob's authorize answer and build a payload with him as sender.
        AppUser bob = new AppUser("", "", (login, session) -> { });
        bob.loadFromAuthorizeResponse(new JSONObject(post("authorize", request).toString()));
        // The service is given only the map found under pn_gcm and then data in the message
        // content.
        Map<String, String> fromBob = (Map<String, String>) ((Map<String, Object>) ChatMessage
                .createMessageContentKeyPairs("We can ship 20 tons of cotton next week", bob).get("pn_gcm")).get("data");
        app.saveUserDetails("alice", "session-1");
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        service.onMessageReceived(new RemoteMessage("pubnub", fromBob));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("bob textiles", shown.extras.getString(Notification.EXTRA_TITLE));
        // The 39-character text becomes its first 21 characters, three dots and its last 8: "We
        // can ship 20 tons o" + "..." + "ext week".
        assertEquals("We can ship 20 tons o...ext week", shown.extras.getString(Notification.EXTRA_TEXT));

        notifications.cancelAll();
        // Bob's own message must not notify him; the notifications were cleared first, so the
        // final count of zero covers this call and the next.
        app.saveUserDetails("bob", "session-2");
        service.onMessageReceived(new RemoteMessage("pubnub", fromBob));
        app.saveUserDetails("alice", "session-1");
        // setup takes the sign-in screen through create, start and resume, so the app has a screen
        // in the foreground for the third call.
        Robolectric.buildActivity(LoginNewUserActivity.class).setup();
        service.onMessageReceived(new RemoteMessage("pubnub", fromBob));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    /**
     * After alice's session is replaced, the test expects carol joining all-online to lead the app
     * to call the chat API with the stale session. The refusal is then posted to
     * StubbedApp.chatApi as an error report naming alice. The main screen moves to the
     * existing-user sign-in, and the saved login is cleared.
     */
    @Test
    public void chatApiErrorIsReportedAndLogsOut() {
        peer("bob").join("all-online");
        MainActivity main = signInAndStartMain("alice");
        signInElsewhere("alice");
        peer("carol").join("all-online");
        idleUntil("the error report", () -> !StubbedApp.chatApi.errorReports.isEmpty());
        JsonObject report = StubbedApp.chatApi.errorReports.get(0);
        assertEquals("alice", report.get("login").getAsString());
        assertEquals("Your session has expired. Please sign in again", report.get("errorMessage").getAsString());
        assertEquals(LoginExistingUserActivity.class.getName(), nextScreen(main));
        assertEquals("", app.getLastUserLogin());
    }

    @Test
    public void backgroundServerErrorIsReportedAndLogsOut() {
        peer("bob").join("all-online");
        MainActivity main = signInAndStartMain("alice");
        // Calls the error callback as a failed UPDATE_TIMESTAMPS request with category
        // AuthServerError.
        app.getBackgroundTasksController().onChatAuthRequestError(9999, IChatAuthResponseReceiver.ErrorCategory.AuthServerError,
                "Server response error", IChatAuthResponseReceiver.RequestType.UPDATE_TIMESTAMPS, new JSONObject());
        // Logout happens straight away; the error report is sent as a request of its own, so the
        // test waits for it only afterwards.
        assertEquals(LoginExistingUserActivity.class.getName(), nextScreen(main));
        assertFalse(app.getAppUser().isUserInSession());
        idleUntil("the error report", () -> !StubbedApp.chatApi.errorReports.isEmpty());
        assertEquals("Server response error", StubbedApp.chatApi.errorReports.get(0).get("errorMessage").getAsString());
    }

    @Test
    public void pubnubNetworkErrorReconnectsAndAccessDeniedLogsOut() {
        peer("bob").join("all-online");
        MainActivity main = signInAndStartMain("alice");
        app.getMessageController().onMessagingError(IMessageErrorReceiver.ErrorContext.SUBSCRIBE, "connection reset",
                PNStatus.builder().category(PNStatusCategory.PNUnknownCategory).error(true).build());
        assertTrue(app.getMessagingService().getReadyToMessage());
        advance(Duration.ofSeconds(60));
        assertFalse(app.getMessagingService().getReadyToMessage());
        idleUntil("messaging ready again", () -> app.getMessagingService().getReadyToMessage());
        idleUntil("the error report", () -> !StubbedApp.chatApi.errorReports.isEmpty());

        app.getMessageController().onMessagingError(IMessageErrorReceiver.ErrorContext.SUBSCRIBE, "denied",
                PNStatus.builder().category(PNStatusCategory.PNAccessDeniedCategory).error(true).build());
        assertEquals(LoginExistingUserActivity.class.getName(), nextScreen(main));
        assertEquals("", app.getLastUserSessionId());
    }
}
