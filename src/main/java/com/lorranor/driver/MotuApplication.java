/*
 * Sets up process-wide state on launch: a static instance for getIns, a crash handler and a
 * polling service started with an interval of 120. It also holds the stop flag read by the
 * activity and a one-shot init guard.
 */
package com.lorranor.driver;

import android.app.Application;

import com.lorranor.driver.service.AppFrontService;
import com.lorranor.driver.util.CrashExceptionHandler;
import com.lorranor.driver.util.PollingUtils;

public class MotuApplication extends Application {
    public static boolean APP_STOP = false;            //应用是否正在停止中
    private static MotuApplication ins;

    @Override
    public void onCreate() {
        super.onCreate();
        ins = this;
        CrashExceptionHandler.getInstance().init(getApplicationContext());
        //开启服务
        PollingUtils.startPollingService(this, 120, AppFrontService.class, AppFrontService.ACTION);
    }

    private boolean hasInit;

    /**
     * Synchronized so that concurrent callers see hasInit set once; later calls return at once.
     */
    public synchronized void afterInit() {
        if (hasInit) return;
        hasInit = true;
    }

    public static MotuApplication getIns() {
        return ins;
    }
}
