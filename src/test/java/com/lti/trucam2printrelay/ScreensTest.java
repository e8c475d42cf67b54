/*
 * Tests the settings and About screens opened from MainActivity's menu, and the crash log written
 * for uncaught exceptions. openFromMenu checks that the intent the menu started names the expected
 * class, then builds that activity with the same intent. Sharing apps are registered in the
 * package manager shadow so the settings spinner can list them. tearDown stops the UDP listener
 * and sets checkActivities back to false, which the About test turns on.
 */
package com.lti.trucam2printrelay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The help PDF asset, which the About screen copies to tPrint_Files before opening it.
     */
    private static final String HELP = "tPrint_GeneralSetup_3210021-E.1.pdf";

    @After
    public void tearDown() throws InterruptedException {
        AppHost.stopListener();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
    }

    /** Opens a screen from MainActivity's action bar menu, as the user does. */
    private static <T extends Activity> T openFromMenu(MainActivity main, int item, Class<T> screen) {
        shadowOf(main).clickMenuItem(item);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Building with the started intent hands the screen any extras the menu put in it.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** An app that takes image/jpeg shares, registered as Android would know it. */
    private static void installSharingApp(String packageName, String label) throws Exception {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName activity = new ComponentName(packageName, packageName + ".ShareActivity");
        // The label set on the returned ActivityInfo is the name the spinner rows show.
        ActivityInfo info = packages.addActivityIfNotPresent(activity);
        info.nonLocalizedLabel = label;
        // Only SEND, in the default category, with image/jpeg data is registered, so the app is
        // found as a JPEG share target.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/jpeg");
        packages.addIntentFilterForActivity(activity, filter);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsShowEditAndSaveTheConnectionAndSharingApp() throws Exception {
        installSharingApp("com.example.mail", "Mail");
        installSharingApp("com.example.photos", "Photos");
        // Preferences are written before the start; LastCal is left unset, so its box must start
        // unchecked.
        AppHost.settings().putString("Login", "Officer").putString("Serial", "77").putString("Port", "32110")
                .putBoolean("Gps", true).commit();
        MainActivity main = AppHost.start();
        ConnectionActivity settings = openFromMenu(main, R.id.connect_btn, ConnectionActivity.class);

        EditText login = settings.findViewById(R.id.loginData);
        EditText serial = settings.findViewById(R.id.serialNumberData);
        EditText port = settings.findViewById(R.id.networkport);
        CheckBox gps = settings.findViewById(R.id.chkShowGps);
        CheckBox lastCal = settings.findViewById(R.id.chkShowLast);
        Spinner sharing = settings.findViewById(R.id.share_spinner);
        assertEquals("Officer", login.getText().toString());
        assertEquals("77", serial.getText().toString());
        assertEquals("32110", port.getText().toString());
        assertTrue(gps.isChecked());
        assertFalse(lastCal.isChecked());
        List<String> rows = new ArrayList<>();
        // Each row is built through the adapter's getView to read the name and package shown, in
        // order.
        for (int i = 0; i < sharing.getAdapter().getCount(); i++) {
            View row = sharing.getAdapter().getView(i, null, sharing);
            rows.add(text(row, R.id.tv_app_name) + " " + text(row, R.id.tv_app_package_name));
        }
        assertEquals(List.of("Mail com.example.mail", "Photos com.example.photos"), rows);

        login.setText("Trooper");
        serial.setText("88");
        port.setText("32111");
        // Each click flips its box: Gps from on to off, LastCal from off to on.
        gps.performClick();
        lastCal.performClick();
        sharing.setSelection(1);
        settings.findViewById(R.id.connectSave).performClick();

        assertTrue(settings.isFinishing());
        SharedPreferences saved = settings.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        assertEquals("Trooper", saved.getString("Login", null));
        assertEquals("88", saved.getString("Serial", null));
        assertEquals("32111", saved.getString("Port", null));
        // The default of true means a missing key also fails this check; the next check uses false
        // for the same reason.
        assertFalse(saved.getBoolean("Gps", true));
        assertTrue(saved.getBoolean("LastCal", false));
        assertEquals("com.example.photos.ShareActivity", saved.getString("SharingName", null));
        assertEquals("com.example.photos", saved.getString("SharingPackageName", null));
        // Saving also updates MainActivity's static copies, not only the preferences.
        assertEquals("Trooper", MainActivity.loginName);
        assertEquals("32111", MainActivity.netport);
        assertTrue(MainActivity.printCal);
        assertEquals("com.example.photos", MainActivity.mSharingPackageName);

        // Opened again, the screen restores the saved sharing app
        ConnectionActivity again = openFromMenu(main, R.id.connect_btn, ConnectionActivity.class);
        // Index 1 is the Photos row chosen before saving.
        assertEquals(1, ((Spinner) again.findViewById(R.id.share_spinner)).getSelectedItemPosition());
    }

    private static byte[] helpAsset() throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(HELP)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void aboutShowsVersionOpensPrivacyLinkAndHelpFile() throws Exception {
        MainActivity main = AppHost.start();
        AboutActivity about = openFromMenu(main, R.id.about_btn, AboutActivity.class);
        assertEquals("Version 1.3", ((TextView) about.findViewById(R.id.versionTextView)).getText().toString());

        about.findViewById(R.id.privacyTextView).performClick();
        Intent privacy = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(AboutActivity.PRIVACY_LINK, privacy.getDataString());

        about.findViewById(R.id.helpTextView).performClick();
        File copy = new File(Environment.getExternalStorageDirectory(), "tPrint_Files/" + HELP);
        assertArrayEquals(helpAsset(), Files.readAllBytes(copy.toPath()));
        Intent help = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("content", help.getData().getScheme());
        assertEquals("com.lti.trucam2printrelay.provider", help.getData().getAuthority());
        assertTrue((help.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver proves the provider serves the copied file.
        assertArrayEquals(helpAsset(), about.getContentResolver().openInputStream(help.getData()).readAllBytes());

        // No app on the phone views PDFs
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, Robolectric makes startActivity fail when no activity matches,
        // and the app shows a toast instead.
        about.findViewById(R.id.helpTextView).performClick();
        assertEquals("Could not open help file", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpFileThatCannotBeCopiedShowsAnError() throws Exception {
        // Built directly with no MainActivity, since only the help link is exercised.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // A file where the folder should be makes the copy fail
        assertTrue(new File(Environment.getExternalStorageDirectory(), "tPrint_Files").createNewFile());
        about.findViewById(R.id.helpTextView).performClick();
        assertEquals("Could not open help file", ShadowToast.getTextOfLatestToast());
        // When the copy fails, no viewer is started.
        assertEquals(null, shadowOf(about).getNextStartedActivity());
    }

    @Test
    public void uncaughtExceptionIsAppendedToTheCrashLogAndHandedOn() throws Exception {
        List<Throwable> handedOn = new ArrayList<>();
        // Installed before the app starts; the test expects the app's own handler to pass each
        // crash on to this one.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        AppHost.start();
        File log = new File(Environment.getExternalStorageDirectory(), "tPrint/stack.trace");
        // Existing content must survive, which shows that the report is appended.
        Files.write(log.toPath(), "earlier report\n".getBytes());

        IllegalStateException crash = new IllegalStateException("reading lost", new IOException("socket closed"));
        Thread worker = new Thread(() -> {
            throw crash;
        });
        worker.start();
        // The uncaught handler runs on the worker before it ends, so join() ensures that the log
        // has been written.
        worker.join();

        String report = new String(Files.readAllBytes(log.toPath()));
        assertTrue(report.startsWith("earlier report\n"));
        assertTrue(report.contains("java.lang.IllegalStateException: reading lost"));
        assertTrue(report.contains("--------- Stack trace ---------"));
        // Stack frames are written indented by four spaces; this one comes from the lambda in this
        // class.
        assertTrue(report.contains("    com.lti.trucam2printrelay.ScreensTest."));
        assertTrue(report.contains("java.io.IOException: socket closed"));
        // The very same exception is passed on, and only once.
        assertEquals(List.of(crash), handedOn);
    }
}
