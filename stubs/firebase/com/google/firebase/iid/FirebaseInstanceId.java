// Stand-in for Firebase Instance ID, which no registry serves: it makes a device token once and keeps it.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private String token;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public synchronized String getToken() {
        // Never null here; Firebase can return null before a token exists.
        if (token == null) {
            token = "stub-" + UUID.randomUUID().toString().replace("-", "");
        }
        return token;
    }
}
