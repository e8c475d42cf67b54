/*
 * Relays measurement reports and video frames received over UDP into an on-screen report that can
 * be printed, saved as a jpg and shared. onCreate builds the views and asks for any storage or
 * internet permission not yet held; once they are granted, finishOnCreate loads saved preferences,
 * starts a background thread that runs the ReceivingUDP receive loop, and starts a 100 ms handler
 * loop on the UI thread that calls receiveTruCAM. Data moves through static fields, on this class
 * and on ReceivingUDP, that each poll tick reads to refresh the text fields, the frame and the
 * button states. createJpg draws the report bitmap that both printing (through the print adapter
 * and drawPage) and saving use, and a saved jpg enables sharing once the media scanner returns its
 * URI. clearDisplay returns the screen, the shared values and the buttons to the empty state.
 */
package com.lti.trucam2printrelay;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.lti.trucam2printrelay.CustomUI.TouchImageView;
import com.lti.trucam2printrelay.SupportClasses.ActionBarOptionsHelper;
import com.lti.trucam2printrelay.SupportClasses.CMD_STATE;
import com.lti.trucam2printrelay.SupportClasses.COMMAND;
import com.lti.trucam2printrelay.SupportClasses.TopExceptionHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

/**
 * Most screen state is static, so it is shared with ReceivingUDP and outlives a rebuilt activity;
 * views and permission flags are per instance.
 */
public class MainActivity extends AppCompatActivity {


    /**
     * When true, new frames are not copied into the image view; this class only ever sets it to
     * false.
     */
    private boolean pauseStatus = false;
    /**
     * Set by the poll when new printer data arrives; printNow and shareFile require it, and
     * clearDisplay and finishOnCreate reset it.
     */
    private boolean printReady = false;

    /**
     * Fallback port used when the saved port falls outside the accepted range.
     */
    private final int MIDDLE_PORT = 32000;

    /**
     * The check in the listener thread accepts 1 to 65535; 0 itself is rejected.
     */
    private final int MIN_PORT = 0;
    private final int MAX_PORT = 65535;

    // Variables used for permissions
    private int permissions_needed_count = 0;
    /**
     * Each flag is set either by the checks in onCreate or by the permission callback.
     */
    private Boolean bPermissionCamera = false;
    private Boolean bPermissionInternet = false;
    private Boolean bPermissionReadExternalStorage = false;
    private Boolean bPermissionWriteExternalStorage = false;
    /**
     * True when the configuration's screen size class is below large.
     */
    public Boolean isPhone = false;

    /**
     * Sizes the screen and liveVideo arrays.
     */
    private final static int DEFAULTBYTESIZE = 16;
    /**
     * Byte size of the live video buffer.
     */
    private final static int LIVEVIDEOBUFFSIZE = 600000;
    private ImageView ivLaserTechLogo;
    /**
     * Static so the same button objects can be reached without an activity reference; onCreate
     * assigns them again each time it runs.
     */
    public static Button printButton;
    public static Button jpgButton;
    private Button shareButton;
    private Button liveButton;
    private Button clearButton;
    /**
     * createJpg draws the image returned by its getZoomedImageFromSource into the report.
     */
    private TouchImageView mImageView;
    private ImageView approachingIcon;
    private ImageView departingIcon;

    private TextView editOperator;
    private TextView editSpeed;
    private TextView editDistance;
    private TextView editSpeedUnit;
    private TextView editDistanceUnit;
    private TextView editDate;
    private TextView editTime;
    private TextView editLocation;
    private TextView editSpeedLimit;

    /**
     * Serves two purposes: the battery warning appears only while it is true, and the first
     * connected poll sends two request strings and then clears it.
     */
    protected static boolean firstTime = true;

    /**
     * URI reported by the media scanner for the last saved jpg; shareFile needs it to be non-null.
     */
    protected static Uri uriSavedJpg;

    /**
     * Installed as the default uncaught exception handler in onCreate and also used directly to
     * log caught errors.
     */
    public static TopExceptionHandler topExceptionHandler;

    /**
     * The poll refreshes the image when this is not NO, and it resets it to NO at the end of every
     * tick that gets past the connection check.
     */
    protected static NEED_UPDATE needUpdateEnum = NEED_UPDATE.NO;

    /**
     * NEWDATA turns on the print, jpg and clear buttons; clearDisplay puts it back to NODATA.
     */
    protected static PRINTER_DATA_SET printerDataEnum = PRINTER_DATA_SET.NODATA;

    protected static byte screenCode;
    /**
     * One slot for each COMMAND value, indexed by ordinal; the poll reads the CMD_CM slot and
     * marks it CMD_UPDATED after refreshing the fields.
     */
    protected static volatile CMD_STATE[] commandState = new CMD_STATE[COMMAND.values().length];

    /**
     * Defaults apply when a preference is absent or comes back null.
     */
    protected static final String DEFAULT_LOGIN="Laser";
    protected static final String DEFAULT_SERIAL="1";
    protected static final String DEFAULT_PORT="32000";
    protected static String loginName="";
    protected static String serialNumber="";
    /**
     * Kept as text; the listener thread parses it into the port number.
     */
    protected static String netport="";

    /**
     * onCreate sets this to null, so each finishOnCreate run starts a fresh listener thread.
     */
    protected static Thread mUDP = null;

    protected static byte[] screen = new byte[DEFAULTBYTESIZE];

    /**
     * Handler and runnable that form the 100 ms polling loop; both stay null until finishOnCreate
     * runs.
     */
    private static Handler mHandle = null;
    private static Runnable mRun = null;

    /**
     * Any value other than NO refreshes the frame; IMAGEANDDATA also refreshes the text fields.
     */
    protected enum NEED_UPDATE{
        NO,
        JUSTIMAGE,
        IMAGEANDDATA
    }

    /**
     * On NO the poll returns at once; the first tick on YES sends the request strings, and TRYING
     * passes the early return without sending them.
     */
    protected enum CONNECTED{
        NO,
        TRYING,
        YES
    }

    /**
     * Only NEWDATA and NODATA are used in this class: NEWDATA enables the report buttons, NODATA
     * is written by clearDisplay.
     */
    protected enum PRINTER_DATA_SET{
        NODATA,
        NEWDATA,
        USEDDATA,
    }

    protected static CONNECTED connectedEnum = CONNECTED.NO;

    /**
     * Latest received frame; each refresh scales it into latestBitmap at the view's current size.
     */
    protected static Bitmap mBmp = null;
    protected static Bitmap latestBitmap = null;
    /**
     * Created on the listener thread, so it is null until that thread has started; commands reach
     * it through addElement keyed by COMMAND.
     */
    protected static ReceivingUDP mUDP_task;

    /**
     * Command strings are newline-terminated and sent under CMD_CO.
     */
    protected static final String START_LIVE_VIDEO=">>>~@CO,A" + "\n";
    protected static final String STOP_LIVE_VIDEO=">>>~@CO,P" + "\n";

    protected static final String LOGOUT_LASER=">>>~@ZQ,9" + "\n";

    /**
     * printGps and printCal come from preferences and decide whether createJpg adds the GPS and
     * last-alignment lines.
     */
    protected static boolean autoLogout=false;
    protected static boolean enableBeep=false;
    protected static boolean enableLiveVideo=true;
    protected static boolean goneToConnection=false;
    protected static boolean printGps=false;
    protected static boolean printCal=false;

    /**
     * Toggled by the live button; onResume derives enableLiveVideo from it.
     */
    protected static boolean liveSwitch=false;

    protected static byte liveCode;
    protected static byte[] liveVideo = new byte[DEFAULTBYTESIZE];
    protected static byte[] liveVideoBuff = new byte[LIVEVIDEOBUFFSIZE];
    protected static int  liveLen;

    /**
     * Filled in onCreate; a height under 2000 pixels switches the report fields to text size 18.
     */
    public DisplayMetrics metrics;

    protected static int loginFailed=0; //Tracks the amount of loop times for login failed reports.

    /**
     * Cropped report image made by createJpg; drawPage and saveBmpReportBMP read it, so createJpg
     * must run before either.
     */
    protected static Bitmap bmpReportBitmap;

    /**
     * Activities that accept an image/jpeg ACTION_SEND, found in onCreate.
     */
    public static List<ResolveInfo> mSharingApps;
    public static ResolveInfo mSharingApp;
    /**
     * When both are non-empty, shareFile sends straight to that component instead of showing a
     * chooser.
     */
    public static String mSharingName = "";
    public static String mSharingPackageName = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Installed before super.onCreate so that exceptions thrown during setup also reach the
        // handler.
        Thread.setDefaultUncaughtExceptionHandler(topExceptionHandler = new TopExceptionHandler(this));
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Masks the size class out of screenLayout; for example, a normal-size screen sorts below
        // large and counts as a phone.
        int screenSize = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
        isPhone = screenSize < Configuration.SCREENLAYOUT_SIZE_LARGE;

        //Work on scaling the display -------------------------

        metrics = new DisplayMetrics();
        // Fills metrics with the display size in pixels, which the text-size check below uses.
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        //-------------------------

        // Find the apps that can receive a shared jpeg
        mSharingApps = new ArrayList<ResolveInfo>();
        Intent nIntent = new Intent(Intent.ACTION_SEND, null);
        nIntent.setType("image/jpeg");
        // Replaces the empty list with whatever the package manager returns for that intent.
        mSharingApps = getPackageManager().queryIntentActivities(nIntent, PackageManager.MATCH_ALL);



        //Initial laser tech image
        ivLaserTechLogo = findViewById(R.id.iv_lasertechlogo);

        mImageView = findViewById(R.id.videoVideo);
        // Placeholder shown until a frame arrives; clearDisplay restores it.
        mImageView.setImageResource(R.drawable.placeholder480);

        approachingIcon = findViewById(R.id.approachingIcon);
        departingIcon = findViewById(R.id.departingIcon);
        editOperator = findViewById(R.id.operatorName);
        editSpeed = findViewById(R.id.videoSpeed);
        editDistance = findViewById(R.id.videoDistance);
        editSpeedUnit = findViewById(R.id.videoSpeedUnit);
        editDistanceUnit = findViewById(R.id.videoDistanceUnit);
        editDate = findViewById(R.id.videoDate);
        editTime = findViewById(R.id.videoTime);
        editLocation = findViewById(R.id.videoLocation);
        editSpeedLimit = findViewById(R.id.videoSpeedLimit);

        // Smaller text on shorter screens
        if (metrics.heightPixels < 2000) {
            editOperator.setTextSize(18);
            editSpeed.setTextSize(18);
            editDistance.setTextSize(18);
            editSpeedUnit.setTextSize(18);
            editDistanceUnit.setTextSize(18);
            editDate.setTextSize(18);
            editTime.setTextSize(18);
            editLocation.setTextSize(18);
            editSpeedLimit.setTextSize(18);
        }

        // Clearing the reference makes finishOnCreate start a new listener thread.
        mUDP=null;

        // Initialize Buttons -------------------------------
        clearButton = findViewById(R.id.clearButton);
        printButton = findViewById(R.id.printButton);
        jpgButton = findViewById(R.id.JPGButton);
        shareButton = findViewById(R.id.shareButton);
        liveButton = findViewById(R.id.liveButton);

        //Print Icon Button
        printButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Open up print ui to physical local printer
                printNow();
            }
        });

        // Each button is disabled and dimmed to alpha 50 of 255 until there is data; enabling goes
        // with alpha 255 throughout this class.
        printButton.setEnabled(false);
        printButton.getBackground().setAlpha(50);

        //Convert to Jpg button
        jpgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Create jpg on local device
                createJpg();
                // Order matters: createJpg builds bmpReportBitmap, which saveBmpReportBMP then
                // writes.
                saveBmpReportBMP();
            }
        });

        jpgButton.setEnabled(false);
        jpgButton.getBackground().setAlpha(50);

        //Share Jpg Button
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Share the created jpg with the chosen app
                shareFile();
            }
        });

        shareButton.setEnabled(false);
        shareButton.getBackground().setAlpha(50);

        //Street Live Video
        liveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //View the video stream
                clearDisplay();

                // Turning live video off changes only the flags; turning it on also disables all
                // four report buttons, since the live stream replaces the report on screen.
                if (liveSwitch == true) {
                    liveSwitch = false;
                    enableLiveVideo = false;
                } else {
                    liveSwitch = true;
                    enableLiveVideo = true;

                    shareButton.setEnabled(false);
                    shareButton.getBackground().setAlpha(50);

                    jpgButton.setEnabled(false);
                    jpgButton.getBackground().setAlpha(50);

                    printButton.setEnabled(false);
                    printButton.getBackground().setAlpha(50);

                    clearButton.setEnabled(false);
                    clearButton.getBackground().setAlpha(50);

                    // firstTime is cleared by the first connected poll, so the warning appears
                    // only when live video is switched on before a connection has been made.
                    if (firstTime == true) {
                        // Show alert that warns user battery life drains faster
                        AlertDialog.Builder alertConfirm = new AlertDialog.Builder(MainActivity.this);
                        alertConfirm.setCancelable(false);

                        alertConfirm.setTitle(getResources().getString(R.string.CAP_WARNING));
                        alertConfirm.setMessage(getResources().getString(R.string.MSG_DRAINBATTERY));
                        // The empty handler only closes the dialog.
                        alertConfirm.setPositiveButton(getResources().getString(R.string.BTN_OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        alertConfirm.show();
                    }
                }
                // Begin/Stop live video stream
                videoToggle();
            }
        });

        // The clear button starts disabled as well and is enabled with the other report buttons
        // when new data arrives.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearDisplay();
            }
        });

        clearButton.setEnabled(false);
        clearButton.getBackground().setAlpha(50);
        // Reset so the request strings are sent again after the activity is rebuilt.
        firstTime = true;



        // ---------------------------------------------------------------


        // Runtime permission requests
        permissions_needed_count = 0;
        // Collects only the permissions not yet granted; the counter tracks how many grants are
        // still outstanding.
        ArrayList<String> permissions_needed_array = new ArrayList<String>();

        // Make sure we grant permission to Read External Storage
        if (getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            bPermissionReadExternalStorage = true;
        else {
            permissions_needed_array.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissions_needed_count++;
        }

        // Make sure we grant permission to Write External Storage
        if (getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            bPermissionWriteExternalStorage = true;
        else {
            permissions_needed_array.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissions_needed_count++;
        }

        // Make sure we grant permission to Internet
        if (getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED) {
            bPermissionInternet = true;
        }
        else{
            permissions_needed_array.add(Manifest.permission.INTERNET);
            permissions_needed_count++;
        }

        // With nothing to request, setup finishes at once; otherwise onRequestPermissionsResult
        // continues it.
        if(permissions_needed_array.size() > 0) {

            //Need to convert to string array
            String[] permissions_needed_temp = new String[permissions_needed_array.size()];

            //Convert array list to string array
            permissions_needed_array.toArray(permissions_needed_temp);

            // Request code 1; the callback does not check the code.
            ActivityCompat.requestPermissions(this, permissions_needed_temp, 1);
        }
        else
            finishOnCreate(); // Needed functions for app
    }

    //Call back on permissions results
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults){

        // An empty result, as from an interrupted request, does nothing: setup neither finishes
        // nor closes the activity.
        if( grantResults.length > 0){

            // permissions and grantResults are parallel arrays, one entry per requested
            // permission.
            for( int i = 0; i < grantResults.length; i++) {

                String permission  = permissions[i];

                if(grantResults[i] == PackageManager.PERMISSION_GRANTED) {

                    switch (permission) {
                        case Manifest.permission.CAMERA:
                            // Each grant lowers the outstanding count by one.
                            permissions_needed_count--;
                            bPermissionCamera = true;
                            break;
                        case Manifest.permission.READ_EXTERNAL_STORAGE:
                            permissions_needed_count--;
                            bPermissionReadExternalStorage = true;
                            break;
                        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                            permissions_needed_count--;
                            bPermissionWriteExternalStorage = true;
                            break;
                        case Manifest.permission.INTERNET:
                            permissions_needed_count--;
                            bPermissionInternet = true;
                            break;
                        default:
                            break;
                    }
                }

            }

            // Setup finishes only when every requested permission was granted; a refused write
            // storage permission closes the activity.
            if(permissions_needed_count == 0 || !bPermissionWriteExternalStorage) {
                // Example: write granted but internet refused leaves the count at 1 with the write
                // flag true, so neither branch runs and the activity stays open with no listener
                // thread and no polling loop.
                if (bPermissionWriteExternalStorage)
                    finishOnCreate();
                else
                    finish();
            }
        }
    }



    private void finishOnCreate(){

        // Access the user info for toggle on/off switches
        SharedPreferences saveUserPref = getSharedPreferences("UserInfo",MODE_PRIVATE);
        // The null checks further down cover values stored as null, which the defaults given here
        // do not replace.
        loginName = saveUserPref.getString("Login",DEFAULT_LOGIN);
        serialNumber = saveUserPref.getString("Serial",DEFAULT_SERIAL);
        netport = saveUserPref.getString("Port",DEFAULT_PORT);
        printGps = saveUserPref.getBoolean("Gps",false);
        printCal = saveUserPref.getBoolean("LastCal",false);
        mSharingName = saveUserPref.getString("SharingName","");
        mSharingPackageName = saveUserPref.getString("SharingPackageName","");

        // Create directory /sdcard/tPrint if it doesn't exist yet
        try {
            // The tPrint folder under external storage is also where saveBmpReportBMP writes its
            // jpg files.
            String filePath = Environment.getExternalStorageDirectory().toString();
            File tPrintPath = new File(filePath + "/tPrint/");

            // Create directory if not exist
            if (!tPrintPath.exists()) {
                // mkdir creates only this last level; the scan makes the new folder visible to
                // media browsing.
                tPrintPath.mkdir();
                MediaScannerConnection.scanFile(this,
                        new String[]{tPrintPath.toString()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {

                            }
                        });
            }
        }catch (Exception e){
            // Any failure is only logged, and setup continues.
            topExceptionHandler.logError(e,"tPrint directory creation exception");
        }

        if(loginName==null) loginName=DEFAULT_LOGIN;
        if(serialNumber==null) serialNumber=DEFAULT_SERIAL;
        if(netport==null) netport=DEFAULT_PORT;

        if(printReady) {
            enableLiveVideo=false;
        }

        //If first time on screen start the UDP thread
        if(mUDP==null) {

            // The runnable runs off the UI thread: it builds the receive task there and then
            // blocks inside the receive loop.
            mUDP = new Thread(new Runnable() {
                public void run() {
                    // Create a new receiving UDP task
                    mUDP_task = new ReceivingUDP(MainActivity.this);

                    //Check for valid port number before launching UDP task
                    if(netport.equals(""))
                        netport = DEFAULT_PORT;

                    // Example: a saved port of 0 or 70000 falls back to 32000, while 1 and 65535
                    // are kept.
                    int port = Integer.parseInt(netport);
                    if ((port <= MIN_PORT) || (port > MAX_PORT)) {
                        // A toast has to be shown from the UI thread, so it is posted there.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(MainActivity.this,R.string.ERR_PORTNUMBER, Toast.LENGTH_LONG).show();
                            }
                        });
                        port = MIDDLE_PORT;
                    }

                    // Start receiving data from the video peripheral
                    try {
                        // Blocks for as long as the loop runs; a SocketException is only printed,
                        // and then the thread ends.
                        mUDP_task.receiveUDPLoop(port);
                    } catch (SocketException e) {
                        e.printStackTrace();
                    }
                }
            });
            mUDP.start();
        }

        // Created on the UI thread, so mRun and therefore receiveTruCAM run on the main looper.
        mHandle = new Handler();
        mRun = new Runnable() {
            public void run() {
                // Posted first, so that receiveTruCAM can remove it to stop polling.
                mHandle.postDelayed(this, 100);
                receiveTruCAM();
            }
        };

        printReady = false;
        pauseStatus = false;

        // Removing first keeps at most one pending copy of mRun in the queue.
        mHandle.removeCallbacks(mRun);
        mHandle.postDelayed(mRun, 100);

    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is consumed here without calling the helper.
        if (item.getItemId() == android.R.id.home) {
            return true;
        } else {
            // The helper handles every other item, and super is still called afterwards.
            ActionBarOptionsHelper.handleOnItemSelected(this,
                    this.getSupportFragmentManager(),
                    item);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-post the polling runnable after a delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                goneToConnection = false;

                // The live button's last state decides whether live video restarts.
                if(!liveSwitch) {
                    enableLiveVideo = false;
                } else {
                    enableLiveVideo = true;
                }

                // Resuming restarts the login-failure count.
                loginFailed=0; //Reset the timer

                //remove all callbacks and post new runnable
                if ((mHandle != null) && (mRun != null)) {
                    mHandle.removeCallbacks(mRun);
                    mHandle.postDelayed(mRun, 100);
                }

                // Null until the listener thread has built it; otherwise the matching start or
                // stop command is sent again so the device follows the live state.
                if (mUDP_task!=null) {
                    if(enableLiveVideo) {
                        mUDP_task.addElement(COMMAND.CMD_CO, START_LIVE_VIDEO);
                    } else {
                        mUDP_task.addElement(COMMAND.CMD_CO, STOP_LIVE_VIDEO);
                    }
                }
            }
        }, 3000); //Pause for 3 seconds
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Ends only the polling loop; the listener thread is not touched.
        stopTalking();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Pausing also restarts the login-failure count.
        loginFailed=0; //Reset the timer
    }



    /**
     * Polls the connection state and the received data and refreshes the display.
     */
    private void receiveTruCAM(){

        // Check on TruCAM connection
        if(connectedEnum == CONNECTED.NO){
            // Runs when the count reaches 31. mRun has already posted its next tick before this
            // call, so removing it here stops polling until onResume posts it again.
            if(loginFailed>30){
                Toast.makeText(this, R.string.ERR_LOGINFAILED, Toast.LENGTH_SHORT).show();
                enableLiveVideo=false;
                mUDP_task.addElement(COMMAND.CMD_CO, STOP_LIVE_VIDEO);
                mUDP_task.addElement(COMMAND.CMD_CO, LOGOUT_LASER);
                mHandle.removeCallbacks(mRun);
                Log.d("TruCAMII","Failed to log in attempt");
            }
            // Every tick while disconnected returns here, so neither the frame nor the fields
            // update.
            return;
        }

        // Update Status Screen here
        if(firstTime && connectedEnum == CONNECTED.YES){
            // Two request strings are queued once per connection, guarded by firstTime.
            mUDP_task.addElement(COMMAND.CMD_CO, ">>>~@ID\n");
            mUDP_task.addElement(COMMAND.CMD_CO, ">>>~@EE$ID\n");
            firstTime = false;

            Toast.makeText(this, R.string.MSG_CONNECTED, Toast.LENGTH_LONG).show();
        }


        // printReady makes this run once per data set; clearDisplay must reset both values before
        // new data can enable the buttons again.
        if(printerDataEnum == PRINTER_DATA_SET.NEWDATA &&
            !printReady) {
            printReady = true;

            printButton.setEnabled(true);
            printButton.getBackground().setAlpha(255);

            jpgButton.setEnabled(true);
            jpgButton.getBackground().setAlpha(255);

            clearButton.setEnabled(true);
            clearButton.getBackground().setAlpha(255);

            enableLiveVideo = false;
        }

        if(needUpdateEnum != NEED_UPDATE.NO) {
            // Scales to the view's current size without filtering; a paused screen keeps the
            // previous frame.
            if((mImageView != null) && (mBmp != null) && !pauseStatus) {
                latestBitmap = Bitmap.createScaledBitmap(mBmp, mImageView.getWidth(), mImageView.getHeight(), false);

                if(latestBitmap != null) {
                    mImageView.setImageBitmap(latestBitmap);
                }
            }
        }

        // Text fields refresh when the CM command has been received or when the update asks for
        // both image and data.
        if(commandState[COMMAND.CMD_CM.ordinal()] == CMD_STATE.CMD_RECEIVE
                || needUpdateEnum == NEED_UPDATE.IMAGEANDDATA) {

            String newOperatorName = ReceivingUDP.operatorName;
            // The text is set only when it differs from what is already shown.
            if(newOperatorName.compareTo(String.valueOf(editOperator.getText())) != 0)
                editOperator.setText(ReceivingUDP.operatorName);

            String newOperatorSpeed = ReceivingUDP.videoSpeed;
            if(newOperatorSpeed.compareTo(String.valueOf(editSpeed.getText())) != 0) {
                editSpeed.setText(ReceivingUDP.videoSpeed);
            }

            // New data makes any saved jpg out of date, so sharing is disabled until the next
            // save.
            shareButton.setEnabled(false);
            shareButton.getBackground().setAlpha(50);

            //Show approaching or departing icons based on the speed
            float videoSpeed = 0f;
            // A value that cannot be parsed leaves the speed at 0, so both direction icons are
            // hidden, as with the placeholder text written by clearDisplay.
            try {
                videoSpeed = Float.parseFloat(ReceivingUDP.videoSpeed);
            }catch (Exception e){ }                     // Turn off both icons if there is no speed data yet

            if(videoSpeed == 0f){
                approachingIcon.setVisibility(View.GONE);
                departingIcon.setVisibility(View.GONE);
            }else if(ReceivingUDP.departingFlag){
                approachingIcon.setVisibility(View.GONE);
                departingIcon.setVisibility(View.VISIBLE);
            }else{
                approachingIcon.setVisibility(View.VISIBLE);
                departingIcon.setVisibility(View.GONE);
            }

            String newDistance = ReceivingUDP.videoDistance;
            if(newDistance.compareTo(String.valueOf(editDistance.getText())) != 0) {
                editDistance.setText(ReceivingUDP.videoDistance);
            }

            // Only 'K' selects km/h; any other character shows mph.
            if(ReceivingUDP.speedUnit=='K') {
                editSpeedUnit.setText(R.string.UNIT_KMH);
            }
            else {
                editSpeedUnit.setText(R.string.UNIT_MPH);
            }

            //Check distance units
            if(ReceivingUDP.distanceUnit=='M') {
                // Only 'M' selects meters; any other character shows feet.
                editDistanceUnit.setText(R.string.UNIT_METER);
            }
            else {
                editDistanceUnit.setText(R.string.UNIT_FEET);
            }

            // A null location shows as empty text, and a null speed limit shows as "0".
            if(ReceivingUDP.locationName != null){
                editLocation.setText(ReceivingUDP.locationName);
            }
            else{
                editLocation.setText("");
            }

            // Update report for the speed limit if it is set
            if(ReceivingUDP.speedLimit != null){
                editSpeedLimit.setText(ReceivingUDP.speedLimit);
            }
            else {
                editSpeedLimit.setText("0");
            }

            if(ReceivingUDP.videoDate != null){
                editDate.setText(ReceivingUDP.videoDate);
            }
            else {
                editDate.setText(R.string.HINT_DATEVALUE);
            }

            if(ReceivingUDP.videoTime != null){
                editTime.setText(ReceivingUDP.videoTime);
            }
            else
            {
                editTime.setText(R.string.HINT_TIMEVALUE);
            }

            // Reset CMD when all members are filled
            commandState[COMMAND.CMD_CM.ordinal()] = CMD_STATE.CMD_UPDATED;
        }

        // Cleared on every connected tick, whether or not anything was refreshed.
        needUpdateEnum = NEED_UPDATE.NO;
    }

    // Exit the whole process so the UDP listener thread stops too
    @Override
    public void onBackPressed() {

        finish();
        // Ends the process with status -2 right after finishing the activity.
        System.exit(-2);
    }

    // Send the start or stop live video command
    public void videoToggle() {
        // No UDP task before the permissions are granted and the listener thread has made it
        if(mUDP_task == null) return;
        // The flag is set by the live button, so this sends the command that matches its new
        // state.
        if(enableLiveVideo) {
            mUDP_task.addElement(COMMAND.CMD_CO, START_LIVE_VIDEO);
        } else {
            mUDP_task.addElement(COMMAND.CMD_CO, STOP_LIVE_VIDEO);
        }
    }

    public void stopTalking() {
        // Stops only the polling loop; the UDP thread keeps running. No loop exists when the
        // permissions were refused.
        if(mHandle != null) mHandle.removeCallbacks(mRun);
    }

    /**
     * Without new data, only a toast is shown.
     */
    public void printNow() {

        // Check if its ready to print or not
        if(printReady) {
            //Print intent from Android OS
            printerSend();
        } else {
            Toast.makeText(this, R.string.ERR_NOTHINGTOPRINT, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The job name joins two string resources; the print framework then calls the adapter's layout
     * and write steps.
     */
    private void printerSend(){
        // Get a PrintManager instance
        PrintManager printManager = (PrintManager) this
                .getSystemService(Context.PRINT_SERVICE);

        // Set job name, which will be displayed in the print queue
        String jobName = getString(R.string.APP_NAME) + getString(R.string.TXT_DOCUMENT);

        // Start a print job, passing in a PrintDocumentAdapter implementation
        // to handle the generation of a print document
        printManager.print(jobName, new PrintDocumentAdapterClass(MainActivity.this), null);
    }

    /**
     * Layout turns the chosen media size into points and reports one page; write draws that page
     * through drawPage and streams the PDF to the framework's file descriptor.
     */
    private class PrintDocumentAdapterClass extends PrintDocumentAdapter {
        Context context;
        private int pageHeight = 0;
        private int pageWidth  = 0;
        PdfDocument newPdfDocument;
        /**
         * The page count reported at every layout is always this single page.
         */
        int totalpages = 1;
        /**
         * The multiply runs before the division, so fractions of an inch are kept. Letter width
         * 8500 mils gives 612 points; height 11000 mils gives 792.
         */
        private final int MILS_PER_INCH = 1000;
        /**
         * Points per inch used by the PDF page size.
         */
        private final int POINTS_PER_INCH = 72;
        /**
         * Counts successful writes in this print session; onFinish shows its toast only when the
         * count is exactly 2.
         */
        private int writesFinished = 0;

        PrintDocumentAdapterClass(Context context) {
            this.context = context;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes,
                             PrintAttributes newAttributes,
                             CancellationSignal cancellationSignal,
                             LayoutResultCallback callback,
                             Bundle metadata) {
            // A layout that runs again before a write drops the earlier document, so close it
            if (newPdfDocument != null) newPdfDocument.close();
            // The new document follows the attributes the user just picked, such as paper size.
            newPdfDocument = new PrintedPdfDocument(context, newAttributes);
            // Mils are 1000ths of an inch, converted to 72 points per inch
            pageHeight =
                    newAttributes.getMediaSize().getHeightMils() * POINTS_PER_INCH / MILS_PER_INCH;
            pageWidth =
                    newAttributes.getMediaSize().getWidthMils() * POINTS_PER_INCH / MILS_PER_INCH;

            // Checked after the document is made; a cancelled layout keeps it until the next
            // layout or write.
            if (cancellationSignal.isCanceled() ) {
                callback.onLayoutCancelled();
                return;
            }
            // Slashes are dropped from the date and colons from the time, giving tPrint_<time
            // digits>_<date digits>, the same stem saveBmpReportBMP uses.
            String printName = ReceivingUDP.videoDate.replace("/","");
            printName = "tPrint_" + ReceivingUDP.videoTime.replace(":","") + "_" + printName;
            printName.trim();
            PrintDocumentInfo pdi = new
                    PrintDocumentInfo.Builder(printName).setContentType(
                    PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(totalpages).build();
            // Passing true reports that the layout changed, so the framework asks for a new write.
            callback.onLayoutFinished(pdi, true);
        }

        @Override public void onWrite(PageRange[] pageRanges,
                                      ParcelFileDescriptor destination,
                                      CancellationSignal cancellationSignal,
                                      WriteResultCallback callback) {

            // A single page, numbered 0, at the size computed in onLayout.
            PdfDocument.PageInfo newPage = new PdfDocument.PageInfo.Builder(pageWidth,
                    pageHeight, 0).create();
            // The page is started before the cancel check; the cancel path closes the whole
            // document.
            PdfDocument.Page page = newPdfDocument.startPage(newPage);

            if (cancellationSignal.isCanceled() ) {
                callback.onWriteCancelled();
                newPdfDocument.close();
                newPdfDocument = null;
                return;
            }

            // drawPage rebuilds the report with createJpg, so the printout reflects the data at
            // write time.
            drawPage(page); //Use createJpg() within drawPage()

            // The page has to be finished before writeTo is called.
            newPdfDocument.finishPage(page);

            try {
                newPdfDocument.writeTo(new FileOutputStream(
                        destination.getFileDescriptor()));
            } catch (IOException e) {
                // On failure the finally block still closes the document, and onWriteFinished and
                // the writesFinished count are skipped.
                callback.onWriteFailed(e.toString());
                return;
            }
            finally {
                newPdfDocument.close();
                newPdfDocument = null;
            }

            // Reached only after a successful write.
            callback.onWriteFinished(pageRanges);
            writesFinished+=1;
        }

        @Override
        public void onFinish() {

            // Called once when the print session ends.
            if(writesFinished==2)
                Toast.makeText(MainActivity.this, R.string.MSG_DOCUMENTSENT, Toast.LENGTH_SHORT).show();
        }
    }

    public void drawPage(PdfDocument.Page page) {
        createJpg();
        //Use the bmpReportBitmap to scale to the page
        Canvas canvas = page.getCanvas();
        // Page size in points, as set from the media size in onLayout.
        PdfDocument.PageInfo pageInfo = page.getInfo();

        Paint paint = new Paint();

        // Left margin is 9% of the page width and the image is 90% wide, so it ends at 99% of the
        // width. Height follows the report's aspect ratio: on a 612-point page the image is 550.8
        // wide, and a 1632 x 1000 report becomes about 337.5 high.
        float drawnImageLeft = pageInfo.getPageWidth() * 0.09f;
        // 0.09 plus 0.90 puts the right edge at 99% of the page width.
        float drawnImageRight = drawnImageLeft + pageInfo.getPageWidth() * 0.90f;
        float drawnImageTop = pageInfo.getPageHeight() * 0.09f;
        float drawnImageBottom = drawnImageTop + (pageInfo.getPageWidth() * 0.90f) * (float) bmpReportBitmap.getHeight() / (float) bmpReportBitmap.getWidth();
        RectF destRec = new RectF(drawnImageLeft, drawnImageTop, drawnImageRight, drawnImageBottom);

        // A null source rectangle draws the whole bitmap scaled into the destination.
        canvas.drawBitmap(bmpReportBitmap, null, destRec, paint);
    }

    /**
     * Draws the header name, the zoomed image, a speed and distance line, and the date, serial,
     * location and optional GPS and alignment lines down a white canvas, then crops the canvas
     * below the last line into bmpReportBitmap.
     */
    protected void createJpg() {
        // Draw the report on a letter sized bitmap which is later used for printing and saving

        Bitmap canvasBitmap = Bitmap.createBitmap(1632, 2112, Bitmap.Config.ARGB_8888);

        // One Rect is reused: first for the canvas bounds, then for each text measurement.
        Rect rect = new Rect();
        Canvas canvas = new Canvas(canvasBitmap);

        canvas.drawColor(Color.WHITE);
        // A fresh canvas clips to the whole bitmap, so cWidth is 1632, and 1632 by 2112 is 8.5 by
        // 11 inches at 192 pixels per inch.
        canvas.getClipBounds(rect);


        int cWidth = rect.width();

        // The font is loaded from assets on every call.
        Typeface typeface= Typeface.createFromAsset(getAssets(),"fonts/Futura_Bold.ttf");

        // Same unit rules as the on-screen fields: 'K' gives km/h and 'M' gives meters, with mph
        // and feet otherwise.
        String speedUnitText = ReceivingUDP.speedUnit=='K'? getString(R.string.UNIT_KMH):getString(R.string.UNIT_MPH);
        String distanceUnitText = ReceivingUDP.distanceUnit=='M'? getString(R.string.UNIT_METERS):getString(R.string.UNIT_FEET);

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTypeface(typeface);
        // Size 40 is used for the name and the speed line; the lines below switch to 36.
        paint.setTextSize(40);
        paint.setTextAlign(Paint.Align.LEFT);


        String operatorName = ReceivingUDP.operatorName;

        String speedDateTime = ReceivingUDP.videoDate + " " + ReceivingUDP.videoTime;

        String speedString = getString(R.string.CAP_SPEED) + " " + ReceivingUDP.videoSpeed + " " + speedUnitText;

        String distanceString = getString(R.string.CAP_DISTANCE) + " " + ReceivingUDP.videoDistance + " " + distanceUnitText;

        // Coordinates are placed exactly as ReceivingUDP holds them.
        String finalGPS = getString(R.string.CAP_LATITUDE) + " " + ReceivingUDP.latFinal + " " + getString(R.string.CAP_LONGITUDE) + " " + ReceivingUDP.lngFinal;

        String finalSN = getString(R.string.CAP_SERIALNUMBER) + " " + ReceivingUDP.serialNumber + " " + getString(R.string.CAP_OPERATORID) + " " + ReceivingUDP.operatorID;

        String finalLocation = getString(R.string.CAP_LOCATION) + " " + ReceivingUDP.locationName + " " + ReceivingUDP.locationID;

        String finalLastCal = getString(R.string.CAP_LASTALIGNMENT) + " " + ReceivingUDP.lastAlignmentTime +  " " + ReceivingUDP.lastAlignmentDate;

        //Find middle of box and minus the measured String pixels width and divide by 2 to center

        paint.getTextBounds(operatorName, 0, operatorName.length(), rect);
        float centerX = (float)cWidth / 2;
        // Centering example: text 400 px wide with bounds left 2 gives x = 816 - 200 - 2 = 614,
        // and 10 more is added when drawing.
        float operatorNameX = centerX - ((float)rect.width() / 2) - rect.left;
        // 5% of 2112 is 105.6 pixels from the top to the baseline.
        float drawPositionY = (float)2112 * 0.05f; // Top margin on a letter sized page
        canvas.drawText(operatorName, operatorNameX + 10, drawPositionY, paint);
        // The image block begins 20 pixels below the measured text height.
        float nextBlockStart = drawPositionY + (rect.height() + 20f);

        /* ------- Image block: 80% of the canvas width, height 80% of that ---------- */

        Bitmap reportImage = mImageView.getZoomedImageFromSource();

        // Left edge at 163.2 and right edge at 1468.8 (1305.6 wide); height is 1305.6 x 0.8 =
        // 1044.48, so the block is always 5:4 whatever the source shape.
        float drawnImageLeft = 1632 * 0.10f;
        float drawnImageRight = drawnImageLeft + (1632 * 0.80f);
        float drawnImageTop = nextBlockStart;
        float drawnImageBottom = (1632 * 0.80f) * 0.80f + drawnImageTop;
        RectF destRec = new RectF(drawnImageLeft, drawnImageTop, drawnImageRight, drawnImageBottom);

        canvas.drawBitmap(reportImage, null, destRec, paint);
        // The speed line baseline sits 40 pixels below the image.
        drawPositionY = drawnImageBottom + 40;

        float speedValue = Float.parseFloat(ReceivingUDP.videoSpeed);
        int lineHeight;

        // A positive speed gets speed, direction icon and distance on one line; otherwise only the
        // distance is drawn, centered.
        if(speedValue > 0) {

            Bitmap directionBitmap;

            if(ReceivingUDP.departingFlag) {
                directionBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.departing_48);
            }else{
                directionBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.approaching_48);
            }

            // Speed left of the direction icon, distance right of it
            paint.getTextBounds(speedString, 0, speedString.length(), rect);
            // The speed text ends 10 pixels plus the icon width to the left of center.
            canvas.drawText(speedString, centerX - (float) rect.width() - (float) rect.left - 10 - directionBitmap.getWidth(), drawPositionY, paint);
            paint.getTextBounds(distanceString, 0, distanceString.length(), rect);
            // The distance text starts 10 pixels plus the icon width to the right of center.
            canvas.drawText(distanceString, centerX + 10 + directionBitmap.getWidth(), drawPositionY, paint);
            // The icon is centered horizontally, and vertically against the distance text, since
            // rect was last measured on that string.
            canvas.drawBitmap(directionBitmap, centerX - directionBitmap.getWidth() / 2, drawPositionY - rect.height() / 2 - directionBitmap.getHeight() / 2, paint);
            // The icon height sets the spacing of this line, since the icon is the tallest item on
            // it.
            lineHeight = directionBitmap.getHeight();

        }else {
            paint.getTextBounds(distanceString, 0, distanceString.length(), rect);
            canvas.drawText(distanceString, centerX - (float) rect.width() / 2 - rect.left, drawPositionY, paint);
            lineHeight = rect.height();
        }
        // The next baseline is the line height plus 20 pixels lower.
        nextBlockStart = drawPositionY + (lineHeight + 20f);

        paint.setTextSize(36);
        paint.getTextBounds(speedDateTime, 0, speedDateTime.length(), rect);
        // Each following line is centered, and the baseline then moves down by its height plus 20.
        canvas.drawText(speedDateTime, centerX - (float)rect.width()/2 - rect.left + 10, nextBlockStart, paint);
        nextBlockStart += rect.height() + 20;

        paint.getTextBounds(finalSN, 0, finalSN.length(), rect);
        canvas.drawText(finalSN, centerX - (float)rect.width()/2 - rect.left + 10, nextBlockStart, paint);
        nextBlockStart += rect.height() + 20;

        paint.getTextBounds(finalLocation, 0, finalLocation.length(), rect);
        canvas.drawText(finalLocation, centerX - (float)rect.width()/2 - rect.left + 10, nextBlockStart, paint);
        nextBlockStart += rect.height() + 20;

        // GPS line only when enabled and a position is known
        if (printGps && ((Double.parseDouble(ReceivingUDP.latFinal.replace(",", ".")) != 0)
                || (Double.parseDouble(ReceivingUDP.lngFinal.replace(",", ".")) != 0))) {

            // Reached only with printGps on and at least one coordinate non-zero; commas become
            // dots before parsing, so "12,5" reads as 12.5.
            paint.getTextBounds(finalGPS, 0, finalGPS.length(), rect);
            canvas.drawText(finalGPS, centerX - (float)rect.width()/2 - rect.left + 10, nextBlockStart, paint);
            nextBlockStart += rect.height() + 20;
        }
        // The last-alignment line is added only when the LastCal preference is on.
        if (printCal) {
            paint.getTextBounds(finalLastCal, 0, finalLastCal.length(), rect);
            canvas.drawText(finalLastCal, centerX - (float)rect.width()/2 - rect.left, nextBlockStart, paint);
            nextBlockStart += rect.height() + 20;
        }

        // clip the rect by resizing the canvas bitmap
        bmpReportBitmap = Bitmap.createBitmap(canvasBitmap, 0, 0, cWidth, (int)nextBlockStart);
    }

    /**
     * Writes the current report as tPrint_<time digits>_<date digits>.jpg in the tPrint folder,
     * then waits for the media scanner's URI to enable sharing.
     */
    private void saveBmpReportBMP() {
        // Save the report bitmap as a jpg on the device

        String printName = ReceivingUDP.videoDate.replace("/","");
        printName = ReceivingUDP.videoTime.replace(":","") + "_" + printName;

        // Same external storage folder that finishOnCreate creates.
        String filePath = Environment.getExternalStorageDirectory().toString();
        File tPrintPath = new File(filePath + "/tPrint/");
        printName = "tPrint_" + printName + ".jpg";
        File jpgFile = new File(tPrintPath, printName);

        try {
            // mkdirs creates parent folders as needed; an existing file with the same name, such
            // as a second save of the same report, is deleted first.
            tPrintPath.mkdirs();
            if (jpgFile.exists()){
                jpgFile.delete();
            }

            // Opened without append, so the file holds only this image.
            FileOutputStream stream = new FileOutputStream(jpgFile, false);
            // JPEG at quality 100.
            bmpReportBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

            stream.flush();
            stream.close();

            // Shown once the file is written, before the scan has finished.
            Toast.makeText(MainActivity.this, R.string.MSG_CREATEDJPG, Toast.LENGTH_LONG).show();

            // The scan supplies the content URI that shareFile attaches to its intent.
            MediaScannerConnection.scanFile(this,
                    new String[]{jpgFile.toString()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, final Uri uri) {
                            // The scanner answers on its own thread; views change on the UI thread
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // Until this runs, the share button stays disabled from the
                                    // poll or from clearDisplay.
                                    uriSavedJpg = uri;
                                    shareButton.getBackground().setAlpha(255);
                                    shareButton.setEnabled(true);
                                }
                            });
                        }
                    });

        } catch (Exception e) {
            // Any failure while writing is logged and reported in a toast; sharing stays disabled.
            topExceptionHandler.logError(e,"Cannot create jpg");
            Toast.makeText(MainActivity.this, R.string.ERR_CANNOTCREATEJPG, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Needs both current data and a saved jpg URI; otherwise it shows the same nothing-to-print
     * message as printNow.
     */
    public void shareFile() {
        // After clearDisplay, printReady is false, so a URI from an earlier save cannot be shared.
        if(printReady && uriSavedJpg != null) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");

            shareIntent.putExtra(Intent.EXTRA_STREAM, uriSavedJpg);

            // Both stored names must be non-empty to send straight to one app; otherwise the
            // system chooser is shown.
            if(mSharingName.length() > 0 && mSharingPackageName.length() > 0) {
                // Launch specific app sharing activity
                shareIntent.setComponent(new ComponentName(mSharingPackageName, mSharingName));
                startActivity(shareIntent);
            }else {
                startActivity(Intent.createChooser(shareIntent, getString(R.string.TXT_SHAREIMAGEUSING)));
            }
        }else{
            Toast.makeText(MainActivity.this, R.string.ERR_NOTHINGTOPRINT, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Resets the on-screen fields, the direction icons, the shared ReceivingUDP values, the four
     * buttons and the frame, and marks the printer data as consumed.
     */
    public void clearDisplay() {
        editOperator.setText(R.string.HINT_EMPTYVALUE);
        editSpeed.setText(R.string.HINT_EMPTYVALUE);
        editDistance.setText(R.string.HINT_EMPTYVALUE);

        editDate.setText(R.string.HINT_DATEVALUE);
        editTime.setText(R.string.HINT_TIMEVALUE);

        editLocation.setText(R.string.HINT_EMPTYVALUE);
        editSpeedLimit.setText(R.string.HINT_EMPTYVALUE);

        //set Approaching/Departing icons to invisible
        approachingIcon.setVisibility(View.GONE);
        departingIcon.setVisibility(View.GONE);

        // Writing the placeholders into ReceivingUDP means the next poll finds an unparsable speed
        // and keeps both direction icons hidden.
        ReceivingUDP.videoSpeed = getString(R.string.HINT_EMPTYVALUE);
        ReceivingUDP.videoDistance = getString(R.string.HINT_EMPTYVALUE);

        ReceivingUDP.videoDate = getString(R.string.HINT_DATEVALUE);
        ReceivingUDP.videoTime = getString(R.string.HINT_TIMEVALUE);

        //Reset buttons on clearing
        printButton.setEnabled(false);
        printButton.getBackground().setAlpha(50);

        jpgButton.setEnabled(false);
        jpgButton.getBackground().setAlpha(50);

        shareButton.setEnabled(false);
        shareButton.getBackground().setAlpha(50);

        clearButton.setEnabled(false);
        clearButton.getBackground().setAlpha(50);

        //reflect the data on the UI side clear screen
        mImageView.setImageResource(R.drawable.placeholder480);
        // The zoom is reset together with the placeholder image.
        mImageView.resetZoom();

        // Clearing both lets the next NEWDATA enable the report buttons again.
        printReady = false;
        printerDataEnum = PRINTER_DATA_SET.NODATA;

    }
}
