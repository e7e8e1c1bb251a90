/*
 * Bound service that only records the driver's duid and token: whoever binds receives the
 * ILoginService binder, and each updateLogin call overwrites both fields.
 */
package com.lorranor.driver.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Bound service that keeps the signed-in driver's duid and token, passed by MainActivity.
 */
public class LocationService extends Service {
    private String duid;
    private String token;

    private final ILoginService.Stub binder = new ILoginService.Stub() {
        @Override
        public void updateLogin(String duid, String token) {
            // Both values are replaced together, so a null argument clears the stored one.
            LocationService.this.duid = duid;
            LocationService.this.token = token;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
