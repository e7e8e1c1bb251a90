/*
 * Checks what the application sets up at start, which Robolectric runs before each test. The crash
 * handler is the process default, a repeating alarm targets AppFrontService, and a crash in any
 * thread is written to the cache's crash folder and handed on. A start from that alarm puts the
 * service in the foreground.
 */
package com.lorranor.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import com.lorranor.driver.service.AppFrontService;
import com.lorranor.driver.util.CrashExceptionHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MotuApplicationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent alarmIntent() {
        // Fetches the next scheduled alarm, checks its 120000 ms period, and returns the intent
        // that its PendingIntent would send.
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(120000, alarm.getIntervalMs());
        return shadowOf(alarm.operation).getSavedIntent();
    }

    @Test
    public void startSetsCrashHandlerAndKeepAliveAlarm() {
        assertSame(CrashExceptionHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        Intent intent = alarmIntent();
        assertEquals(AppFrontService.ACTION, intent.getAction());
        assertEquals(AppFrontService.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void crashIsWrittenAndHandedOn() throws Exception {
        final List<Throwable> handedOn = new ArrayList<>();
        CrashExceptionHandler handler = CrashExceptionHandler.getInstance();
        Object previous = ReflectionHelpers.getField(handler, "previousHandler");
        // The recorder replaces the previous handler so that the handed-on exception is only
        // recorded; finally restores the original for later tests.
        ReflectionHelpers.setField(handler, "previousHandler",
                (Thread.UncaughtExceptionHandler) (thread, ex) -> handedOn.add(ex));
        try {
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("crash for the record");
            });
            // join returns only after the dying thread has run the default handler, so the file
            // exists by the time of the assertions below.
            thread.start();
            thread.join();
        } finally {
            ReflectionHelpers.setField(handler, "previousHandler", previous);
        }
        File[] crashes = new File(FileUtil.getCachePath(app), "crash").listFiles();
        String record = new String(Files.readAllBytes(crashes[crashes.length - 1].toPath()), "UTF-8");
        // The record holds the printed stack trace, whose first line names the exception class and
        // message.
        assertTrue(record.contains("IllegalStateException: crash for the record"));
        // Exactly one hand-off shows that the previous handler was called once, neither skipped
        // nor repeated.
        assertEquals(1, handedOn.size());
    }

    @Test
    public void alarmStartPutsAppFrontServiceInForeground() {
        // Builds the service with the alarm's own intent and runs onCreate and one onStartCommand.
        AppFrontService service = Robolectric.buildService(AppFrontService.class, alarmIntent()).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // setOngoing(true) is what sets FLAG_ONGOING_EVENT.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }
}
