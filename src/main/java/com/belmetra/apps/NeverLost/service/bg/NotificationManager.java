/*
 * Wraps the platform notification service for the background service. On Android O and later,
 * startForegroundNotification creates a low-importance channel and puts the service in the
 * foreground with a "running" notification. sendNotification builds a notification for each alert
 * and posts it. Every notification uses the same id, so each post replaces the one shown before,
 * including the foreground one. Tapping any of them sends a broadcast to
 * NotificationBroadcastReceiver. Every notification is hidden on the lock screen.
 */
package com.belmetra.apps.NeverLost.service.bg;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import com.belmetra.apps.NeverLost.R;
import com.belmetra.apps.NeverLost.service.NotificationBroadcastReceiver;

public class NotificationManager {
    private android.app.NotificationManager notificationManager;
    /**
     * One id is shared by the foreground notification and every alert, so only one notification
     * from this class is visible at a time.
     */
    private final int notificationId = 0xff01;
    private static final String notificationName = "background";
    private static final String channelID = "background";

    public NotificationManager(Service service) {
        notificationManager = (android.app.NotificationManager) service.getSystemService(
                Context.NOTIFICATION_SERVICE);
    }

    public void startForegroundNotification(Service service) {
        // Below Android O this method does nothing, so the service is not put in the foreground by
        // it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    channelID,
                    notificationName,
                    android.app.NotificationManager.IMPORTANCE_LOW
            );
            // Keeps this channel's notifications off the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            // Creating a channel with an id that already exists does not add a second channel, so
            // calling this on every service start is harmless.
            notificationManager.createNotificationChannel(channel);

            Notification n = buildNotification(
                    service,
                    service.getString(R.string.runnning_status),
                    service.getString(R.string.runnning)
            );
            // Must run after the channel exists, because the notification names channelID.
            service.startForeground(notificationId, n);
        }
    }

    public void sendNotification(Context context, String title, String content) {
        Notification n = buildNotification(context, title, content);
        // Posting under the foreground id updates the running notification's text instead of
        // adding a new entry.
        notificationManager.notify(notificationId, n);
    }

    private Notification buildNotification(Context context, String title, String content) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            return buildNotification26(context, title, content);
        } else {
            return buildNotification16(context, title, content);
        }
    }

    private Notification buildNotification26(
            Context context, String title, String content) {
        Intent notificationIntent = new Intent(context, NotificationBroadcastReceiver.class);
        // Request code 0 with the same intent makes every notification share one PendingIntent,
        // which FLAG_UPDATE_CURRENT keeps up to date.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.BigTextStyle style = new Notification.BigTextStyle();
        style.setBigContentTitle(title).bigText(content);

        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(title)
                .setContentText(content)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setStyle(style)
                .setContentIntent(pendingIntent);
        // Required on Android O and later; without a channel the notification is not shown.
        builder.setChannelId(channelID);
        Notification n= builder.build();
        // Set on the built object as well as through the channel, so the notification itself is
        // also hidden on the lock screen.
        n.visibility = Notification.VISIBILITY_SECRET;
        return n;
    }

    private Notification buildNotification16(
            Context context, String title, String content) {
        Intent notificationIntent = new Intent(context, NotificationBroadcastReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.BigTextStyle style = new Notification.BigTextStyle();
        style.setBigContentTitle(title).bigText(content);

        Notification notification = new Notification.Builder(context)
                .setContentTitle(title)
                .setContentText(content)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setStyle(style)
                .setContentIntent(pendingIntent)
                .build();
        // The visibility field exists only from Lollipop, so older versions skip it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            notification.visibility = Notification.VISIBILITY_SECRET;
        }
        return notification;
    }

    public void cancelNotification() {
    }

}
