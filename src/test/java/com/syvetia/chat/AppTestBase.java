package com.syvetia.chat;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvetia.chat.view.activities.Login.LoginNewUserActivity;
import com.syvetia.chat.view.activities.Main.MainActivity;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Runs the app as StubbedApp starts it, and waits on the main looper the way the app's callbacks
 * arrive there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StubbedApp.class)
public abstract class AppTestBase {
    protected StubbedApp app;
    /** The main screen that signInAndStartMain started, to pause, stop and destroy as Android would. */
    protected ActivityController<MainActivity> mainScreen;

    @Before
    public void setUpApp() {
        app = (StubbedApp) RuntimeEnvironment.getApplication();
    }

    /**
     * Each test is a new process for the app, but the sandbox keeps static singletons bound to an
     * earlier test's main looper: those of the libraries are dropped too.
     */
    @After
    public void stopApp() throws Exception {
        // Messaging stops first, and pending requests are cancelled before the queue stops, so
        // this test's callbacks have nothing left to deliver later.
        app.getMessagingService().stop(true);
        app.getRequestQueue().cancelAll(request -> true);
        app.getRequestQueue().stop();
        StubbedApp.stopStandIns();
        // The broadcast manager keeps its singleton in the private static mInstance field;
        // clearing it makes the next test build a fresh one on its own looper.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        Glide.tearDown();
    }

    /** Idles the main looper, moving its clock on a little each time, until the condition holds. */
    public static void idleUntil(String what, BooleanSupplier condition) {
        // Twenty seconds of real time, not looper time, bound the wait.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what);
            }
            // Runs what the main looper has due within 50 ms of its clock, then sleeps 20 ms of
            // real time so network and background threads can post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits for the next activity that the given one starts. */
    public static Intent nextStarted(Activity activity) {
        final Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the intent is kept in the array
        // on the same call.
        idleUntil("an activity to start", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    public static String uuidOf(String login) {
        return StubbedApp.chatApi.user(login).get("uuid").getAsString();
    }

    /** Posts to the chat API stand-in as a client would and answers its reply. */
    public static JsonObject post(String path, JsonObject body) {
        try {
            // The cast requires the chat API base URL to be https.
            HttpsURLConnection connection = (HttpsURLConnection) new URL(StubbedApp.chatApi.baseUrl() + path).openConnection();
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
            try (InputStream in = connection.getInputStream()) {
                return new JsonParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (Exception e) {
            throw new IllegalStateException("Chat API call failed: " + path, e);
        }
    }

    /** Opens the one-on-one channel of two users of the stand-in's data, as the first of them would. */
    public static String pairChannel(String login, String otherLogin) {
        JsonObject request = new JsonObject();
        request.addProperty("login", login);
        // Every test user's password is the login followed by -pass.
        request.addProperty("password", login + "-pass");
        // The same request then also carries the new session id and the other user's uuid. Since
        // this signs in, call it before the app signs in as the same login, or the app's session
        // goes stale.
        request.addProperty("usessionid", post("authorize", request).getAsJsonObject("client_info").get("usessionid").getAsString());
        request.addProperty("to_uuid", uuidOf(otherLogin));
        return post("authorize/one_on_one", request).get("one_on_one_chat_channel").getAsString();
    }

    public static Peer peer(String login) {
        return new Peer(StubbedApp.pubnub.origin(), uuidOf(login));
    }

    /** Signs in on the sign-in screen and starts the main screen it opens, until messaging is ready. */
    public MainActivity signInAndStartMain(String login) {
        Intent main = nextStarted(typeSignIn(login, login + "-pass"));
        // setup runs create, start and resume, as Android does for a launched screen.
        mainScreen = Robolectric.buildActivity(MainActivity.class, main).setup();
        MainActivity activity = mainScreen.get();
        idleUntil("messaging to be ready", () -> app.getMessagingService().getReadyToMessage());
        return activity;
    }

    /** The text of a row's view, or "" while the row or the view is not there. */
    public static String shown(RecyclerView list, int position, int textId) {
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        // A row that is not laid out has no holder, so its text reads as empty instead of failing.
        TextView text = row == null ? null : (TextView) row.itemView.findViewById(textId);
        return text == null ? "" : text.getText().toString();
    }

    /** Types the login and password into the sign-in screen and presses sign in, as a user would. */
    public static LoginNewUserActivity typeSignIn(String login, String password) {
        LoginNewUserActivity screen = Robolectric.buildActivity(LoginNewUserActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.loginEdit)).setText(login);
        ((EditText) screen.findViewById(R.id.passwordEdit)).setText(password);
        screen.findViewById(R.id.buttonSignIn).performClick();
        return screen;
    }

    /** True once the given real time has passed. */
    public static class Later implements java.util.function.BooleanSupplier {
        private final long until;

        public Later(long millis) {
            // Measured on the real clock, so idling the looper's clock does not bring it any
            // nearer.
            until = System.currentTimeMillis() + millis;
        }

        @Override
        public boolean getAsBoolean() {
            return System.currentTimeMillis() > until;
        }
    }
}
