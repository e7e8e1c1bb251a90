/*
 * Drives ForceUpgradleActivity against a local HTTP server that serves a small package at
 * /driver.apk and a 404 for anything else, counting each request. One test checks the whole
 * success path: the file saved under the cache's upgrade folder, the install intent, the stop flag
 * that finishes MainActivity, and a second upgrade of the same version that skips the download.
 * The other checks that a failed download, or a version containing ../, leaves no package and
 * shows the failure toast.
 */
package com.lorranor.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lorranor.driver.activity.ForceUpgradleActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForceUpgradleActivityTest {
    private static final byte[] PACKAGE = "new package".getBytes();
    /**
     * Counts every request, the 404 ones too, so a test can tell whether a download was attempted.
     */
    private final AtomicInteger downloads = new AtomicInteger();
    private HttpServer server;
    private String url;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port, which is read back into url below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/driver.apk");
            downloads.incrementAndGet();
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? PACKAGE.length : -1);
            if (found) exchange.getResponseBody().write(PACKAGE);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
        // APP_STOP is static and outlives the test, so it is reset for the next one.
        MotuApplication.APP_STOP = false;
    }

    private ForceUpgradleActivity upgrade(String version, String url) {
        // The static starter launches the activity itself; the test takes the recorded intent and
        // builds the activity from it, running its start-up.
        ForceUpgradleActivity.actionForceUpgradleActivity(version, url);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(ForceUpgradleActivity.class, started).setup().get();
    }

    private void waitFor(ForceUpgradleActivity activity) throws InterruptedException {
        // Polls for up to 500 × 10 ms = 5 seconds, idling the main looper each time so that
        // callbacks posted from the download thread run. It stops early once the activity finishes
        // or any toast appears.
        for (int i = 0; i < 500 && !activity.isFinishing() && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void upgradeDownloadsAndInstallsThePackage() throws Exception {
        // Built first so that its later resume can observe the stop flag that the upgrade sets.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ForceUpgradleActivity activity = upgrade("2.0.1", url + "/driver.apk");
        waitFor(activity);

        File apk = new File(FileUtil.getCachePath(activity) + "/upgrade/motu_driver.2.0.1.apk");
        assertArrayEquals(PACKAGE, Files.readAllBytes(apk.toPath()));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.lorranor.driver.fileprovider", install.getData().getAuthority());
        assertTrue(MotuApplication.APP_STOP);
        // Resuming with APP_STOP set makes MainActivity finish.
        main.pause().resume();
        assertTrue(main.get().isFinishing());

        ForceUpgradleActivity again = upgrade("2.0.1", url + "/driver.apk");
        // The package from the first run is already present, so the install starts at once and the
        // server sees no second request.
        assertNotNull(shadowOf(again).getNextStartedActivity());
        assertEquals(1, downloads.get());
    }

    @Test
    public void failedUpgradeSavesNoPackage() throws Exception {
        ForceUpgradleActivity activity = upgrade("2.0.2", url + "/missing.apk");
        waitFor(activity);
        assertEquals("升级失败", ShadowToast.getTextOfLatestToast());
        // The 404 made the download fail before any file was created, so the folder is empty.
        assertEquals(0, new File(FileUtil.getCachePath(activity) + "/upgrade").list().length);

        ShadowToast.reset();
        // There is no waitFor here: the ../ version is refused before any request is made, which
        // the count of one (the 404 above) confirms.
        upgrade("../2.0.3", url + "/driver.apk");
        assertEquals("升级失败", ShadowToast.getTextOfLatestToast());
        assertEquals(1, downloads.get());
    }
}
