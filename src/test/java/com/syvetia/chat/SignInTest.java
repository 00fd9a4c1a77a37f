/*
 * Checks the sign-in flow as Android starts it. typeSignIn fills in the new-user screen and the
 * tests read which activity is started next. Other tests build StartupActivity again to check the
 * saved session against the server, or show a failure as an alert dialog. Server-side effects such
 * as session ids and consent are read back from StubbedApp.chatApi.
 */
package com.syvetia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.syvetia.chat.view.activities.Login.LoginExistingUserActivity;
import com.syvetia.chat.view.activities.Login.LoginNewUserActivity;
import com.syvetia.chat.view.activities.Login.StartupActivity;
import com.syvetia.chat.view.activities.Main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher and the sign-in screens, started as Android starts them. */
public class SignInTest extends AppTestBase {

    /**
     * Waits until any alert dialog has been shown, then returns the message of the latest one.
     */
    private static String shownMessage() {
        idleUntil("a message", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Builds a new launcher on each call, so it runs its saved-session check again.
     */
    private StartupActivity launch() {
        return Robolectric.buildActivity(StartupActivity.class).setup().get();
    }

    @Test
    public void signInWithGoodDetailsOpensMainScreen() {
        // A good sign-in saves the login and the session id the server issued for alice.
        assertEquals(MainActivity.class.getName(), nextStarted(typeSignIn("alice", "alice-pass")).getComponent().getClassName());
        assertEquals("alice", app.getLastUserLogin());
        assertEquals(StubbedApp.chatApi.user("alice").get("usessionid").getAsString(), app.getLastUserSessionId());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStays() {
        // The dialog shows the server's own error text, and no activity is started.
        LoginNewUserActivity screen = typeSignIn("alice", "wrong");
        assertEquals("Invalid login or password", shownMessage());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void emptyFieldIsRefusedWithoutARequest() {
        // An empty password is refused before any request is sent, so the server never gives alice
        // a session id.
        typeSignIn("alice", "");
        assertEquals("Please enter your login and password", shownMessage());
        assertFalse(StubbedApp.chatApi.user("alice").has("usessionid"));
    }

    @Test
    public void launcherRevalidatesSavedSession() {
        // Signs in first so the launcher has a saved session to check.
        nextStarted(typeSignIn("alice", "alice-pass"));
        assertEquals(MainActivity.class.getName(), nextStarted(launch()).getComponent().getClassName());

        // Authorizing alice again directly with the server replaces her session, so the launcher
        // sends her to the existing-user sign-in with her login already filled in.
        JsonObject elsewhere = new JsonObject();
        elsewhere.addProperty("login", "alice");
        elsewhere.addProperty("password", "alice-pass");
        post("authorize", elsewhere);
        assertEquals(LoginExistingUserActivity.class.getName(), nextStarted(launch()).getComponent().getClassName());
        LoginExistingUserActivity again = Robolectric.buildActivity(LoginExistingUserActivity.class).setup().get();
        assertEquals("alice", ((EditText) again.findViewById(R.id.loginEdit)).getText().toString());
    }

    @Test
    public void launcherShowsAnUnreachableServer() {
        nextStarted(typeSignIn("alice", "alice-pass"));
        // With the server stopped, the saved-session check cannot connect; the launcher shows the
        // connection message and starts nothing.
        StubbedApp.chatApi.stop();
        StartupActivity launcher = launch();
        assertEquals("Could not connect to server. Please check your internet connection", shownMessage());
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void consentIsAskedOnceAndRecorded() {
        // Carol has not consented yet, so sign-in stops at a question; accepting it opens the main
        // screen and sets user_consent on the server.
        LoginNewUserActivity screen = typeSignIn("carol", "carol-pass");
        idleUntil("the consent question", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertNull(shadowOf(screen).getNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        assertTrue(StubbedApp.chatApi.user("carol").get("user_consent").getAsBoolean());

        // Clears the dialogs recorded so far, so the second sign-in can show that no question
        // appears once consent is stored.
        ShadowAlertDialog.reset();
        assertEquals(MainActivity.class.getName(), nextStarted(typeSignIn("carol", "carol-pass")).getComponent().getClassName());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
