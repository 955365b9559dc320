/*
 * Handles intents that arrive from GcmBroadcastReceiver on the IntentService worker thread. When
 * the extras are non-empty and GoogleCloudMessaging reports a regular message, it posts one
 * notification, then it releases the receiver's wake lock. The notification text comes from fixed
 * string resources, not from the message extras. Tapping the notification and pressing its action
 * both open a web page in the browser. Every notification uses NOTIFICATION_ID, so a new message
 * replaces the one already shown.
 */
package com.jalvavex.arguido;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    public static final String TAG = "GCM Demo";

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {
            // Only regular GCM messages are handled; other message types are ignored.
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
                // Post notification of received message.
                sendNotification(extras);
                Log.i(TAG, "Received: " + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private NotificationManager mNotificationManager;

    /**
     * The msg bundle is not read here; it is only logged by the caller, and all shown content
     * comes from resources.
     */
    private void sendNotification(Bundle msg) {
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.promo.example"));
        // Request code 0 and no flags; the same PendingIntent serves both the tap on the
        // notification and the action button.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, browserIntent, 0);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // From Jelly Bean the framework builder is used, with priority, an action and
        // BigTextStyle. Older versions build the same notification through the support library
        // builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Notification.Builder mBuilder;

            mBuilder = new Notification.Builder(this)
                    .setSound(soundUri)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle("ARGUIDO").setVibrate(new long[]{100, 100, 100, 100, 100, 100, 100, 100, 100, 100})
                    .setPriority(Notification.PRIORITY_HIGH).setAutoCancel(true)
                    .addAction(android.R.drawable.ic_menu_view, getResources().getString(R.string.notify_action_button), contentIntent)
                    .setContentIntent(contentIntent)
                    .setStyle(new Notification.BigTextStyle().bigText(getResources().getString((R.string.notify_text))))
                    .setContentText(getResources().getString((R.string.notify_text)));
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

        } else {
            NotificationCompat.Builder mBuilder;

            mBuilder = new NotificationCompat.Builder(this)
                    .setSound(soundUri)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle("ARGUIDO").setVibrate(new long[]{100, 100, 100, 100, 100, 100, 100, 100, 100, 100})
                    .setPriority(Notification.PRIORITY_HIGH).setAutoCancel(true)
                    .addAction(android.R.drawable.ic_menu_view, getResources().getString(R.string.notify_action_button), contentIntent)
                    .setContentIntent(contentIntent)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(getResources().getString((R.string.notify_text))))
                    .setContentText(getResources().getString((R.string.notify_text)));
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

        }


    }
}
