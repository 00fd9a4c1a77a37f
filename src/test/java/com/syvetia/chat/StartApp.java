package com.syvetia.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.syvetia.chat.view.activities.Login.LoginNewUserActivity;
import com.syvetia.chat.view.activities.Login.StartupActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (see README): starts the launcher as Android does, with the stand-ins running;
 * given -Dlogin and -Dpassword it signs in on the sign-in screen as a user would. It prints what
 * the last screen shows and saves it as target/screen.png. -Dpeer names a user of the stand-in's
 * data who is online meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StubbedApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String peer = System.getProperty("peer", "bob");
        if (!peer.isEmpty()) {
            new Peer(StubbedApp.pubnub.origin(), StubbedApp.chatApi.user(peer).get("uuid").getAsString()).join("all-online");
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity screen = follow(Robolectric.buildActivity(StartupActivity.class, launch).setup().get());
        String login = System.getProperty("login", "");
        // Signs in only when a login was given and the launch chain stopped on the sign-in screen;
        // any other screen is reported as it was reached.
        if (!login.isEmpty() && screen instanceof LoginNewUserActivity) {
            // A second variable is needed because the lambda below may only capture an effectively
            // final one, and screen is reassigned after it.
            Activity signIn = screen;
            ((EditText) signIn.findViewById(R.id.loginEdit)).setText(login);
            ((EditText) signIn.findViewById(R.id.passwordEdit)).setText(System.getProperty("password", ""));
            signIn.findViewById(R.id.buttonSignIn).performClick();
            // peekNextStartedActivity leaves the started intent queued, so follow can still take
            // it; a dialog, such as a refusal, also ends the wait.
            AppTestBase.idleUntil("the sign-in answer", () -> shadowOf(signIn).peekNextStartedActivity() != null
                    || ShadowDialog.getLatestDialog() != null);
            screen = follow(signIn);
        }
        AppTestBase.idleUntil("the screen to settle", new AppTestBase.Later(4000));
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView(), "  ");
        // The latest dialog may have been opened by an earlier screen, so it is printed only while
        // it is still showing.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }

    /** Starts each activity that the screen starts, as Android would, and answers the last one. */
    private static Activity follow(Activity screen) throws Exception {
        Intent next;
        // getNextStartedActivity removes the intent it returns, so the loop walks a chain of
        // screens and stops at the first one that started nothing.
        while ((next = shadowOf(screen).getNextStartedActivity()) != null) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().get();
        }
        return screen;
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // The variation is tested by mask: a type of 0x81 (text class 0x1 plus password
            // variation 0x80) gives 0x81 & 0x80 = 0x80, so it counts as a password.
            boolean password = (text.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) == InputType.TYPE_TEXT_VARIATION_PASSWORD;
            // Typed text is printed unless it is masked; an empty field falls back to its hint in
            // parentheses, and a field with neither prints nothing.
            String shown = text.getText().length() > 0 ? (password ? "(password typed)" : text.getText().toString())
                    : text.getHint() == null ? "" : "(" + text.getHint() + ")";
            if (!shown.isEmpty()) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
