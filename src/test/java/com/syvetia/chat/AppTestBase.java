package com.syvetia.chat;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.syvetia.chat.view.activities.Login.LoginNewUserActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Runs the app as StubbedApp starts it, and waits on the main looper the way the app's callbacks
 * arrive there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StubbedApp.class)
public abstract class AppTestBase {
    protected StubbedApp app;

    @Before
    public void setUpApp() {
        app = (StubbedApp) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopApp() {
        app.getMessagingService().stop(true);
        app.getRequestQueue().cancelAll(request -> true);
        app.getRequestQueue().stop();
        StubbedApp.stopStandIns();
    }

    /** Idles the main looper, moving its clock on a little each time, until the condition holds. */
    public static void idleUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what);
            }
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
        idleUntil("an activity to start", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Types the login and password into the sign-in screen and presses sign in, as a user would. */
    public static LoginNewUserActivity typeSignIn(String login, String password) {
        LoginNewUserActivity screen = Robolectric.buildActivity(LoginNewUserActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.loginEdit)).setText(login);
        ((EditText) screen.findViewById(R.id.passwordEdit)).setText(password);
        screen.findViewById(R.id.buttonSignIn).performClick();
        return screen;
    }
}
