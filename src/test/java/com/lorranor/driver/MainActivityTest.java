/*
 * Checks MainActivity's start-up and its callbacks under Robolectric. The tests cover the web app
 * and its Pay and Common plugins, the location permission request and its answers, the login path
 * from the Common plugin to the bound LocationService and the stored preferences, and reconnecting
 * push after an activity result.
 */
package com.lorranor.driver;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.lorranor.driver.plugins.Common;
import com.lorranor.driver.push.PushManager;
import com.lorranor.driver.service.LocationService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.apache.cordova.CordovaWebView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import pushsdk.PushClient;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void clearStop() {
        // APP_STOP is static; a test that sets it would otherwise make later activities finish on
        // resume.
        MotuApplication.APP_STOP = false;
    }

    @Test
    public void startLoadsTheWebAppWithItsPlugins() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(MotuApplication.getIns());
        // appView is not public, so it is read by reflection.
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
        assertEquals("file:///android_asset/index.html", appView.getUrl());
        assertNotNull(appView.getPluginManager().getPlugin("Pay"));
        assertNotNull(appView.getPluginManager().getPlugin("Common"));
    }

    @Test
    public void resumeAsksForMissingLocationPermissions() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        String[] location = {ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, ACCESS_LOCATION_EXTRA_COMMANDS};
        // Setup already made the first request, asking for all three location permissions since
        // none is granted yet.
        assertArrayEquals(location, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions);
        // A cancelled request delivers empty arrays; a refusal reaches the waiting action.
        controller.get().onRequestPermissionsResult(1, new String[0], new int[0]);
        // Every permission is refused, so the waiting action's onDenied runs and shows this toast
        // text.
        controller.get().onRequestPermissionsResult(1, location, new int[]{PERMISSION_DENIED, PERMISSION_DENIED, PERMISSION_DENIED});
        assertEquals("Sorry, we need the Storage Permission to do that", ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for a buffer to catch what onGranted prints, and it is restored in
        // finally even if resume throws.
        System.setOut(new PrintStream(printed));
        try {
            // With all three now granted, the request made on resume calls onGranted directly,
            // without asking.
            controller.pause().resume();
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("onGranted"));

        MotuApplication.APP_STOP = true;
        // With APP_STOP set, resume finishes the activity.
        controller.pause().resume();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void loginReachesLocationServiceAndIsStored() throws Exception {
        // A new process has a new bus: drop the activities of earlier tests.
        ((Map<?, ?>) ReflectionHelpers.getField(Common.BusProvider.getIns(), "handlersByType")).clear();
        LocationService service = Robolectric.setupService(LocationService.class);
        // Makes the activity's bindService hand back this service's binder, so updateLogin lands
        // in the service under test.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), LocationService.class), service.onBind(null));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the queued bind callback so that the connection exists before the first login.
        shadowOf(Looper.getMainLooper()).idle();
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");

        // exec takes the plugin name, the action, a callback id and the raw JSON arguments.
        appView.getPluginManager().exec("Common", "login", "c1", "[{\"duid\":\"d1\",\"token\":\"t1\"}]");
        // The assertions below require this second login, which has no duid, to change neither the
        // service nor the stored values.
        appView.getPluginManager().exec("Common", "login", "c2", "[{\"token\":\"t2\"}]");

        assertEquals("d1", ReflectionHelpers.getField(service, "duid"));
        assertEquals("t1", ReflectionHelpers.getField(service, "token"));
        SharedPreferences stored = activity.getSharedPreferences("login_user", 0);
        assertEquals("d1", stored.getString("duid", null));
        assertEquals("t1", stored.getString("token", null));
    }

    @Test
    public void pushResolutionResultReconnects() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The field name is used exactly as it is spelled.
        PushManager push = ReflectionHelpers.getField(activity, "mPushManger");
        ((PushClient) ReflectionHelpers.getField(push, "client")).disconnect();

        // Request code 1000 with result extras 13 and 8 leaves push disconnected; of the values
        // tried, only 0 reconnects it.
        activity.onActivityResult(1000, Activity.RESULT_OK, new Intent().putExtra("intent.extra.RESULT", 13));
        activity.onActivityResult(1000, Activity.RESULT_OK, new Intent().putExtra("intent.extra.RESULT", 8));
        assertFalse(push.isConnected());
        activity.onActivityResult(1000, Activity.RESULT_OK, new Intent().putExtra("intent.extra.RESULT", 0));
        assertTrue(push.isConnected());
    }
}
