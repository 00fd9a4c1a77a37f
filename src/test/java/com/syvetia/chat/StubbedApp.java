package com.syvetia.chat;

import android.content.SharedPreferences;

import com.syvetia.chat.model.App;

import stubs.ChatApiServer;
import stubs.PubNubServer;

/**
 * The app as the tests and the start command run it: fresh stand-ins for the chat API server and
 * the PubNub network, and App's settings pointed at them before App reads them.
 */
public class StubbedApp extends App {
    public static ChatApiServer chatApi;
    public static PubNubServer pubnub;

    @Override
    public void onCreate() {
        try {
            // The static fields outlive each test's app, so servers left from an earlier app are
            // stopped before new ones take their place.
            stopStandIns();
            chatApi = new ChatApiServer();
            chatApi.start(0);
            pubnub = new PubNubServer();
            pubnub.start(0);
        } catch (Exception e) {
            throw new IllegalStateException("Could not start the stand-ins", e);
        }
        // Must be written before super.onCreate, which reads these settings; commit writes them at
        // once.
        SharedPreferences.Editor settings = getSharedPreferences("userdetails", 0).edit();
        settings.putString("authenticationApiBaseUrl", chatApi.baseUrl());
        settings.putString("groupChatApiBaseUrl", chatApi.baseUrl());
        settings.putString("pubnubOrigin", pubnub.origin());
        settings.commit();
        super.onCreate();
    }

    public static void stopStandIns() {
        if (chatApi != null) {
            chatApi.stop();
        }
        if (pubnub != null) {
            pubnub.stop();
        }
    }
}
