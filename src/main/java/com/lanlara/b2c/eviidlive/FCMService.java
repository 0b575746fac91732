/*
 * Receives Firebase Cloud Messaging pushes and logs the sender and any payload. It forwards the
 * data payload's "message" entry to Activity_WebRTC.popup, then posts a system notification titled
 * "Ready For Call" with that same entry as its text.
 */
package com.lanlara.b2c.eviidlive;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanlara.b2c.R;
import com.lanlara.b2c.SDK.WebRTC.Activity_WebRTC;

public class FCMService extends FirebaseMessagingService {

    private static final String TAG = "ContentValues";

    public FCMService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            Activity_WebRTC.popup(remoteMessage.getData().get("message"));
        }

        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // This runs for every message, so a push with no data payload still posts a notification,
        // with null content text.
        notify(this, "Ready For Call", remoteMessage.getData().get("message"));
    }

    public static void notify(Context context, String title, String message) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle(title)
                        .setContentText(message);

        // Because the id is fixed at 9999, each new notification replaces the previous one instead
        // of adding another.
        notificationManager.notify(9999, builder.build());
    }

}
