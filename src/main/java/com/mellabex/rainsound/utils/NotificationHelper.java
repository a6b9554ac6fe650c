/*
 * A context wrapper that, when constructed, creates a low-importance notification channel and
 * prepares an intent that reopens HomeActivity. It then builds notifications on that channel whose
 * tap opens that activity. The channel id string appears in both setupChannel and
 * buildNotification, and the two must match for notifications to post.
 */
package com.mellabex.rainsound.utils;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.mellabex.rainsound.R;
import com.mellabex.rainsound.ui.activity.HomeActivity;

public class NotificationHelper extends ContextWrapper {

    private NotificationManager notificationManager;
    private Intent intent;
    private long timeMillis;

    public NotificationHelper(Context base) {
        super(base);
        // Runs in the constructor so the channel and the intent exist before buildNotification
        // reads them.
        setupChannel();
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void setupChannel() {
        intent = new Intent(this, HomeActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing HomeActivity to the front instead of
        // stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // IMPORTANCE_LOW makes the channel silent.
        NotificationChannel mChannel = new NotificationChannel("com.mellabex.rainsound.DOWNLOAD_CHANNEL", "MY_CHANNEL", NotificationManager.IMPORTANCE_LOW);
        // Configure the notification channel.
        mChannel.enableLights(true);
        mChannel.enableVibration(true);
        mChannel.setLightColor(Color.GREEN);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        getNotificationManager().createNotificationChannel(mChannel);

    }

    /**
     * Looked up once and cached in the field for later calls.
     */
    public NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification.Builder buildNotification(String title, String message) {
        // Kept in a field as well as passed to setWhen; each call overwrites it.
        timeMillis = System.currentTimeMillis();
        return new Notification.Builder(getApplicationContext(), "com.mellabex.rainsound.DOWNLOAD_CHANNEL")
                .setContentText(message)
                .setContentTitle(title)
                .setSmallIcon(R.drawable.app)
                .setAutoCancel(true)
                .setWhen(timeMillis)
                .setSound(null)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
    }

}
