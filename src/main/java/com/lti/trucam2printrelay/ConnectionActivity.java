/*
 * Settings screen that edits values held in MainActivity's static fields: the login name, serial
 * number, network port, the GPS and last-calibration print flags, and the chosen sharing app.
 * onCreate fills the spinner from MainActivity.mSharingApps and wires the save button. onResume
 * copies the static values into the views and selects the stored sharing app. connectionSave reads
 * the views back into the statics, stores them under "UserInfo" in shared preferences, and closes
 * the screen. Because the state lives in the statics, this screen shows whatever MainActivity
 * holds when it opens.
 */
package com.lti.trucam2printrelay;

import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.lti.trucam2printrelay.SupportClasses.AppListAdapter;

public class ConnectionActivity extends AppCompatActivity {
    private Spinner shareSpinner;
    private CheckBox gpsCheckBox;
    private CheckBox lastCalCheckBox;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up connection activity screen.
        setContentView(R.layout.activity_connection);

        // Set up sharing spinner with available providers.
        shareSpinner = findViewById(R.id.share_spinner);
        // The adapter wraps the same list, so spinner positions equal list indexes, and the loop
        // in onResume relies on that.
        AppListAdapter sharingAppAdapter = new AppListAdapter(this, MainActivity.mSharingApps);
        shareSpinner.setAdapter(sharingAppAdapter);

        // Set up checkboxes
        gpsCheckBox = findViewById(R.id.chkShowGps);
        // These listeners do nothing, so a click only toggles the box. The checked state is read
        // only in connectionSave.
        gpsCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        lastCalCheckBox = findViewById(R.id.chkShowLast);
        lastCalCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });


        // On button click save values and return to calling activity.
        final Button saveButton = findViewById(R.id.connectSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    connectionSave();
                }
            });

        // Check if phone screen is large/small resolution. If small text size needs changed.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.d("App screen size", "Width: " + metrics.widthPixels);
        Log.d("App screen size", "Height: " + metrics.heightPixels);

        // Screens under 2000 pixels tall, such as 1920, get 12sp checkbox labels. Screens 2000
        // pixels or taller keep the layout's size.
        if (metrics.heightPixels < 2000) {
            gpsCheckBox.setTextSize(12);
            lastCalCheckBox.setTextSize(12);

        }
    }

    @Override
    protected void onResume() {
        // This runs every time the screen comes to the front, so any edits not yet saved are
        // replaced by the stored values.
        super.onResume();

        // Set screen values retrieved on load
        EditText loginTextView = findViewById(R.id.loginData);
        loginTextView.setText(MainActivity.loginName);
        EditText serialTextView = findViewById(R.id.serialNumberData);
        serialTextView.setText(MainActivity.serialNumber);
        EditText networkportTextView = findViewById(R.id.networkport);
        networkportTextView.setText(MainActivity.netport);

        if(MainActivity.printGps){
            gpsCheckBox.setChecked(true);
        } else {
            gpsCheckBox.setChecked(false);
        }

        if(MainActivity.printCal){
            lastCalCheckBox.setChecked(true);
        } else {
            lastCalCheckBox.setChecked(false);
        }


            // An entry matches only when both the activity name and the package name are equal.
            // Setting i to the size ends the loop at the first match. With no match, the spinner
            // keeps its current selection.
            for(int i=0; i< MainActivity.mSharingApps.size(); i++){
                ResolveInfo ri = MainActivity.mSharingApps.get(i);
                if(ri.activityInfo.name.equals(MainActivity.mSharingName))
                    if(ri.activityInfo.packageName.equals(MainActivity.mSharingPackageName)) {
                        shareSpinner.setSelection(i);
                        i=MainActivity.mSharingApps.size();
                    }
            }

    }

    // Function to save values and return to calling activity
    private void connectionSave(){

        // Get values for storage. Make sure non-null.
        EditText _tempView = findViewById(R.id.loginData);
        // Each field is copied only when its view is found, so a missing view leaves the previous
        // static value in place.
        if(_tempView !=null) {
            MainActivity.loginName = String.valueOf(_tempView.getText());
        }

        _tempView = findViewById(R.id.serialNumberData);
        if(_tempView !=null) {
            MainActivity.serialNumber = String.valueOf(_tempView.getText());
        }

        _tempView = findViewById(R.id.networkport);
        if(_tempView !=null) {
            MainActivity.netport = String.valueOf(_tempView.getText());
        }

        if(gpsCheckBox.isChecked()){
            MainActivity.printGps = true;
        } else {
            MainActivity.printGps = false;
        }

        if(lastCalCheckBox.isChecked()){
            MainActivity.printCal = true;
        } else {
            MainActivity.printCal = false;
        }

        // Store values for later load and setup.
        SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("Login", MainActivity.loginName);
        editor.putString("Serial", MainActivity.serialNumber);
        editor.putString("Port", MainActivity.netport);
        editor.putBoolean("Gps", MainActivity.printGps);
        editor.putBoolean("LastCal", MainActivity.printCal);

        // The adapter's items are ResolveInfo objects. Both the activity name and the package are
        // stored, since onResume needs both to find the entry again.
        ResolveInfo choice = (ResolveInfo)shareSpinner.getSelectedItem();  // Returns resolve info for chosen item
        MainActivity.mSharingName = choice.activityInfo.name;
        editor.putString("SharingName", MainActivity.mSharingName);
        MainActivity.mSharingPackageName = choice.activityInfo.packageName;
        editor.putString("SharingPackageName", MainActivity.mSharingPackageName);

        // commit writes synchronously before finish, so the next load of "UserInfo" sees these
        // values.
        editor.commit();


        // Return to previous activity.
        finish();

    }

}
