/*
 * Records crashes for the whole process. init stores the context and installs the single instance
 * as the default handler. From then on, any thread that dies from an uncaught exception runs
 * uncaughtException, which writes the trace to a new file and then passes the exception to the
 * handler that was installed before.
 */
package com.lorranor.driver.util;

import android.content.Context;

import com.lorranor.driver.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Default uncaught-exception handler: writes each crash's stack trace into a file under the
 * cache path's crash folder, then hands the exception on to the handler it replaced.
 */
public class CrashExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final CrashExceptionHandler instance = new CrashExceptionHandler();

    private Context context;
    private Thread.UncaughtExceptionHandler previousHandler;

    public static CrashExceptionHandler getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // If init ran twice, this check keeps the handler from becoming its own predecessor and
        // calling itself forever.
        if (current != this) {
            previousHandler = current;
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Needs init to have run, since the cache path is read from the stored context.
        File dir = new File(FileUtil.getCachePath(context), "crash");
        dir.mkdirs();
        // createTempFile adds a random part to the name, so each crash gets its own file and none
        // overwrites an earlier one.
        try (PrintWriter writer = new PrintWriter(File.createTempFile("crash-", ".txt", dir))) {
            ex.printStackTrace(writer);
        } catch (IOException e) {
        }
        // Even when the file cannot be written, the exception still reaches the previous handler;
        // when there is none, handling ends here.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }
}
