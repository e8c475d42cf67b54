/*
 * Serves as an uncaught-exception handler. On a crash it appends a timestamped report to
 * stack.trace in a tPrint folder on external storage. The report holds build info, the exception,
 * its stack and its direct cause's stack. It then forwards the crash to the handler that was the
 * default when this object was built, and finishes the activity. logInfo appends a shorter info
 * entry to the same file, and each successful write is followed by a media-scanner broadcast for
 * that file.
 */
package com.lti.trucam2printrelay.SupportClasses;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class TopExceptionHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler defaultUEH;
    private String BuildInfo = "";
    // the activity instance
    private Activity app = null;

    public TopExceptionHandler(Activity app) {
        // Saved at construction time; crashes are forwarded to whichever handler was the default
        // at this moment.
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        this.app = app;
        // Fixed app label plus the OS base, codename and release; it follows the timestamp at the
        // start of every entry.
        this.BuildInfo = " tPrint 1.3 " +
                "Android BASE_OS: " + Build.VERSION.BASE_OS + " " +
                Build.VERSION.CODENAME + " " +
                "Release: " + Build.VERSION.RELEASE;

    }


    public void uncaughtException(Thread t, Throwable e) {
        // The report is written before delegating, because the platform's default handler
        // typically ends the process and later steps may never run.
        logError(e, "UEH");
        defaultUEH.uncaughtException(t, e);
        // finish is reached only if the default handler returns.
        app.finish();
    }


    public void logInfo(String message) {
        // Each entry starts with the Date text, then the build string, then CRLF and a blank line.
        String errorReport = new Date().toString() + BuildInfo + "\r\n\n";  //TimeStamp and app and OS
        // An empty message still produces an entry holding just the header and the separator.
        if (message.length() > 0)
            errorReport += "Info: " + message;
        errorReport += "\r\n" + "-------------------------------" + "\r\n\n";
        // This is the same path logError uses, so both methods append to one stack.trace file.
        File root = Environment.getExternalStorageDirectory();
        File dir = new File(root.getAbsolutePath() + "/tPrint/");
        // mkdir creates only the final tPrint folder inside the external storage root.
        if (!dir.exists()) {
            dir.mkdir();
        }
        File file = new File(dir, "stack.trace");
        // An IOException is dropped silently; the broadcast comes after the write, so a failed
        // write sends no broadcast.
        try {
            // Append mode keeps earlier entries, and the file is created if it is absent.
            FileWriter writer = new FileWriter(file,true);
            BufferedWriter buf = new BufferedWriter(writer);
            buf.append(errorReport);
            buf.close();
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.parse("file://" + file);
            mediaScanIntent.setData(contentUri);
            app.sendBroadcast(mediaScanIntent);
        } catch (IOException error) {
        }

    }
    /**
     * suspectActivity labels the entry; an empty string leaves out the Error: text.
     */
    public void logError(Throwable e, String suspectActivity) {
        String errorReport = (new Date()).toString() + BuildInfo + "\r\n\n";
        if (suspectActivity.length() > 0)
            errorReport += "Error: " + suspectActivity;
        File root = Environment.getExternalStorageDirectory();
        File dir = new File(root.getAbsolutePath() + "/tPrint/");
        if (!dir.exists()) {
            dir.mkdir();
        }
        File file = new File(dir, "stack.trace");
        try {
            // mkdirs also creates any missing parents. A thrown exception only shows a long toast
            // on the activity, and writing is still attempted.
            dir.mkdirs();
        } catch (Exception fe) {
            Toast toast = Toast.makeText(app, "logError Failure", Toast.LENGTH_LONG);
            toast.show();
        }

        // Each frame is indented four spaces and ends with CRLF, so a trace of 3 frames adds 3
        // lines under the header.
        StackTraceElement[] frames = e.getStackTrace();
        errorReport += e.toString() + "\r\n\n";
        errorReport += "--------- Stack trace ---------" + "\r\n\n";
        for (int i = 0; i < frames.length; i++) {
            errorReport += "    " + frames[i].toString() + "\r\n";
        }
        errorReport += "-------------------------------" + "\r\n\n";

        errorReport += "------------ Cause ------------" + "\r\n\n";
        // Only the direct cause is written, not the cause's own cause. With no cause, the Cause
        // header is followed directly by a separator.
        Throwable cause = e.getCause();
        if (cause != null) {
            errorReport += cause.toString() + "\r\n\n";
            frames = cause.getStackTrace();
            for (int i = 0; i < frames.length; i++) {
                errorReport += "    " + frames[i].toString() + "\r\n";
            }
        }

        errorReport += "-------------------------------" + "\r\n\n";
        // As in logInfo, an IOException is ignored and no broadcast is sent when the write fails.
        try {
            FileWriter writer = new FileWriter(file,true);
            BufferedWriter buf = new BufferedWriter(writer);

            buf.append(errorReport);
            buf.close();
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.parse("file://" + file);
            mediaScanIntent.setData(contentUri);
            app.sendBroadcast(mediaScanIntent);
        } catch (IOException error) {
        }
    }
}
