/*
 * Tests MainActivity against an external camera process that prints each packet the app sends it,
 * checking the screen, the toasts and those printed packets. Each test opens a Camera whose
 * arguments set how it behaves, then starts the app with AppHost.start(), which resets
 * MainActivity's static state and grants permissions. runUntil then runs the main looper until a
 * condition holds or its timeout passes. Checks that something does not happen first let a fixed
 * time pass with runUntil(() -> false, ...), then compare counts.
 */
package com.lti.trucam2printrelay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    /**
     * Set by each test through AppHost.start(); the helpers below read it, so they must only be
     * called after that.
     */
    private MainActivity main;

    @After
    public void tearDown() throws InterruptedException {
        // Interrupts the UDP listener and waits up to 5 s for it to end, so that the next test's
        // app can bind the same port.
        AppHost.stopListener();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Only the latest toast is compared, so a wanted message stops counting as soon as any later
     * toast appears.
     */
    private boolean toastSays(int message) {
        return main.getString(message).equals(ShadowToast.getTextOfLatestToast());
    }

    /** Whether the picture view shows the test picture's blue middle (not the grey placeholder). */
    private boolean showsPicture() {
        // Samples the centre pixel of the shown bitmap; Camera.pictureMiddle accepts it only with
        // blue above 200 and red below 60.
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) main.findViewById(R.id.videoVideo)).getDrawable();
        int middle = drawable.getBitmap().getPixel(drawable.getBitmap().getWidth() / 2, drawable.getBitmap().getHeight() / 2);
        return Camera.pictureMiddle(middle);
    }

    @Test
    public void connectSendsLoginAndOnTheCamerasAnswerAsksForItsId() throws Exception {
        // The Camera constructor blocks for up to 30 s until the process prints "ready", so the
        // app starts only after the camera is listening.
        try (Camera camera = new Camera()) {
            main = AppHost.start();
            assertTrue(AppHost.runUntil(() -> toastSays(R.string.MSG_CONNECTED), 10000));
            // The last field of the login packet may be A or P, so this check passes for either.
            assertTrue(camera.got("^>>>~@ZZ,Laser,1, ,1,[AP]"));
            // Both the ID query and the EE$ID form must arrive; the dollar sign is escaped because
            // it is an end anchor in a regex.
            assertTrue(AppHost.runUntil(() -> camera.got("^>>>~@ID") && camera.got("^>>>~@EE\\$ID"), 5000));
        }
    }

    @Test
    public void wrongLoginFailsAfter30IdsAndStopsPolling() throws Exception {
        try (Camera camera = new Camera("login=Other", "interval=30")) {
            main = AppHost.start();
            assertTrue(AppHost.runUntil(() -> toastSays(R.string.ERR_LOGINFAILED), 20000));
            // Counts toasts at the moment of failure; any further poll during the next second
            // would show another toast.
            int toasts = ShadowToast.shownToastCount();
            AppHost.runUntil(() -> false, 1000);
            assertEquals("no poll after the failure", toasts, ShadowToast.shownToastCount());
            // The pattern is unanchored, so a ZZ anywhere in any printed line fails the test.
            assertFalse(camera.got("ZZ"));
        }
    }

    @Test
    public void keepAliveRequestIsAnsweredAndWithTheScreenOffLogsOut() throws Exception {
        try (Camera camera = new Camera("rq=200")) {
            main = AppHost.start();
            assertTrue(AppHost.runUntil(() -> camera.got("^>>>~@RI"), 10000));

            // Turns on the static auto-logout and marks the screen as off through the PowerManager
            // shadow; the app must then send ZQ,0 and set connectedEnum to NO.
            MainActivity.autoLogout = true;
            shadowOf(main.getBaseContext().getSystemService(PowerManager.class)).setIsInteractive(false);
            assertTrue(AppHost.runUntil(() -> camera.got("^>>>~@ZQ,0"), 5000));
            assertEquals(MainActivity.CONNECTED.NO, MainActivity.connectedEnum);
            // After a further 2.5 s, exactly one ZQ,0 line is allowed.
            AppHost.runUntil(() -> false, 2500);
            assertEquals("sent once, not retried", 1, camera.count("^>>>~@ZQ,0"));
        }
    }

    @Test
    public void measurementInTwoPacketsFillsTheScreen() throws Exception {
        File picture = Camera.picture(320, 240);
        // The noisy 320x240 JPEG must be between 60000 and 118000 bytes; the failure message shows
        // its real size.
        assertTrue(String.valueOf(picture.length()), picture.length() > 60000 && picture.length() < 118000);
        try (Camera camera = new Camera(Camera.measurement(picture))) {
            main = AppHost.start();
            // An enabled Print button marks that the measurement has been handled.
            assertTrue(AppHost.runUntil(() -> main.findViewById(R.id.printButton).isEnabled(), 15000));
            // The camera sends speed -57, which is shown as 57 with the departing icon. In the
            // next test, +42 shows the approaching icon.
            assertEquals("57", text(R.id.videoSpeed));
            assertEquals("123.4", text(R.id.videoDistance));
            assertEquals("km/h", text(R.id.videoSpeedUnit));
            assertEquals("m", text(R.id.videoDistanceUnit));
            assertTrue(shown(R.id.departingIcon));
            assertFalse(shown(R.id.approachingIcon));
            assertEquals("John Smith", text(R.id.operatorName));
            assertEquals("Main Street", text(R.id.videoLocation));
            assertEquals("50", text(R.id.videoSpeedLimit));
            assertEquals("2026/12/17", text(R.id.videoDate));
            assertEquals("10:20:30", text(R.id.videoTime));
            // The latitude 45.5231 is held with six decimals, as 45.523100.
            assertEquals("45.523100", ReceivingUDP.latFinal);
            assertEquals("-122.676500", ReceivingUDP.lngFinal);
            assertTrue(main.findViewById(R.id.JPGButton).isEnabled());
            assertTrue(main.findViewById(R.id.clearButton).isEnabled());
            // The picture may appear after the text fields, so the test waits up to 2 s more for
            // it.
            assertTrue(AppHost.runUntil(this::showsPicture, 2000));
        }
    }

    @Test
    public void approachingSpeedInMphAndFeet() throws Exception {
        File picture = Camera.picture(40, 30);
        try (Camera camera = new Camera("picture=" + picture, "speed=42", "distance=300",
                "speedUnit=M", "distanceUnit=F")) {
            main = AppHost.start();
            assertTrue(AppHost.runUntil(() -> main.findViewById(R.id.printButton).isEnabled(), 15000));
            assertEquals("42", text(R.id.videoSpeed));
            assertTrue(shown(R.id.approachingIcon));
            assertFalse(shown(R.id.departingIcon));
            assertEquals("mph", text(R.id.videoSpeedUnit));
            assertEquals("ft", text(R.id.videoDistanceUnit));
        }
    }

    @Test
    public void frameMissingAPacketIsNotShownAndItsAckSaysWhich() throws Exception {
        File picture = Camera.picture(320, 240);
        try (Camera camera = new Camera("picture=" + picture, "speed=42", "drop=0")) {
            main = AppHost.start();
            // The last packet's ack: index 1 of 2, not all received, packet 0 missing
            assertTrue(AppHost.runUntil(() -> camera.got("^>>>#L(\\\\x..|.)\\\\x01\\\\x02\\\\x00\\\\x00"), 15000));
            // The second of waiting lets a late update show before checking that Print stayed off
            // and the speed 42 never appeared.
            AppHost.runUntil(() -> false, 1000);
            assertFalse(main.findViewById(R.id.printButton).isEnabled());
            assertNotEquals("42", text(R.id.videoSpeed));
        }
    }

    @Test
    public void liveButtonTogglesTheLivePicture() throws Exception {
        File picture = Camera.picture(40, 30);
        try (Camera camera = new Camera("picture=" + picture)) {
            main = AppHost.start();
            View live = main.findViewById(R.id.liveButton);
            // mUDP_task is cleared by newProcess(); the test waits for the app to set it before
            // clicking.
            assertTrue(AppHost.runUntil(() -> MainActivity.mUDP_task != null, 2000));
            live.performClick();
            AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(warning.isShowing());
            // The warning dialog is left open; the test still expects the login packet ending in A
            // and the live picture.
            assertEquals(main.getString(R.string.MSG_DRAINBATTERY), shadowOf(warning).getMessage().toString());
            assertTrue(AppHost.runUntil(() -> camera.got("^>>>~@ZZ,Laser,1, ,1,A"), 10000));
            assertTrue(AppHost.runUntil(this::showsPicture, 10000));

            live.performClick();
            assertTrue(AppHost.runUntil(() -> camera.got("^>>>~@CO,P"), 5000));
            // Counts the CO,A lines sent so far, so that only one sent after the third click
            // satisfies the wait.
            int starts = camera.count("^>>>~@CO,A");
            live.performClick();
            assertTrue(AppHost.runUntil(() -> camera.count("^>>>~@CO,A") > starts, 5000));
        }
    }
}
