/*
 * Runs the UDP link between the app and the camera. It keeps a session alive with queued, retried
 * commands, answers login and poll messages, and rebuilds JPEG frames sent in numbered fragments.
 * receiveUDPLoop does all the work on one loop: each pass first sends or retries one queued
 * command through sendUDP, then waits briefly for one datagram and dispatches it by its header
 * bytes. Results go into static fields here and in MainActivity, for example liveVideoBuff, mBmp,
 * the display strings and the needUpdateEnum and printerDataEnum flags, for other code to read.
 * When the loop's thread is interrupted, a final ZQ message is sent and the socket is closed.
 */
package com.lti.trucam2printrelay;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.lti.trucam2printrelay.SupportClasses.CMD_STATE;
import com.lti.trucam2printrelay.SupportClasses.COMMAND;
import com.lti.trucam2printrelay.SupportClasses.queueData;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;
import java.util.TimeZone;

/**
 * Only one receive loop should run at a time, because the socket, peer address and port are static
 * and the loop replaces them.
 */
class ReceivingUDP {
    /**
     * Starting peer host, taken from the system property camera.address or from a built-in
     * default. It is used until a valid ID packet replaces serverAddress with that packet's
     * sender.
     */
    private static final String ADDRESS = System.getProperty("camera.address", "192.168.43.21");
    static String jmxFileName = "";
    /**
     * Size of the receive buffer, large enough for one 60000-byte fragment plus its 8-byte header.
     */
    private static int dataSize = 66000;
    /**
     * Largest payload in one image fragment, and also the stride used to place fragment n at
     * offset n * 60000 in liveVideoBuff.
     */
    private static int basicLength = 60000;
    /**
     * Ack packet layout: bytes 0-3 are the header, 4 is 'L', 5-7 echo frame code, index and count,
     * 8 is the all-earlier-received flag, and 9-10 hold up to two missing indices.
     */
    private static int ackTableSize = 11;
    /**
     * Type byte read from offset 27 of the assembled buffer, compared against movieType and
     * liveType to tell a data frame from plain video.
     */
    static char tc2Type = 'A';
    private static int serverPort;
    private static InetAddress serverAddress;
    private static DatagramSocket datagramSocket;
    /**
     * Never read in the loop shown; the loop stops only when MainActivity.mUDP is interrupted.
     */
    private volatile boolean stopReceiving;
    /**
     * Receive buffer reused for every datagram, so fields must be copied out of it before the next
     * receive.
     */
    private byte[] data;
    /**
     * Reused for every ack, so bytes from the previous ack stay in place unless they are
     * overwritten.
     */
    private byte[] ack_table = new byte[ackTableSize];
    MainActivity mMain;
    private char movieType = 8;
    private char liveType = 5;
    /**
     * Commands that were already sent once and are waiting for a reply. Only the head entry is
     * checked for a timeout or a reply.
     */
    private Queue<queueData> privateQueue = new LinkedList<>();
    /**
     * Commands waiting for their first send. addElement fills it and sendUDP empties it.
     */
    private Queue<queueData> publicQueue = new LinkedList<>();
    /**
     * Created lazily on the first beep and kept for every later beep.
     */
    private ToneGenerator toneGenerator;
    static String videoSpeed = "---.-";
    static String videoDistance = "---.-";
    static String videoSpeedMode = "SP";
    /**
     * Set when the speed field of a data frame starts with '-'.
     */
    static boolean departingFlag;
    static char speedUnit = 'K';
    static char distanceUnit = 'M';
    static char dateFormat = '0';
    static String speedLimit = "";
    static String videoDate = "";
    static String gpsLat = "";
    static String latDec = "";
    static String gpsLong = "";
    static String longDec = "";
    static String latFinal = "";
    static String lngFinal = "";
    static String lastAlignmentDate = "";
    static String lastAlignmentTime = "";

    static String serialNumber = "";
    static String operatorID = "";
    static String operatorName = "";
    static String locationName = "";
    static String locationID = "";
    static String videoTime = "";

    /**
     * Resets the shared display strings and units to their placeholders, so a new session never
     * shows values left from an earlier one.
     */
    ReceivingUDP(MainActivity main) {
        // initializing
        try {
            // On failure the address stays as it was, possibly null, until an ID packet sets it.
            serverAddress = InetAddress.getByName(ADDRESS);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        mMain = main;
        videoSpeedMode = "SP";
        videoSpeed = "---.-";
        videoDistance = "---.-";

        stopReceiving = false;

        data = new byte[dataSize];
        dateFormat = '0';
        speedUnit = 'K';
        distanceUnit = 'M';
    }

    /**
     * Drops the command while the link state is NO. The ID handler sets TRYING before it queues
     * ZZ, so a login reply still gets through.
     */
    void addElement(COMMAND cmd, String text) {
        if (MainActivity.connectedEnum == MainActivity.CONNECTED.NO) {
            return;
        }

        queueData crt = new queueData(cmd, text);

        publicQueue.add(crt);

    }

    /**
     * Returns -1 on an I/O error and 0 otherwise. Every caller shown ignores the result. The
     * packet length is text.length(), not the encoded byte count.
     */
    private int packetSend(String text) {

        try {
            int size = text.length();
            byte[] sendBuf = text.getBytes();

            DatagramPacket sendPacket = new DatagramPacket(sendBuf, size, serverAddress, serverPort);
            datagramSocket.send(sendPacket);
        } catch (IOException e) {
            Log.d("IO", "IO" + e);
            return -1;
        }

        return 0;

    }

    /**
     * Errors are only printed. A lost ack is made up for by the next fragment's ack.
     */
    private void send_ack_table_addr(byte[] data, int len) {
        DatagramPacket p = new DatagramPacket(data, len, serverAddress, serverPort);
        try {
            datagramSocket.send(p);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the '>>>#' header over bytes 0-3 on every call, so it also overwrites byte 2, then
     * sends all 11 bytes.
     */
    private void prep_ack_table_addr() {
        ack_table[2] = '>';
        ack_table[1] = '>';
        ack_table[0] = '>';
        ack_table[3] = '#';
        send_ack_table_addr(ack_table, ackTableSize);
    }

    /**
     * Performs at most one action per loop pass. New commands go first, and the retry queue is
     * looked at only when nothing new is waiting.
     */
    private void sendUDP() {
        if (!publicQueue.isEmpty()) {
            queueData x = publicQueue.remove();
            // Marks the command as outstanding. A matching reply in the receive loop changes this
            // state to CMD_RECEIVE, which tells the retry branch to drop it.
            MainActivity.commandState[x.cmd.ordinal()] = CMD_STATE.CMD_SEND;
            packetSend(x.data);
            x.time = System.currentTimeMillis();
            // NO_RETRY and ZQ are sent once only. ZQ also ends the session and sets firstTime for
            // MainActivity.
            if (x.cmd != COMMAND.CMD_NO_RETRY && x.cmd != COMMAND.CMD_ZQ) {
                privateQueue.add(x);
                MainActivity.connectedEnum = MainActivity.CONNECTED.YES;
            } else {
                if (x.cmd == COMMAND.CMD_ZQ) {
                    MainActivity.connectedEnum = MainActivity.CONNECTED.NO;
                    MainActivity.firstTime = true;
                }
            }
        } else {
            // Only the head entry is checked, so a command behind an unanswered one waits until
            // that one is answered or dropped.
            if (!privateQueue.isEmpty()) {
                // Check if we received the response and remove it
                queueData x = privateQueue.element();
                long currentTime = System.currentTimeMillis();
                long delta = currentTime - x.time;


                // Any state other than CMD_SEND means a reply arrived, or the state was changed
                // elsewhere, so the entry is dropped without resending.
                if (MainActivity.commandState[x.cmd.ordinal()] != CMD_STATE.CMD_SEND) {
                    // no need to send anymore
                    privateQueue.remove();
                } else if (delta >= 2000) {
                    // Resend after 2000 ms with no reply. The entry is moved to the tail with a
                    // new timestamp.
                    packetSend(x.data);

                    // just sent, there is no reply. So put it back in the queue
                    privateQueue.remove();
                    x.time = System.currentTimeMillis();
                    x.age++;
                    // Requeued only while age after the increment is at most 1. For example, an
                    // entry with age 0 is resent and kept with age 1, and at its next timeout it
                    // is resent once more and dropped with age 2.
                    if (x.age <= 1) {
                        privateQueue.add(x);
                    }
                }

            }
        }
    }

    /**
     * Blocks the calling thread until MainActivity.mUDP is interrupted. If the port cannot be
     * bound it counts a failed login and returns at once.
     */
    void receiveUDPLoop(int _port) throws SocketException {
        serverPort = _port;

        // One packet object wraps the shared data buffer and is reused for every receive.
        DatagramPacket p = new DatagramPacket(data, data.length);
        try {
            datagramSocket = new DatagramSocket(serverPort);
        } catch (SocketException e) {
            // Nulled so that later sends fail with an exception instead of using a stale socket.
            datagramSocket = null;
            Log.d("TruCAMII", "socketSend error" + e + "port=" + serverPort);
            MainActivity.loginFailed++;
            return;
        }
        // The 10 ms timeout makes receive throw SocketTimeoutException, an IOException, when
        // nothing arrives. This keeps sendUDP running about every 10 ms even when no traffic
        // comes.
        datagramSocket.setSoTimeout(10);

        while (!MainActivity.mUDP.isInterrupted()) {

            sendUDP();

            try {
                datagramSocket.receive(p);
            } catch (IOException e) {
                continue;
            }
            // The length of this datagram only. Bytes past it still hold data from earlier
            // packets.
            int len = p.getLength();

            // The shortest header checked below reads up to data[6], so anything under 7 bytes is
            // ignored.
            if (len < 7) {
                continue;
            }

            // The third header byte is not checked. Byte 3 and, for some types, byte 4 select the
            // message type.
            if (data[0] == '>' && data[1] == '>') {    // data is coming in
                if (data[3] == 'I' && data[4] == 'D') {               // this is an ID from truCAMII

                    PowerManager pm = (PowerManager) mMain.getBaseContext().getSystemService(Context.POWER_SERVICE);
                    boolean isScreenOn;
                    // Before API 20 isInteractive does not exist, so the screen is treated as on
                    // and IDs are always handled.
                    if (pm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                        isScreenOn = pm.isInteractive(); // check if screen is on
                    } else {
                        isScreenOn = true;
                    }

                    // do not process ID if phone not in use
                    if (!isScreenOn) {
                        Log.d("TruCAMII", "ID Received, but in background");
                        continue;
                    }


                    Log.d("TruCAMII", "ID Received");

                    MainActivity.connectedEnum = MainActivity.CONNECTED.TRYING;

                    // The ID payload starts at offset 6. Field 1 must equal
                    // MainActivity.serialNumber and field 2 must equal loginName.
                    String s = new String(data, 6, len - 6);

                    String[] result;
                    s = s.trim();

                    result = s.split(",");

                    if (result.length < 3) {
                        Log.d("TruCAMII", "TRUCAM2 too many arguments in ID string!");

                    } else {
                        // compareTo is used only for equality. Any difference in either field is a
                        // failed login.
                        if ((MainActivity.loginName.compareTo(result[2]) != 0) ||
                                (MainActivity.serialNumber.compareTo(result[1]) != 0)) {

                            Log.d("TruCAMII", "Login Failed");
                            MainActivity.loginFailed++;
                            MainActivity.connectedEnum = MainActivity.CONNECTED.NO;
                        } else {

                            MainActivity.loginFailed = 0;
                            // Later sends go to whoever sent the accepted ID, not to the starting
                            // address.
                            serverAddress = p.getAddress();


                            // The last ZZ field selects the session mode: 'A' when live video is
                            // on, 'P' otherwise.
                            if (MainActivity.enableLiveVideo) {
                                addElement(COMMAND.CMD_ZZ, ">>>~@ZZ," + MainActivity.loginName + "," + MainActivity.serialNumber + ", ,1,A\r\n");

                            } else {
                                addElement(COMMAND.CMD_ZZ, ">>>~@ZZ," + MainActivity.loginName + "," + MainActivity.serialNumber + ", ,1,P\r\n");

                            }

                        }
                    }
                } else if (data[3] == '!') {
                    String s = new String(data, 4, len - 4);
                    s = s.trim();
                } else if (data[3] == '~' && data[4] == '@') { //general command
                    // The two letters after '~@' name the command. CM and ZZ replies clear the
                    // matching retry entry through commandState.
                    String next2 = new String(data, 5, 2);

                    switch (next2) {
                        case "CM":

                            MainActivity.commandState[COMMAND.CMD_CM.ordinal()] = CMD_STATE.CMD_RECEIVE;
                            break;
                        case "ZZ":       // everything OK, we connected
                            MainActivity.commandState[COMMAND.CMD_ZZ.ordinal()] = CMD_STATE.CMD_RECEIVE;
                            MainActivity.connectedEnum = MainActivity.CONNECTED.YES;
                            break;
                        // Poll from the camera. It is answered with RI unless the screen is off
                        // and autoLogout is set, in which case a connected session is ended with
                        // ZQ and the shared flags are cleared.
                        case "RQ":
                            boolean isOff;
                            PowerManager powerManager = (PowerManager) mMain.getBaseContext().getSystemService(Context.POWER_SERVICE);
                            if (powerManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                                isOff = !powerManager.isInteractive();
                            } else {
                                isOff = false;          // APIs < 20 don't have isInteractive()
                            }
                            if (!isOff || !MainActivity.autoLogout) {        // do not process RQ if phone is off
                                addElement(COMMAND.CMD_NO_RETRY, ">>>~@RI\n");
                            } else {
                                if (MainActivity.connectedEnum == MainActivity.CONNECTED.YES) {
                                    addElement(COMMAND.CMD_ZQ, ">>>~@ZQ,0\n");
                                    MainActivity.printerDataEnum = MainActivity.PRINTER_DATA_SET.NODATA;
                                    MainActivity.needUpdateEnum = MainActivity.NEED_UPDATE.NO;
                                }
                            }

                            break;
                        default:
                            break;
                    }
                } else if (data[3] == '#' && data[4] == 'L') {

                    // Payload length after the 8-byte header: byte 5 is the frame code, byte 6 the
                    // fragment index and byte 7 the fragment count.
                    len -= 8;

                    Log.d("TruCAMII", "JPG" + (len + 8) + "," + (char) data[5] + "," + len + "," + data[6] + "," + data[7]);

                    if (len < 1) continue;

                    //
                    // check if we got more than 10 packages, which means something is not
                    // very right
                    if (data[7] > 10) continue;

                    //
                    // the packet index is used as an offset into the frame buffers
                    if (data[6] < 0) continue;

                    //
                    // check if this is the packet we want
                    if (data[6] < data[7]) {
                        if (len <= 0) {         // make sure is something actually happened
                            continue;
                        }
                        // Clamps the payload so a fragment never writes past its 60000-byte slot.
                        if (len > basicLength) len = basicLength;

                        //
                        // check if we have a new live frame #
                        if (MainActivity.liveCode != data[5]) {
                            // A new frame code makes the marks from the old frame invalid, so all
                            // ten slots are cleared before this fragment is stored.
                            MainActivity.liveCode = data[5];
                            for (int j = 0; j < 10; j++) {
                                MainActivity.liveVideo[j] = 0;      // not received other frames
                            }
                        }

                        // Fragment i lands at i * 60000. For example, index 2 starts at offset
                        // 120000 in liveVideoBuff.
                        System.arraycopy(data, 8, MainActivity.liveVideoBuff, basicLength * data[6], len);
                        MainActivity.liveVideo[data[6]] = MainActivity.liveCode;

                        //
                        // send request to send us the data to eliminate package loss
                        ack_table[2] = data[2];
                        // Bytes 9 and 10 default to the count, meaning nothing is missing. They
                        // are replaced by the first two earlier indices that lack the current
                        // code.
                        ack_table[4] = 'L';
                        ack_table[5] = data[5];
                        ack_table[6] = data[6];
                        ack_table[7] = data[7];
                        ack_table[9] = data[7];
                        ack_table[10] = data[7];
                        // For example, with count 4 and index 2 arriving while slot 0 is missing,
                        // byte 9 becomes 0, byte 10 stays 4 and byte 8 becomes 0.
                        int fillTable = 1;
                        int pos = 0;
                        for (int i = 0; i < data[6]; i++) {
                            if (MainActivity.liveVideo[i] != MainActivity.liveCode) {
                                if (pos == 0) {
                                    ack_table[9] = (byte) i;
                                } else if (pos == 1) {
                                    ack_table[10] = (byte) i;
                                }
                                pos++;
                                fillTable = 0;
                            }
                        }
                        if (fillTable == 1) {
                            ack_table[8] = 1;
                        } else {
                            ack_table[8] = 0;
                        }

                        // An ack goes out for every stored fragment, not only the last one.
                        prep_ack_table_addr();

                        // Assembly is tried only when the last fragment arrives. Fragments that
                        // arrive after it do not trigger assembly again.
                        if ((data[6] + 1) != data[7]) continue;
                    } else {
                        continue;
                    }
                    //
                    // total length of the jpeg file
                    MainActivity.liveLen = (data[7] - 1) * basicLength + len;
                    //
                    // check if we got all parts of the jpeg file
                    boolean result = true;
                    // Every slot below the count must carry the current code, or the frame is left
                    // as it is and waits for later fragments.
                    for (int i = 0; i < data[7]; i++) {
                        if (MainActivity.liveVideo[i] != MainActivity.liveCode) {
                            result = false;
                            break;
                        }
                    }

                    // Read before the completeness result is checked, so it may come from a partly
                    // written buffer.
                    tc2Type = (char) MainActivity.liveVideoBuff[27];

                    //
                    // if result, then all was received, lets go
                    if (result) {
                        //
                        // reset frames
                        for (int i = 0; i < data[7]; i++) {
                            // Clearing the marks means repeated copies of the last fragment cannot
                            // assemble the same frame again.
                            MainActivity.liveVideo[i] = 0;
                        }

                        // Plain video is decoded only if the buffer starts with the JPEG
                        // start-of-image bytes 0xFF 0xD8.
                        if ((MainActivity.liveVideoBuff[0] == (byte) 0xFF) && (MainActivity.liveVideoBuff[1] == (byte) 0xD8)) {
                            if (MainActivity.enableLiveVideo) {
                                MainActivity.mBmp = BitmapFactory.decodeByteArray(MainActivity.liveVideoBuff, 0, MainActivity.liveLen);
                                MainActivity.needUpdateEnum = MainActivity.NEED_UPDATE.JUSTIMAGE;
                            }
                        }
                        // Data frame: a header of at least 1024 bytes with the reading fields is
                        // followed by the picture, which is decoded from offset 1024.
                        if ((tc2Type != movieType) && (tc2Type != liveType) && (MainActivity.liveLen >= 1024)) {
                            // data frame: a 1024 byte data header precedes the jpg
                            MainActivity.mBmp = BitmapFactory.decodeByteArray(MainActivity.liveVideoBuff, 1024, MainActivity.liveLen - 1024);
                            // Speed is 8 characters at offset 30. An optional leading '-' sets
                            // departingFlag, then digits are kept up to the first non-digit, so
                            // "-072.5  " gives "072".
                            String s = new String(MainActivity.liveVideoBuff, 30, 8);
                            videoSpeed = "";
                            int i = 0;
                            departingFlag = false;
                            if (s.startsWith("-")) {
                                i = 1;
                                departingFlag = true;
                            }

                            for (; i < s.length(); i++) {

                                String nextChar = s.substring(i, i + 1);

                                if ("0123456789".contains(nextChar)) {
                                    videoSpeed = videoSpeed + nextChar;
                                } else {
                                    break;
                                }
                            }
                            // The unit characters sit at offsets 28 and 29. Distance is 8
                            // characters at 38, trimmed.
                            speedUnit = (char) MainActivity.liveVideoBuff[28];
                            videoDistance = new String(MainActivity.liveVideoBuff, 38, 8);
                            distanceUnit = (char) MainActivity.liveVideoBuff[29];
                            videoDistance = videoDistance.trim();

                            // Every numeric field is little-endian. The int at 152 and the one at
                            // 544 are stored as decimal strings.
                            ByteBuffer byteBuffer = ByteBuffer.wrap(MainActivity.liveVideoBuff, 152, 4);
                            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                            serialNumber = Integer.toString(byteBuffer.getInt());

                            ByteBuffer slValue = ByteBuffer.wrap(MainActivity.liveVideoBuff, 544, 4);
                            slValue.order(ByteOrder.LITTLE_ENDIAN);
                            speedLimit = Integer.toString(slValue.getInt());

                            // The whole part and the decimals are joined as text before scaling.
                            // For example, 51 and 123456 give "51123456", then 51.123456.
                            ByteBuffer lat = ByteBuffer.wrap(MainActivity.liveVideoBuff, 104, 4);
                            lat.order(ByteOrder.LITTLE_ENDIAN);
                            gpsLat = Integer.toString(lat.getInt());

                            ByteBuffer latDecimals = ByteBuffer.wrap(MainActivity.liveVideoBuff, 108, 2);
                            latDecimals.order(ByteOrder.LITTLE_ENDIAN);
                            latDec = Integer.toString(Math.abs(latDecimals.getShort()));

                            latFinal = String.format("%.6f", Double.parseDouble(gpsLat + latDec) * 0.000001);

                            ByteBuffer lng = ByteBuffer.wrap(MainActivity.liveVideoBuff, 112, 4);
                            lng.order(ByteOrder.LITTLE_ENDIAN);
                            gpsLong = Integer.toString(lng.getInt());

                            ByteBuffer longDecimals = ByteBuffer.wrap(MainActivity.liveVideoBuff, 116, 2);
                            longDecimals.order(ByteOrder.LITTLE_ENDIAN);
                            longDec = Integer.toString(Math.abs(longDecimals.getShort()));

                            lngFinal = String.format("%.6f", Double.parseDouble(gpsLong + longDec) * 0.000001);

                            // The text fields are fixed width: operator ID 32 bytes at 256, name
                            // 80 at 176, location name 120 at 288 and location ID 32 at 408.
                            // stringCleaner removes their padding.
                            operatorID = new String(MainActivity.liveVideoBuff, 256, 32);
                            operatorID = stringCleaner(operatorID);
                            operatorName = new String(MainActivity.liveVideoBuff, 176, 80);
                            operatorName = stringCleaner(operatorName);

                            locationName = "";
                            locationName = new String(MainActivity.liveVideoBuff, 288, 120);
                            locationName = stringCleaner(locationName);
                            locationID = "";
                            locationID = new String(MainActivity.liveVideoBuff, 408, 32);
                            locationID = stringCleaner(locationID);
                            // get date/time
                            ByteBuffer utcTime = ByteBuffer.wrap(MainActivity.liveVideoBuff, 96, 4);
                            // The date and time ints at 92 and 96 are both seconds. They are
                            // added, for example 86400 + 3600 = 90000, and then turned into
                            // milliseconds.
                            utcTime.order(ByteOrder.LITTLE_ENDIAN);
                            ByteBuffer utcDate = ByteBuffer.wrap(MainActivity.liveVideoBuff, 92, 4);
                            utcDate.order(ByteOrder.LITTLE_ENDIAN);
                            long currentEpochTime = utcDate.getInt();
                            currentEpochTime += utcTime.getInt();
                            // The multiplication is done in long, so second values near the int
                            // limit do not overflow when multiplied by 1000.
                            currentEpochTime *= 1000;
                            Date d = new Date(currentEpochTime);
                            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy/MM/dd");
                            sdfDate.setTimeZone(TimeZone.getTimeZone("UTC"));
                            SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
                            sdfTime.setTimeZone(TimeZone.getTimeZone("UTC"));
                            videoDate = sdfDate.format(d);
                            videoTime = sdfTime.format(d);

                            // The alignment time is one int of seconds at 536, formatted with the
                            // same UTC formatters as the reading time.
                            ByteBuffer lastAlign = ByteBuffer.wrap(MainActivity.liveVideoBuff, 536, 4);
                            lastAlign.order(ByteOrder.LITTLE_ENDIAN);
                            long lastAlignmentEpoch = lastAlign.getInt();
                            lastAlignmentEpoch *= 1000;
                            Date lastAlignment = new Date(lastAlignmentEpoch);
                            lastAlignmentDate = sdfDate.format(lastAlignment);
                            lastAlignmentTime = sdfTime.format(lastAlignment);
                            // Flagged once every field is filled, so the display never shows half a reading
                            MainActivity.printerDataEnum = MainActivity.PRINTER_DATA_SET.NEWDATA;
                            // The display is told to redraw both the image and the text fields of
                            // this reading.
                            MainActivity.needUpdateEnum = MainActivity.NEED_UPDATE.IMAGEANDDATA;
                            if (MainActivity.enableBeep) {
                                // One generator serves every beep, since each holds native audio resources
                                if (toneGenerator == null) toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                                toneGenerator.startTone(ToneGenerator.TONE_CDMA_ABBR_ALERT, 150);
                            }

                            // turn off live video after a data frame
                            if (MainActivity.enableLiveVideo || MainActivity.liveSwitch) {
                                // A data frame always switches live mode off, so the next ZZ will
                                // ask for 'P'.
                                MainActivity.liveSwitch = false;
                                MainActivity.enableLiveVideo = false;

                            }

                        }
                    }
                }
            }
        }

        // Sent straight to the socket, bypassing the queues, because the loop that drains them has
        // ended.
        packetSend(">>>~@ZQ,9\n");

        // SystemClock.sleep ignores interrupts, so this pause lasts the full 20 s even though the
        // thread was just interrupted.
        SystemClock.sleep(20000);
        // The socket is closed only after the pause, so the goodbye packet has left before the
        // port is released.
        datagramSocket.close();

    }

    /**
     * Keeps letters, digits and spaces and drops everything else, including NUL padding and
     * punctuation. For example, "Main St.\0\0" becomes "Main St".
     */
    private String stringCleaner(String s) {
        String result = "";

        for (char ch : s.toCharArray()) {
            if (Character.isLetter(ch)) {
                result += ch;
            } else if (Character.isDigit(ch)) {
                result += ch;
            } else if (ch == ' ') {
                result += ch;
            }

        }
        return result;
    }

    /**
     * Keeps digits and dots, plus '-' when isTC2 is true or 'R' when it is false. For example,
     * "v1.2-R3" gives "1.2-3" with true and "1.2R3" with false.
     */
    private String versionCleaner(String s, Boolean isTC2) {
        String result = "";

        for (char ch : s.toCharArray()) {
            if (Character.isDigit(ch)) {
                result += ch;
            } else if (ch == '.') {
                result += ch;
            } else if (isTC2 && ch == '-') {
                result += ch;
            } else if (!isTC2 && ch == 'R') {
                result += ch;
            }
        }
        return result;
    }
}
