/*
 * Tests what the app produces from a received measurement: the JPEG report, the printed PDF,
 * sharing and clearing, plus how the picture view's zoom and pan change the report's picture.
 * start() launches a camera holding one measurement on a 320x240 picture, then the app.
 * awaitMeasurement() waits until Print is enabled. Printing is checked through ShadowPrintSpooler,
 * which keeps the last document as a file. Static fields of MainActivity and ReceivingUDP are read
 * and set directly between steps.
 */
package com.lti.trucam2printrelay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lti.trucam2printrelay.CustomUI.TouchImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standins.ShadowPrintSpooler;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    /**
     * Kept in a field so tearDown can close the camera even when a check fails; it stays null if
     * start() was never reached.
     */
    private Camera camera;
    private MainActivity main;

    @After
    public void tearDown() throws InterruptedException {
        // The listener thread is stopped first, then the camera process is ended.
        AppHost.stopListener();
        if (camera != null) {
            camera.close();
        }
    }

    /** Starts the camera with one measurement and the app, without waiting for the reading. */
    private void start() throws Exception {
        camera = new Camera(Camera.measurement(Camera.picture(320, 240)));
        main = AppHost.start();
    }

    private void awaitMeasurement() throws InterruptedException {
        assertTrue(AppHost.runUntil(() -> main.findViewById(R.id.printButton).isEnabled(), 15000));
    }

    private void click(int id) {
        main.findViewById(id).performClick();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Whether the report's picture box is the test picture's blue middle at all four corners. */
    private static boolean reportPictureAllBlue() {
        // bmpReportBitmap is the report built by the last JPG click or createJpg() call.
        Bitmap report = MainActivity.bmpReportBitmap;
        // Unzoomed, the noisy border around the blue middle reaches the picture box, so at least
        // one of these four points fails.
        return Camera.pictureMiddle(report.getPixel(180, 200)) && Camera.pictureMiddle(report.getPixel(1450, 200))
                && Camera.pictureMiddle(report.getPixel(180, 1150)) && Camera.pictureMiddle(report.getPixel(1450, 1150));
    }

    /**
     * Builds a two-pointer event with both fingers at mid-height: pointer 0 at centre minus span/2
     * and pointer 1 at centre plus span/2. For example, a view 1000 px wide with span 100 gives x
     * values of 450 and 550.
     */
    private static MotionEvent twoFingers(long down, int action, View view, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = view.getWidth() / 2f + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = view.getHeight() / 2f;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Arguments after the coordinates: meta state 0, button state 0, x and y precision 1,
        // device 0, edge flags 0, source 0, flags 0.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Two fingers on the middle of the view, spread from one distance to another. */
    private static void pinch(View view, float from, float to) {
        long down = SystemClock.uptimeMillis();
        // Places pointer index 1 in the action's pointer-index bits, so that POINTER_DOWN and
        // POINTER_UP name the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The first finger goes down where pointer 0 of the next event sits, so the gesture starts
        // without a jump.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, view.getWidth() / 2f - from / 2, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_POINTER_DOWN | second, view, from));
        // Ten moves widen the span evenly: from 100 to 800 gives 170, 240, and so on up to 800.
        // The 10 ms sleeps move the event times forward.
        for (int step = 1; step <= 10; step++) {
            SystemClock.sleep(10);
            view.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_MOVE, view, from + (to - from) * step / 10));
        }
        // Lifting the second finger first makes TouchImageView's POINTER_UP branch carry on
        // panning from the first finger.
        view.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_POINTER_UP | second, view, to));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, view.getWidth() / 2f - to / 2, view.getHeight() / 2f, 0));
    }

    @Test
    public void pinchZoomsAndTheReportCarriesTheZoomedPartUntilClear() throws Exception {
        start();
        awaitMeasurement();
        click(R.id.JPGButton);
        assertFalse(reportPictureAllBlue());

        TouchImageView picture = main.findViewById(R.id.videoVideo);
        // An 8x spread, but onScale caps the zoom at MAX_ZOOM, 5.
        pinch(picture, 100, 800);
        click(R.id.JPGButton);
        // At 5x only the blue middle is shown, so all four points are blue.
        assertTrue(reportPictureAllBlue());

        // One finger drags the zoomed picture: the report then shows its noisy left edge
        long down = SystemClock.uptimeMillis();
        // A 280 px drag to the right; applyMatrix limits the translation so the picture's left
        // edge stops at the view's edge, bringing noise into view.
        picture.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 100, 0));
        picture.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 290, 100, 0));
        picture.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, 290, 100, 0));
        click(R.id.JPGButton);
        assertFalse(reportPictureAllBlue());

        click(R.id.clearButton);
        Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        // A cut as wide as the shown bitmap means no zoom is left after Clear, since
        // getZoomedImageFromSource returns the whole picture when unzoomed.
        assertEquals(shown.getWidth(), picture.getZoomedImageFromSource().getWidth());
    }

    @Test
    public void printGivesOneLetterPageOnlyAfterAMeasurement() throws Exception {
        start();
        // Before any measurement, printing only shows the nothing-to-print toast and gives the
        // spooler no document.
        click(R.id.printButton);
        assertEquals(main.getString(R.string.ERR_NOTHINGTOPRINT), toast());
        assertEquals(null, ShadowPrintSpooler.lastDocument());

        awaitMeasurement();
        click(R.id.printButton);
        // ISO-8859-1 maps each byte to one character, so binary streams keep the text searchable.
        String pdf = new String(Files.readAllBytes(ShadowPrintSpooler.lastDocument().toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-"));
        // The \b keeps /Type /Pages, the page-tree node, from being counted as a page.
        Matcher pages = Pattern.compile("/Type /Page\\b").matcher(pdf);
        int count = 0;
        while (pages.find()) {
            count++;
        }
        assertEquals(1, count);
        // In PDF points at 72 per inch, 612 by 792 is 8.5 by 11 inches.
        assertTrue(pdf.contains("/MediaBox [0 0 612 792]"));
        assertEquals(main.getString(R.string.MSG_DOCUMENTSENT), toast());
    }

    @Test
    public void jpgSavesTheReportNamedByTheReadingsTimeAndEnablesShare() throws Exception {
        start();
        awaitMeasurement();
        assertFalse(main.findViewById(R.id.shareButton).isEnabled());
        click(R.id.JPGButton);

        // The report is saved under tPrint, named from the reading's time followed by its date.
        File jpg = new File(Environment.getExternalStorageDirectory(), "tPrint/tPrint_102030_20261217.jpg");
        byte[] bytes = Files.readAllBytes(jpg.toPath());
        // FF D8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
        assertEquals(1632, BitmapFactory.decodeFile(jpg.getPath()).getWidth());
        assertEquals(main.getString(R.string.MSG_CREATEDJPG), toast());
        // The media scanner answers on its own thread: Share changes only when the UI thread runs
        Thread.sleep(500);
        // Without the main looper running, the scanner's answer has not been applied yet; only
        // runUntil lets the Share button turn on.
        assertFalse(main.findViewById(R.id.shareButton).isEnabled());
        assertTrue(AppHost.runUntil(() -> main.findViewById(R.id.shareButton).isEnabled(), 3000));
    }

    @Test
    public void shareSendsTheJpgToTheChosenAppElseThroughAChooser() throws Exception {
        // commit() writes the preferences before the app starts and reads them.
        AppHost.settings().putString("SharingName", "com.example.share.SendActivity")
                .putString("SharingPackageName", "com.example.share").commit();
        start();
        awaitMeasurement();
        click(R.id.shareButton);
        // Share before any JPG exists gives the same nothing-to-print toast.
        assertEquals(main.getString(R.string.ERR_NOTHINGTOPRINT), toast());

        click(R.id.JPGButton);
        assertTrue(AppHost.runUntil(() -> main.findViewById(R.id.shareButton).isEnabled(), 3000));
        click(R.id.shareButton);
        // getNextStartedActivity() removes the intent it returns, so the later check sees only the
        // next start.
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.share", "com.example.share.SendActivity"), sent.getComponent());
        assertNotNull(MainActivity.uriSavedJpg);
        assertEquals(MainActivity.uriSavedJpg, sent.getParcelableExtra(Intent.EXTRA_STREAM));

        // With no chosen app name, Share falls back to the system chooser.
        MainActivity.mSharingName = "";
        click(R.id.shareButton);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void clearEmptiesTheReading() throws Exception {
        start();
        awaitMeasurement();
        click(R.id.clearButton);

        String empty = main.getString(R.string.HINT_EMPTYVALUE);
        assertEquals(empty, ((TextView) main.findViewById(R.id.videoSpeed)).getText().toString());
        assertEquals(empty, ((TextView) main.findViewById(R.id.operatorName)).getText().toString());
        assertEquals(main.getString(R.string.HINT_DATEVALUE), ((TextView) main.findViewById(R.id.videoDate)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.departingIcon).getVisibility());
        for (int button : new int[]{R.id.printButton, R.id.JPGButton, R.id.shareButton, R.id.clearButton}) {
            assertFalse(main.findViewById(button).isEnabled());
        }
        Bitmap shown = ((BitmapDrawable) ((TouchImageView) main.findViewById(R.id.videoVideo)).getDrawable()).getBitmap();
        // The placeholder's middle pixel has red 158, unlike the test picture's blue middle, whose
        // red is below 60.
        assertEquals(158, Color.red(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)));
    }

    @Test
    public void reportLinesFollowTheSettingsAndTheKnownPosition() throws Exception {
        start();
        awaitMeasurement();
        // createJpg() is called directly so the report's height can be compared as each optional
        // line is turned on.
        MainActivity.printGps = false;
        MainActivity.printCal = false;
        main.createJpg();
        int plain = MainActivity.bmpReportBitmap.getHeight();

        MainActivity.printGps = true;
        main.createJpg();
        int withGps = MainActivity.bmpReportBitmap.getHeight();
        assertTrue(withGps > plain);

        MainActivity.printCal = true;
        main.createJpg();
        assertTrue(MainActivity.bmpReportBitmap.getHeight() > withGps);

        // No position known: the GPS line is left out even with Gps set
        MainActivity.printCal = false;
        // Both values are set to 0.0 written with six decimals, the form the stored positions
        // take; the GPS line then drops, and the height goes back to plain.
        ReceivingUDP.latFinal = String.format("%.6f", 0.0);
        ReceivingUDP.lngFinal = String.format("%.6f", 0.0);
        main.createJpg();
        assertEquals(plain, MainActivity.bmpReportBitmap.getHeight());
    }
}
