/*
 * Puts itself in the foreground with an ongoing, low-importance notification each time it is
 * started. It asks to be restarted if the system kills it, and it offers no binding.
 */
package com.lorranor.driver.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * Foreground service that keeps the app's process alive; PollingUtils starts it again and again.
 */
public class AppFrontService extends Service {
    /**
     * The class's full name, used as the action of the intent that the keep-alive alarm starts.
     */
    public static final String ACTION = AppFrontService.class.getName();
    private static final String CHANNEL_ID = "app_front";
    private static final int NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Channels exist only from Android 8; creating one that already exists with the same
            // values does nothing, so every start may call this again.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "运行中",
                    NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(getString(com.lorranor.driver.R.string.app_name))
                .setContentText("运行中")
                .setOngoing(true);
        // Must follow each start promptly, because from Android 8 on PollingUtils starts this
        // service with a foreground-service intent.
        startForeground(NOTIFICATION_ID, builder.build());
        // A killed sticky service is recreated later with a null intent, which this method never
        // reads.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
