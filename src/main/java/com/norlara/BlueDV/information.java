/*
 * Holds the app's settings and runtime state as static fields: callsigns, DMR and Fusion
 * identifiers, the current mode and its sub-modes, the hardware link type, device buffer values
 * and the YSF reflector table. It also holds fixed byte sequences for null and slow-data frames.
 * Every field is static, so all threads and screens share one copy, through the getters and
 * setters or, for the public fields, by direct access. No setter checks or converts its argument,
 * and each getter returns the stored value unchanged.
 */
package com.norlara.BlueDV;

import java.util.HashMap;

public class information {

    /**
     * Twelve bytes: the first nine equal NULL_FRAME_DATA_BYTES_VOICE and the last three equal
     * SLOW_DATA_NULL, so the array is that voice part followed by the null slow-data part.
     */
    public static byte[] NULL_FRAME_DATA_BYTES = {(byte) 0x9e, (byte) 0x8d, 0x32, (byte) 0x88, 0x26, 0x1a, 0x3f, 0x61,
            (byte) 0xe8, 0x16, 0x29, (byte) 0xf5};  // (byte) 0x9e, (byte) 0x8d, 0x32, (byte) 0x88, 0x26, 0x1a, 0x3f, 0x61, (byte) 0xe8   is AMBEnull

    /**
     * Same nine leading bytes as NULL_FRAME_DATA_BYTES, but it ends with the three bytes of
     * SLOW_DATA_SYNC instead of SLOW_DATA_NULL.
     */
    public static byte[] NULL_FRAME_DATA_BYTES_SYNC = {(byte) 0x9e, (byte) 0x8d, 0x32, (byte) 0x88, 0x26, 0x1a, 0x3f, 0x61,
            (byte) 0xe8, 0x55, 0x2d, 0x16};

    /**
     * The nine-byte portion that both twelve-byte arrays above start with.
     */
    public static byte[] NULL_FRAME_DATA_BYTES_VOICE = {(byte) 0x9e, (byte) 0x8d, 0x32, (byte) 0x88, 0x26, 0x1a, 0x3f, 0x61,
            (byte) 0xe8};

    public static byte[] SLOW_DATA_SYNC = {0x55, 0x2d, 0x16};


    public static byte[] SLOW_DATA_NULL = {0x16, 0x29, (byte) 0xf5};

    public static byte[] GET_DVMEGA_INFO = {(byte) 0xE0, 0x03, 0x01};

    private static String ApplicationVersion;

    private static String hisCall;
    private static String hisCallsmall;
    private static String myCall;
    private static String myQTHlocation;
    private static String fusionReflector;
    private static String myDMRID;
    private static String myFREQFUSION;

    /**
     * Java zero-initialises static byte fields, so this stays 0 until setDVMEGAbufferFUSION is
     * called; DVMEGAbufferDSTAR behaves the same way.
     */
    private static byte DVMEGAbufferFUSION;

    private static String hisDMRdest;


    private static byte DVMEGAbufferDSTAR;


    private static HashMap<String, String[]> YSFReflectors;

    /**
     * Current operating mode. queuePerfect's loop reads it on every pass to pick its interval, so
     * a change takes effect there at once.
     */
    public static MODUS modus = information.MODUS.DSTAR;

    public static DMRMODUS dmrmodus = DMRMODUS.BM;
    public static FUSIONMODUS fusionmodus = FUSIONMODUS.FCS;

    /**
     * Connection to the device: BLUETOOTH (see bluetoothDevice),
     * SER2NET = over the network via ser2net,
     * OTG = USB OTG
     */
    enum comm {BLUETOOTH, SER2NET, OTG}

    /**
     * use constant in enum for the correct device
     */
    public static comm m_comm = comm.BLUETOOTH;

    public enum bluetoothDevice {BLUESTACK, MMDVM_HS, ZUMSPOT}

    /**
     * Bluetooth device used for streaming
     */
    public static bluetoothDevice m_bluetoothDevice = bluetoothDevice.BLUESTACK;


    public enum DSTARMODUS {REF, DCS, XRF, NONE}

    public enum DMRMODUS {BM, DMRPLUS}

    public enum FUSIONMODUS {FCS, YSF}

    /**
     * Stays NONE until another D-STAR reflector type is assigned.
     */
    public static DSTARMODUS m_dstarmodus = DSTARMODUS.NONE;

    public enum GROUPPRIVATE {GROUP, PRIVATE}

    public static GROUPPRIVATE m_groupprivate = GROUPPRIVATE.GROUP;

    /**
     * Defaults to 0 until setMyDMRPlusDefaultReflector is called.
     */
    private static int myDMRPlusDefaultReflector;

    private static String DMRplusMasterServer;

    /**
     * Starts false. The three IPSC2 fields after it are public, have fixed initial values and no
     * setter, so other code changes them by direct assignment.
     */
    public static boolean enableManualIPSC2 = false;

    public static String IPSC2Host = "test.domain.com";
    public static int IPSC2Port = 55555;
    public static String IPSC2Password = "passw0rd";


    public enum device {DVMEGARADIO, DV3000}


    private static boolean enableRXTXColors;

    /**
     * No initializer, so this is null until some code assigns a device.
     */
    public static device m_device;


    private static String myResDstDMRID;
    /**
     * Boxed Boolean with no initializer, so getEnableRPT1 returns null, not false, until
     * setEnableRPT1 has run.
     */
    private static Boolean enableRPT1;

    /**
     * Primitive flag that defaults to false. isNoInbandData boxes it, so unlike getEnableRPT1 it
     * never returns null.
     */
    private static boolean noInbandData;

    private static String myDSTARmodule;

    public enum MODUS {DSTAR, DMR, FUSION}


    private static String hisYSFRepeater;

    private static String hisInfo;

    public static byte getDVMEGAbufferFUSION() {
        return DVMEGAbufferFUSION;
    }

    public static void setDVMEGAbufferFUSION(byte DVMEGAbufferFUSION) {
        information.DVMEGAbufferFUSION = DVMEGAbufferFUSION;
    }

    public static String getHisYSFRepeater() {
        return hisYSFRepeater;
    }

    public static void setHisYSFRepeater(String hisYSFRepeater) {
        information.hisYSFRepeater = hisYSFRepeater;
    }

    public static String getHisInfo() {
        return hisInfo;
    }

    public static void setHisInfo(String hisInfo) {
        information.hisInfo = hisInfo;
    }

    public static boolean isEnableRXTXColors() {
        return enableRXTXColors;
    }

    public static void setEnableRXTXColors(boolean enableRXTXColors) {
        information.enableRXTXColors = enableRXTXColors;
    }

    public static String getMyDSTARmodule() {
        return myDSTARmodule;
    }

    public static void setMyDSTARmodule(String myDSTARmodule) {
        information.myDSTARmodule = myDSTARmodule;
    }

    public static String getApplicationVersion() {
        return ApplicationVersion;
    }

    public static void setApplicationVersion(String applicationVersion) {
        ApplicationVersion = applicationVersion;
    }

    public static Boolean getEnableRPT1() {
        return enableRPT1;
    }

    public static void setEnableRPT1(Boolean enableRPT1) {
        information.enableRPT1 = enableRPT1;
    }

    public static Boolean isNoInbandData() {
        return noInbandData;
    }

    public static void setNoInbandData(boolean noInbandData) {
        information.noInbandData = noInbandData;
    }

    public static String getMyResDstDMRID() {
        return myResDstDMRID;
    }

    public static void setMyResDstDMRID(String myResDstDMRID) {
        information.myResDstDMRID = myResDstDMRID;
    }

    public static String getDMRplusMasterServer() {
        return DMRplusMasterServer;
    }

    public static void setDMRplusMasterServer(String DMRplusMasterServer) {
        information.DMRplusMasterServer = DMRplusMasterServer;
    }

    public static String getHisDMRdest() {
        return hisDMRdest;
    }

    public static void setHisDMRdest(String hisDMRdest) {
        information.hisDMRdest = hisDMRdest;
    }

    public static int getMyDMRPlusDefaultReflector() {
        return myDMRPlusDefaultReflector;
    }

    public static void setMyDMRPlusDefaultReflector(int myDMRPlusDefaultReflector) {
        information.myDMRPlusDefaultReflector = myDMRPlusDefaultReflector;
    }

    public static byte getDVMEGAbufferDSTAR() {
        return DVMEGAbufferDSTAR;
    }

    public static void setDVMEGAbufferDSTAR(byte DVMEGAbufferDSTAR) {
        information.DVMEGAbufferDSTAR = DVMEGAbufferDSTAR;
    }

    public static String getMyFREQFUSION() {
        return myFREQFUSION;
    }

    public static void setMyFREQFUSION(String myFREQFUSION) {
        information.myFREQFUSION = myFREQFUSION;
    }

    public static String getMyDMRID() {
        return myDMRID;
    }

    public static void setMyDMRID(String myDMRID) {
        information.myDMRID = myDMRID;
    }

    public static String getFusionReflector() {
        return fusionReflector;
    }

    public static void setFusionReflector(String fusionReflector) {
        information.fusionReflector = fusionReflector;
    }

    public static String getMyQTHlocation() {
        return myQTHlocation;
    }

    public static void setMyQTHlocation(String myQTHlocation) {
        information.myQTHlocation = myQTHlocation;
    }

    public static String getHisCallsmall() {
        return hisCallsmall;
    }

    public static void setHisCallsmall(String hisCallsmall) {
        information.hisCallsmall = hisCallsmall;
    }

    public static String getHisCall() {
        return hisCall;
    }

    public static void setHisCall(String hisCall) {
        information.hisCall = hisCall;
    }

    public static String getMyCall() {
        return myCall;
    }

    public static void setMyCall(String myCall) {
        information.myCall = myCall;
    }

    /**
     * Returns the stored map itself, so entries one caller adds or removes are seen by every other
     * reader; returns null until setYSFReflectors is called.
     */
    public static HashMap<String, String[]> getYSFReflectors() {
        return YSFReflectors;
    }

    /**
     * Stores the caller's map reference rather than a copy, so later changes the caller makes to
     * that map show through getYSFReflectors.
     */
    public static void setYSFReflectors(HashMap<String, String[]> YSFReflectors) {
        information.YSFReflectors = YSFReflectors;
    }

}
