/*
 * Turns incoming Firebase data messages into a system notification while the app is not in the
 * foreground. A notification is posted only when the sender login in the data differs from the
 * last login stored by the application. The notification takes its title and text from the data
 * map's sender compname and preview keys, and tapping it opens the main activity. On Android O and
 * later a notification channel is created before posting.
 */
package com.syvetia.chat.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.syvetia.chat.R;
import com.syvetia.chat.model.App;
import com.syvetia.chat.model.ApplicationLifecycleManager;
import com.syvetia.chat.model.ChatMessage;
import com.syvetia.chat.view.activities.Main.MainActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "go4Chat:FirebaseMsgSvc";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Messages that arrive while the app is in the foreground are ignored by this method.
        if (!ApplicationLifecycleManager.isAppInForeground()) {
            String appUser = ((App) getApplication()).getLastUserLogin();

            if (message.getData().size() > 0) {
                Log.i(TAG, "from: " + message.getFrom() + " data: " + message.getData());
            }
            String senderUser = message.getData().get(ChatMessage.MESSAGE_KEY_ANDROID_GCM_SENDER_LOGIN);
            // Skips notifications for messages whose sender login equals the local user's last
            // login.
            if (!senderUser.equals(appUser)) {
                Log.i(TAG, "from: " + senderUser + " appUser: " + appUser);
                sendNotification(message.getData());
            }
        }
    }

    private void sendNotification(Map<String, String> data) {
        Intent intent = new Intent(this, MainActivity.class);
        // If a MainActivity is already in the task, CLEAR_TOP closes the activities above it and
        // reuses it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the pending intent be used only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // On O and later the channel's importance and light settings govern how the notification
        // appears; the priority, sound and defaults set here take effect on older versions.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_iconship)
                .setContentTitle(data.get(ChatMessage.MESSAGE_KEY_ANDROID_GCM_SENDER_COMPNAME))
                .setContentText(data.get(ChatMessage.MESSAGE_KEY_ANDROID_GCM_MSG_PREVIEW))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager;

        // Android O requires a channel for notifications. Creating one again with the same id does
        // not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "com.syvetia.chat.fcm";
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    "Push notifications",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
            notificationBuilder.setChannelId(channelId);
        } else {
            notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // The fixed id of 0 makes each new notification replace the previous one instead of
        // stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

}
