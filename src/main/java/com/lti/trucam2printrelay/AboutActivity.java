/*
 * Shows the app version on an about screen and offers two click handlers that take a View, the
 * signature used for layout onClick handlers. The privacy handler hands the policy page address to
 * whatever app answers a view intent. The help handler copies a PDF bundled in the assets into a
 * folder on external storage and opens that copy through a FileProvider URI. If the copy fails or
 * no viewer is installed, a short toast is shown.
 */
package com.lti.trucam2printrelay;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AboutActivity extends AppCompatActivity {
    public static final String PRIVACY_LINK = "http://www.company.example/Privacy-Policy-Apps.aspx";
    private final String HELP_PDF = "tPrint_GeneralSetup_3210021-E.1.pdf";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        TextView tv = findViewById(R.id.versionTextView);
        // The label is built from BuildConfig.VERSION_NAME, so with "1.3" it reads "Version 1.3".
        tv.setText("Version " + BuildConfig.VERSION_NAME);

    }

    // Set up the onClick for Privacy label to open a web link page
    public void launchPrivacy(View v){
        Intent linkIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(PRIVACY_LINK));
        startActivity(linkIntent);
    }

    // Get PDF help file from Assets and open to view.
    public void launchHelp(View v){
        copyReadAssets(HELP_PDF);
    }

    // Copy the asset file to an external folder and open it from there.
    private void copyReadAssets(String filename) {

        // The folder and any missing parents are created on first use, so it exists before the
        // copy writes into it.
        String externalFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/tPrint_Files";
        File external = new File(externalFolder);
        if (!external.exists()) {
            external.mkdirs();
        }
        AssetManager assetManager = getAssets();

        InputStream in = null;
        OutputStream out = null;

        try
        {
            in = assetManager.open(filename);
            // FileOutputStream truncates an existing file, so each help request rewrites the copy
            // from the asset.
            File outFile = new File(externalFolder, filename);
            out = new FileOutputStream(outFile);
            copyFile(in, out);

// Try to open outFile in a viewer.
            Uri fileUri = FileProvider.getUriForFile(this, "com.lti.trucam2printrelay.provider", outFile);
            Intent intent = new Intent(Intent.ACTION_VIEW, fileUri);
            // The read grant lets the viewer open the content URI. NO_HISTORY keeps the viewer off
            // the back stack once the user leaves it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        }
        catch(IOException | ActivityNotFoundException e)
        {
            // This covers three failures: a missing asset, a failed write, or no app that can view
            // PDFs.
            e.printStackTrace();
            Toast.makeText(this, "Could not open help file", Toast.LENGTH_SHORT).show();
        }
        finally
        {
            // Each stream is closed in its own try, so a failed close on one still closes the
            // other. The null checks handle an open that threw before the assignment.
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        // read returns -1 at end of stream, and only the bytes actually read are written. For
        // example, a 2500-byte file is written as 1024, 1024 and then 452 bytes.
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }



}
