/*
 * Keeps the latest Firebase instance token in the default shared preferences and announces changes
 * within the app. On a refresh it compares the new token with the stored one. Only when they
 * differ does it save the token and send a local broadcast with the NEW_INSTANCE_TOKEN_ASSIGNED
 * action. The broadcast carries no extras, so the token itself is available only from preferences
 * under INSTANCE_TOKEN.
 */
package com.syvetia.chat.service;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "go4Chat:FirebaseIIDSvc";
    /**
     * Action string of the local broadcast; listeners register for it with LocalBroadcastManager
     * in the same process.
     */
    public static final String NEW_INSTANCE_TOKEN_ASSIGNED = "NewInstanceTokenAssigned";
    public static final String INSTANCE_TOKEN = "InstanceToken";

    /**
     * Stores a changed InstanceID token and broadcasts that a new token was assigned.
     */
    @Override
    public void onTokenRefresh() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.i(TAG, "InstanceId token Refresh: " + refreshedToken);
        String previousToken = settings.getString(INSTANCE_TOKEN, "");
        if( !refreshedToken.equals(previousToken) ) {
            // apply() writes to disk in the background but updates the in-memory preferences at
            // once, so a receiver that reads them after the broadcast sees the new token.
            settings.edit().putString(INSTANCE_TOKEN, refreshedToken).apply();
            Log.i(TAG, "InstanceId token message dispatched: " + refreshedToken);
            Intent refreshEvent = new Intent(NEW_INSTANCE_TOKEN_ASSIGNED);
            LocalBroadcastManager.getInstance(this).sendBroadcast(refreshEvent);
        }
    }

}
