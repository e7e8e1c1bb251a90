/*
 * Schedules a repeating alarm that starts a given service at a fixed interval, first firing
 * immediately.
 */
package com.lorranor.driver.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

public class PollingUtils {

    /** Starts the service cls with action every given number of seconds, from now on. */
    public static void startPollingService(Context context, int seconds, Class<?> cls, String action) {
        // Request code 0 with the same component and action yields the same PendingIntent on each
        // call, so a new call replaces the earlier alarm instead of adding one, and
        // FLAG_UPDATE_CURRENT refreshes its extras.
        Intent intent = new Intent(context, cls);
        intent.setAction(action);
        // From Android 8 a service started in the background must be a foreground one.
        PendingIntent pendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? PendingIntent.getForegroundService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                : PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake a sleeping device. The interval is computed as a long, so
        // 120 seconds gives 120000 ms and large values cannot overflow an int.
        manager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(),
                seconds * 1000L, pendingIntent);
    }
}
