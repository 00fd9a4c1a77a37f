/*
 * Checks that the application under test is the app's own App class, and that StartupActivity with
 * no saved sign-in goes straight to LoginNewUserActivity. It runs on the plain Robolectric runner
 * rather than through AppTestBase.
 */
package com.syvetia.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.syvetia.chat.model.App;
import com.syvetia.chat.view.activities.Login.LoginNewUserActivity;
import com.syvetia.chat.view.activities.Login.StartupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherWithoutSavedLoginOpensSignIn() {
        // Robolectric must have built App itself, so the launcher runs against the app's real
        // startup.
        assertEquals(App.class, RuntimeEnvironment.getApplication().getClass());
        StartupActivity launcher = Robolectric.buildActivity(StartupActivity.class).setup().get();
        assertEquals(LoginNewUserActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
