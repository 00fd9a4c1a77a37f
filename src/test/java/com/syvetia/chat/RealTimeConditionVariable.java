package com.syvetia.chat;

import android.os.ConditionVariable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * ConditionVariable as a device runs it. Android's times block(timeout) on SystemClock, which
 * stands still under Robolectric's paused looper, so a timed wait on the main thread would never
 * end; this one waits in real time.
 */
@Implements(ConditionVariable.class)
public class RealTimeConditionVariable {
    private boolean opened;

    @Implementation
    protected void __constructor__() {
        opened = false;
    }

    @Implementation
    protected void __constructor__(boolean state) {
        opened = state;
    }

    @Implementation
    protected synchronized void open() {
        opened = true;
        // Wakes every blocked thread, since opening releases all waiters at once.
        notifyAll();
    }

    @Implementation
    protected synchronized void close() {
        opened = false;
    }

    @Implementation
    protected synchronized void block() throws InterruptedException {
        // Rechecks after each wake, as wait can return without open being called.
        while (!opened) {
            wait();
        }
    }

    @Implementation
    protected synchronized boolean block(long timeoutMs) throws InterruptedException {
        // Wall-clock deadline, which moves while the looper is paused; a timeout of zero or less
        // returns the state at once.
        long end = System.currentTimeMillis() + timeoutMs;
        long left;
        // The time left is worked out again on each pass, so early wakes never stretch the total
        // wait.
        while (!opened && (left = end - System.currentTimeMillis()) > 0) {
            wait(left);
        }
        return opened;
    }
}
