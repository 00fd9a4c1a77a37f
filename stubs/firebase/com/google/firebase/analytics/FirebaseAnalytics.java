// Stand-in for Firebase Analytics, which no registry serves: it logs each event instead of sending it.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final String Tag = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    public static class Event {
        public static final String APP_OPEN = "app_open";
    }

    /**
     * The context is ignored here; Firebase ties the instance to the app.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i(Tag, "event: " + name + " " + params);
    }
}
