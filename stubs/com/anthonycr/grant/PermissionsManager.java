/*
 * Stand-in for the com.anthonycr.grant permissions library, which no registry here serves;
 * written from MainActivity's call alone.
 */
package com.anthonycr.grant;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

public class PermissionsManager {
    private static final PermissionsManager INSTANCE = new PermissionsManager();

    public static PermissionsManager getInstance() {
        return INSTANCE;
    }

    /**
     * Calls onGranted when every permission is granted; else asks the activity for the missing
     * ones, whose answer reaches its onRequestPermissionsResult.
     */
    public void requestPermissionsIfNecessaryForResult(Activity activity, String[] permissions,
                                                       PermissionsResultAction action) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkPermission(permission, Process.myPid(), Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            action.onGranted();
        } else {
            activity.requestPermissions(missing.toArray(new String[0]), 1);
        }
    }
}
