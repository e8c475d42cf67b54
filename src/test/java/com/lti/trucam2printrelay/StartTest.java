/*
 * Robolectric tests of the app's start-up. Each test seeds stored settings through AppHost, starts
 * MainActivity, then polls with AppHost.runUntil for effects that arrive on other threads: a bound
 * UDP port, a toast, or packets seen by a Camera. The listener thread sits in MainActivity's
 * static mUDP, so tearDown stops it after every test to keep one test's listener from outliving
 * it.
 */
package com.lti.trucam2printrelay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void tearDown() throws InterruptedException {
        AppHost.stopListener();
    }

    /**
     * Probes a UDP port by trying to bind it, and reads a SocketException as the app's listener
     * already holding it. The try-with-resources releases the probe at once, so the probe never
     * blocks the listener.
     */
    private static boolean portTaken(int port) {
        try (DatagramSocket socket = new DatagramSocket(port)) {
            return false;
        } catch (SocketException e) {
            return true;
        }
    }

    @Test
    public void startLoadsSettingsMakesFolderAndListensOnSavedPort() throws Exception {
        AppHost.settings().putString("Login", "Officer").putString("Port", "32107").commit();
        AppHost.start();

        assertEquals("Officer", MainActivity.loginName);
        // No serial is put in the settings, so "1" is what start leaves when none is stored.
        assertEquals("1", MainActivity.serialNumber);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "tPrint").isDirectory());
        // The bind happens on the listener thread, so the port is polled for up to 3000 ms rather
        // than checked once.
        assertTrue(AppHost.runUntil(() -> portTaken(32107), 3000));
    }

    @Test
    public void portOutsideRangeShowsErrorAndListensOn32000() throws Exception {
        // 70000 is above 65535, the largest UDP port, so start must reject it.
        AppHost.settings().putString("Port", "70000").commit();
        MainActivity main = AppHost.start();

        assertTrue(AppHost.runUntil(() -> ShadowToast.getLatestToast() != null, 3000));
        assertEquals(main.getString(R.string.ERR_PORTNUMBER), ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.runUntil(() -> portTaken(32000), 3000));
    }

    @Test
    public void turningThePhoneKeepsTheListenerAnswering() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions on background threads would not fail the test by themselves. Collecting them
        // here lets the later assertion prove the rotation crashed none.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try (Camera camera = new Camera("rq=200")) {
            ActivityController<MainActivity> controller = AppHost.controller();
            assertTrue(AppHost.runUntil(() -> camera.got("^>>>~@RI"), 10000));
            Thread listener = MainActivity.mUDP;

            Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
            landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
            controller.configurationChange(landscape);
            int answered = camera.count("^>>>~@RI");
            // The count is taken after the rotation, so only an answer sent afterwards can end the
            // wait.
            assertTrue(AppHost.runUntil(() -> camera.count("^>>>~@RI") > answered, 5000));

            assertEquals(new ArrayList<Throwable>(), crashes);
            // The same thread object must remain the listener, so recreating the activity must not
            // start a second one.
            assertSame(listener, MainActivity.mUDP);
            assertTrue(listener.isAlive());
        } finally {
            // Restores the previous handler so later tests see normal crash handling.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void refusedStoragePermissionClosesTheActivity() throws Exception {
        AppHost.newProcess();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Live tapped while the permissions are still asked: no listener exists yet
        main.findViewById(R.id.liveButton).performClick();
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        int[] answers = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            // Only permissions ending in STORAGE are denied, which isolates the storage refusal
            // from anything else the activity asks for.
            answers[i] = asked[i].endsWith("STORAGE") ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
        }
        // Robolectric only records the request, so the answers are delivered by hand.
        main.onRequestPermissionsResult(1, asked, answers);

        assertTrue(main.isFinishing());
        assertNull(MainActivity.mUDP);
        // Runs the rest of the lifecycle so the finishing activity is torn down.
        controller.pause().stop().destroy();
    }
}
