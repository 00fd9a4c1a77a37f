/*
 * Forwards each connectivity broadcast to the main activity as a single online or offline flag.
 * The flag comes from isOnline, which requires an active network plus a connected WiFi or mobile
 * network. The receiver holds the activity passed to its constructor and has no no-argument
 * constructor, so it can only be registered from code, not declared in the manifest.
 */
package com.syvetia.chat.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syvetia.chat.view.activities.Main.MainActivity;

public class NetworkChangeReceiver extends BroadcastReceiver {

    MainActivity mainActivity;

    public NetworkChangeReceiver(MainActivity mainActivity) {
        this.mainActivity= mainActivity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Ignores the intent's contents and queries the connectivity manager again.
        mainActivity.onConnectivityChange(isOnline(context));
    }

    /**
     * Example: an active network with WiFi connected gives true. An active network where neither
     * WiFi nor mobile is connected, such as ethernet only, gives false.
     */
    public boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        NetworkInfo netWiFiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo netMobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // No active network means offline
        if( netInfo==null) return false;

        // Online when either WiFi or mobile data is connected; a device may lack one of them
        return (netWiFiInfo != null && netWiFiInfo.isConnected())
                || (netMobileInfo != null && netMobileInfo.isConnected());
    }


}
