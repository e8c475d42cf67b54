package com.lti.trucam2printrelay;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Starts MainActivity as Android would, with the user's answers, and drives its main thread. */
final class AppHost {
    static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET};

    static SharedPreferences.Editor settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit();
    }

    /** The started MainActivity of {@link #controller()}. */
    static MainActivity start() throws ReflectiveOperationException {
        return controller().get();
    }

    /**
     * Starts the app as in a new process, with the permissions granted, and gives Android's handle
     * on the activity.
     */
    static ActivityController<MainActivity> controller() throws ReflectiveOperationException {
        newProcess();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Puts the app's static state back as Java leaves it when a new process starts. */
    static void newProcess() throws ReflectiveOperationException {
        MainActivity.connectedEnum = MainActivity.CONNECTED.NO;
        MainActivity.printerDataEnum = MainActivity.PRINTER_DATA_SET.NODATA;
        MainActivity.needUpdateEnum = MainActivity.NEED_UPDATE.NO;
        MainActivity.enableLiveVideo = true;
        MainActivity.liveSwitch = false;
        MainActivity.loginFailed = 0;
        MainActivity.mUDP_task = null;
        MainActivity.mBmp = null;
        MainActivity.uriSavedJpg = null;
        MainActivity.autoLogout = false;
        Arrays.fill(MainActivity.commandState, null);
        Field handler = MainActivity.class.getDeclaredField("mHandle");
        handler.setAccessible(true);
        handler.set(null, null);
    }

    /** Runs the main thread's due work in 100 ms steps, in real time too, until done or timeout. */
    static boolean runUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return true;
    }

    /** Ends the UDP listener thread so that the next test can take the port. */
    static void stopListener() throws InterruptedException {
        Thread listener = MainActivity.mUDP;
        if (listener != null) {
            listener.interrupt();
            listener.join(5000);
        }
    }
}
