package com.syvetia.chat;

import static org.junit.Assert.assertEquals;

import com.syvetia.chat.view.activities.Main.MainActivity;

import org.junit.Test;

public class SignInTest extends AppTestBase {

    @Test
    public void signInWithGoodDetailsOpensMainScreen() {
        assertEquals(MainActivity.class.getName(), nextStarted(typeSignIn("alice", "alice-pass")).getComponent().getClassName());
        assertEquals("alice", app.getLastUserLogin());
    }
}
