/*
 * Holds the app's shared state as static fields read by the connection classes, and sets it up at
 * start. onCreate starts the reflector-list downloads and the master-list parsers, loads the
 * stored setup, starts the Bluetooth sender threads through runServices, then copies preferences
 * such as call, DMR id, module and flags into DCSinfo and information. The class also carries CRC
 * helpers over byte ranges and a two-press back handler that ends the app.
 */
package com.norlara.BlueDV;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.concurrent.ArrayBlockingQueue;

public class MainActivity extends AppCompatActivity {

    public static final dcsInfo DCSinfo = new dcsInfo();// Application Status
    public static TimedBufferBluetooth TimedBufferBT = new TimedBufferBluetooth();
    public static QsoStatus qso;
    public static DCSconnection dcs;
    public static Bluetooth bt; // Status and actions for the Bluetooth connection
    public static DTMF dtmf = new DTMF();
    public static playAMBEfiles playAmbeFiles = new playAMBEfiles();
    public static networkConnectionTest ping;
    public static berCounter ber;
    public static DPLUS dplus;
    public static ser2net ser2netClient;
    public static DMRconnection dmr;
    public static DMRPlus dmrplus;
    public static downloadHostsDCS dcsDownloadNG;
    public static downloadHostsXRF xrfDownloadNG;
    public static downloadHostsREF refDownloadNG;
    public static SlowData SlowDataProc;
    public static Boolean enableAPRS;
    /**
     * Shared stop flag: receive loops such as the one in FCSconnection run while it is true and
     * clear it when they end. It is volatile so a change made on one thread is seen by the others.
     */
    public static volatile boolean connected = true;
    public static boolean enableDVMEGA = false;
    static SharedPreferences preferences;
    public static Activity activity;
    public static toBluetoothHandler toBluetoothHandler;
    public static toBluetoothHandlerPrio toBluetoothHandlerPrio;
    public static fromAMBEHandler fromAMBEhandler;

    /**
     * Reversed form of 0x1021, used by the LSB-first crc16 and calcCCITTCRC.
     */
    private static int POLYNOMIAL = 0x8408; // polynomial
    /**
     * Start value of the register in both LSB-first CRCs.
     */
    private static int PRESET_VALUE = 0xFFFF;
    public static boolean isTablet;
    private Intent intent;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        xrfDownloadNG = new downloadHostsXRF(getApplicationContext()); // Load XRF reflector names
        dcsDownloadNG = new downloadHostsDCS(getApplicationContext()); // Load DCS reflector names
        refDownloadNG = new downloadHostsREF(getApplicationContext()); // Load REF reflector names


        // Both master-list tasks run in the background and may finish after onCreate returns.
        DMRMasterJsonParser dmrMasterTask = new DMRMasterJsonParser();
        dmrMasterTask.execute();

        DMRplusMasterParser dmrplusMasterTask = new DMRplusMasterParser();
        dmrplusMasterTask.execute();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main); // type of activity is defined here

        DCSinfo.setDcsConnected(false); // let's assume there's no connection by default

        // Stored statically so other classes can reach the activity; replaced each time the
        // activity is recreated.
        activity = this;

        SetupDialog.loadConfig(this); // read stored config

        DCSinfo.setAMBEversion("DVMEGA_not_detected"); // default version string

        Log.i("proc", "Start Services");
        runServices();
        Log.i("proc", "Stop Services");

        // Set version name
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            Log.i("Version Number : ", version);
            DCSinfo.setAppVersion(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        DCSinfo.setReflector("dcs007.xreflectcor.net"); // hard coded host

        preferences = PreferenceManager.getDefaultSharedPreferences(this);


        String dmrMasterServer = preferences.getString("DMRMasterServer", "213.222.29.197"); //HRN-DMR000207-BM
        String dmrMasterPassword = preferences.getString("DMRMasterPassword", "passw0rd");

        DCSinfo.setDMRMasterServer(dmrMasterServer);
        DCSinfo.setDMRMasterPassword(dmrMasterPassword);

        information.setDMRplusMasterServer(preferences.getString("DMRplusMasterServer", "109.69.105.88"));

        String mycall = preferences.getString("mycall", "NOCALL");
        String mytext = preferences.getString("mytext", "BlueDV by ZZ9XYZ");
        String myDMRid = preferences.getString("myDMRid", "9999999");
        int DMRdefaultReflector = preferences.getInt("defaultReflector", 4400);

        DCSinfo.setmyText(mytext);

        information.setMyCall(mycall); // geef door aan infor package
        information.setMyDMRID(myDMRid);
        information.setMyDMRPlusDefaultReflector(DMRdefaultReflector);

        DCSinfo.setMy(mycall); // my DCS call
        DCSinfo.setCQCQCQ("CQCQCQ  "); // my DCS calls
        DCSinfo.setMyDMRid(myDMRid); // mijn DMR ID uit config

        Log.d("call", "[" + mycall + "]");
        Log.d("call", Integer.toString(mycall.length()));
        Log.d("call", "[" + DCSinfo.getMy() + "]");
        Log.d("call", "[" + DCSinfo.getMyDMRid() + "]");

        String hotspotModule = preferences.getString("hotspotModule", "D"); // is default single D module
        DCSinfo.setRepeaterModule(hotspotModule);

        // The result is only logged.
        int passcode = APRSclient.doHash("ZZ9XYZ");
        Log.i("aprs", passcode + "");


        enableAPRS = preferences.getBoolean("enableAPRS", false); // enableAPRS turned off by default
        information.setEnableRPT1(preferences.getBoolean("enableRPT1", false));
        information.setNoInbandData(preferences.getBoolean("NoInbandData", false));
        // APRS login needs both the switch on and a call other than the default NOCALL.
        if ((enableAPRS) && (!(mycall.equals("NOCALL")))) { // only execute when callsign has been set
            MainActivityFragment.loginAPRS();
        }

        information.setEnableRXTXColors(preferences.getBoolean("enableRXTXColors", false)); // enableRXTXcolors off by default

    }

    /**
     * Starts the timed buffer and both Bluetooth sender threads. The normal queue holds 7000
     * frames with fair FIFO access for blocked threads. The priority queue holds 1024 frames.
     * Senders of an earlier start (the activity recreated) are ended first; the old buffer ends
     * itself once replaced.
     */
    private static void runServices() {
        if (toBluetoothHandler != null) toBluetoothHandler.interrupt();
        if (toBluetoothHandlerPrio != null) toBluetoothHandlerPrio.interrupt();
        TimedBufferBT = new TimedBufferBluetooth();
        TimedBufferBT.start();

        ArrayBlockingQueue<byte[]> queueBT = new ArrayBlockingQueue<byte[]>(7000, true);
        ArrayBlockingQueue<byte[]> queueBTPrio = new ArrayBlockingQueue<byte[]>(1024);

        toBluetoothHandler = new toBluetoothHandler(queueBT);
        toBluetoothHandler.start();

        toBluetoothHandlerPrio = new toBluetoothHandlerPrio(queueBTPrio);
        toBluetoothHandlerPrio.start();

    }


    /**
     * Shifts the register left one bit per data bit, starting from 0 with no final XOR. The
     * register is not masked inside the loop, but only bit 15 is read and the result is masked at
     * the end, so bits above 15 never feed back. Shifting the signed byte right by at most 7 and
     * taking bit 0 gives the byte's own bit even for negative bytes. An empty range returns 0.
     */
    public static int CRCcalc2(byte[] data, int offset, int len) { // CRC16 (polynomial 0x1021), MSB first

        int iBitPos;
        int iOneByte, iDataBit, iCrcBit;
        int iCrc16 = 0;

        int end = offset + len;

        for (int x = offset; x < end; x++) {
            for (iBitPos = 0; iBitPos < 8; iBitPos++) {
                iOneByte = (data[x] >> (7 - iBitPos));
                iDataBit = iOneByte & 1;
                iCrcBit = iCrc16 >> 15 & 1;
                iCrc16 = iCrc16 << 1;
                if ((iDataBit ^ iCrcBit) != 0) {
                    iCrc16 = iCrc16 ^ 0x1021;
                }
            }
        }
        return (iCrc16 & 0xFFFF);
    }


    /**
     * LSB-first CRC-16 over buffer[0..len). The register starts at 0xFFFF, each byte is XORed into
     * its low byte, and the result is complemented. It always starts at index 0; calcCCITTCRC
     * gives the same value for the same bytes. len 0 returns 0x0000, since ~0xFFFF masks to zero.
     */
    public static int crc16(byte[] buffer, int len) {

        int crc = PRESET_VALUE;
        for (int i = 0; i < len; i++) {
            crc ^= buffer[i] & 0xFF;   // XOR byte into least sig. byte of crc
            for (int j = 0; j < 8; j++) {    // Loop over each bit
                if ((crc & 0x0001) != 0) { // If the LSB is set
                    crc = (crc >> 1) ^ POLYNOMIAL; // Shift right and XOR 0x8408
                } else                     // Else LSB is not set
                    crc >>= 1;             // Just shift right
            }
        }
        // ~ is the one comlpement operator
        return (~crc) & 0xffff;
    }


    /**
     * Eight-bit form of the MSB-first loop: bit 7 of the register decides an XOR with 0x1.
     * Example: for the single byte 0x80 the first bit sets the register to 1, the seven zero bits
     * shift it to 0x80, and 0x80 is returned.
     */
    private static int davidCRC2(byte[] data, int offset, int len) { // 8-bit CRC, MSB first

        int iBitPos;
        int iOneByte, iDataBit, iCrcBit;
        int iCrc16 = 0;

        int end = offset + len;

        for (int x = offset; x < end; x++) {
            for (iBitPos = 0; iBitPos < 8; iBitPos++) {
                iOneByte = (data[x] >> (7 - iBitPos));
                iDataBit = (iOneByte & 0x01);
                iCrcBit = (iCrc16 >> 7) & 1;
                iCrc16 = (iCrc16 << 1);
                if ((iDataBit ^ iCrcBit) != 0) {
                    iCrc16 = iCrc16 ^ 0x1;
                }
            }
        }
        return ((iCrc16 & 0xffff) & 0xFF);
    }


    /**
     * Same LSB-first CRC as crc16 but over data[offset..offset+length). Comparing each data bit
     * with the register's low bit before shifting matches XORing the whole byte in first. The
     * register stays within 16 bits because >>> shifts zeros in and the polynomial fits in 16
     * bits.
     */
    public static int calcCCITTCRC(byte data[], int offset, int length) {

        //the polynomial 0x1021 reversed
        int polynomial = POLYNOMIAL;
        int crc = PRESET_VALUE;
        int c = 0;
        int lsb = 0;
        int end = offset + length;
        for (int i = offset; i < end; i++) {
            c = data[i] & 0x00FF;
            for (int j = 0; j < 8; j++) {
                lsb = (crc ^ c) & 0x0001;
                crc = crc >>> 1;
                if (lsb != 0) {
                    crc ^= polynomial;
                }
                c = c >>> 1;

            }
        }
        crc = (crc ^ 0xFFFF);
        return crc & 0xFFFF;
    }


    @Override
    public void onPause() {
        Log.i("life", "pause");
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.i("life", "resume");
        super.onResume();

    }


    /**
     * Set by the first back press and cleared 2 seconds later; a second press while it is set
     * exits.
     */
    boolean doubleBackToExitPressedOnce = false;

    @Override
    public void onBackPressed() {

        // The second press lets the activity finish through super, then kills the app.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();

            Log.d("ja", "killme");
            MainActivityFragment.killApp();
            return;
        }
        doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Please click BACK again to exit BlueDV", Toast.LENGTH_SHORT).show();
        // The Handler is bound to the thread running onBackPressed, so the reset runs there after
        // 2000 ms.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
                Log.d("ja", "killme 2");
            }
        }, 2000);
    }
}
