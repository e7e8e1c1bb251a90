package com.lorranor.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsTheWebAppWithItsPlugins() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
        assertEquals("file:///android_asset/index.html", appView.getUrl());
        assertNotNull(appView.getPluginManager().getPlugin("Pay"));
        assertNotNull(appView.getPluginManager().getPlugin("Common"));
    }
}
