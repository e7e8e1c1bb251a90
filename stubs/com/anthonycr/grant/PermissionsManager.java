/*
 * Stand-in for the com.anthonycr.grant permissions library, which no registry here serves;
 * written from MainActivity's calls alone.
 */
package com.anthonycr.grant;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Process;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PermissionsManager {
    private static final PermissionsManager INSTANCE = new PermissionsManager();
    /**
     * Waiting actions are held strongly in this map, unlike the library, which keeps weak
     * references to them.
     */
    private final Map<PermissionsResultAction, Set<String>> pending = new HashMap<>();

    public static PermissionsManager getInstance() {
        return INSTANCE;
    }

    /**
     * Calls onGranted when every permission is granted; else asks the activity for the missing
     * ones, whose answer the activity hands to notifyPermissionsChange.
     */
    public void requestPermissionsIfNecessaryForResult(Activity activity, String[] permissions,
                                                       PermissionsResultAction action) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            // A null activity throws NullPointerException here, unlike the library, which returns
            // at once for null.
            if (activity.checkPermission(permission, Process.myPid(), Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            action.onGranted();
        } else {
            pending.put(action, new HashSet<>(missing));
            activity.requestPermissions(missing.toArray(new String[0]), 1);
        }
    }

    /** Calls onDenied at a waiting action's first refused permission, onGranted once all are granted. */
    public void notifyPermissionsChange(String[] permissions, int[] results) {
        Iterator<Map.Entry<PermissionsResultAction, Set<String>>> it = pending.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<PermissionsResultAction, Set<String>> entry = it.next();
            String denied = null;
            for (int i = 0; i < permissions.length; i++) {
                if (entry.getValue().remove(permissions[i]) && denied == null
                        && results[i] != PackageManager.PERMISSION_GRANTED) {
                    denied = permissions[i];
                }
            }
            if (denied != null) {
                it.remove();
                entry.getKey().onDenied(denied);
            } else if (entry.getValue().isEmpty()) {
                it.remove();
                entry.getKey().onGranted();
            }
        }
    }
}
