/*
 * Holds the app's connection and display settings as plain fields with getters and setters:
 * callsigns, reflector parts, DMR master data, device flags and fields for the last received call.
 * A few getters derive their values. getReflector and getReflectorHost join type, number and
 * module; getMy pads the callsign to eight characters; getRpt1 adds the repeater module to the
 * first seven of those; getDcsLoginString builds a fixed-width login block. Many fields are public
 * as well as having accessors, so they can be changed either way.
 */
package com.norlara.BlueDV;

import java.util.HashMap;

public  class dcsInfo {
    /**
     * Static arrays shared by every user, so writing an element changes it everywhere. The first
     * three share the same first nine bytes, and the last three bytes of the first two equal
     * SLOW_DATA_NULL and SLOW_DATA_SYNC respectively.
     */
    public static final byte[] NULL_FRAME_DATA_BYTES = new byte[]{(byte)0x9e, (byte)0x8d, 0x32, (byte)0x88, 0x26, 0x1a, 0x3f, 0x61, (byte)0xe8, 0x16, 0x29, (byte)0xf5};
    public static final byte[] NULL_FRAME_DATA_BYTES_DATA_SYNC = new byte[]{(byte)0x9e, (byte)0x8d, 0x32, (byte)0x88, 0x26, 0x1a, 0x3f, 0x61, (byte)0xe8, 0x55, 0x2d, 0x16};
    public static final byte[] NULL_FRAME_DATA_BYTES_VOICE = new byte[]{(byte)0x9e, (byte)0x8d, 0x32, (byte)0x88, 0x26, 0x1a, 0x3f, 0x61, (byte)0xe8};
    public static final byte[] SLOW_DATA_SYNC = new byte[]{0x55, 0x2d, 0x16};
    public static final byte[] SLOW_DATA_NULL = new byte[]{0x16, 0x29, (byte)0xf5};

    /**
     * Starts as REF; this class has no setter for it, so only direct writes to the public field
     * change it.
     */
    public DSTARMODUS m_dstarmodus = DSTARMODUS.REF;


    private String  your, my, rpt1, rpt2;
    private String  short_Text, dynamicShortText;

    /**
     * Public and also reachable through the accessors below, so both paths change the same value.
     */
    public String  recvMyCall1, recvMyCall2, recvRptCall1, recvRptCall2, recvYourCall, recvInfo;
    private String  debug;
    /**
     * Defaults to empty, so the type never shows up as "null" in derived strings. reflectorNumber
     * and reflectorModule have no default and are concatenated as "null" until set.
     */
    private String  reflectorType = "";
    private String  reflectorNumber;
    private String  reflectorModule;
    private String  reflector;
    private String  reflectorHost;
    private String  dcsLoginString;
    private String  repeaterModule;
    public String   settalkOn;
    public  String myText;
    private String dynamicMy;

    private String       CQCQCQ;
    private String      cellularRSSI;
    private String      myDMRid;
    private String      DMRMasterServer;

    /**
     * The setters keep the caller's map reference, so later changes to that map show through the
     * getters.
     */
    private HashMap<String, String[]> BMMastersList;
    private HashMap<String, String[]> DMRplusMastersList;
    private String      DMRMasterPassword;



    /**
     * connected, dcsConnected, DMRConnected and linked are separate flags; setting one never
     * changes another.
     */
    private boolean connected;
    public boolean dcsConnected;
    private boolean ser2net;

    private boolean linked;
    public boolean DMRConnected;

    private String      recvDMRdst, recvDMRsrc;
    public boolean     isStreamingFromInternet;

    public enum deviceType {
        DVMEGA_DSTAR, DVMEGA_DMR, MMDVM_DSTAR, MMDVM_DMR, PCM_DSTAR, PCM_DMR, NONE
    }


    public boolean isDeviceConnected() {
        return deviceConnected;
    }

    public void setDeviceConnected(boolean deviceConnected) {
        this.deviceConnected = deviceConnected;
    }

    private boolean deviceConnected;


    public boolean isDVMEGAfound() {
        return DVMEGAfound;
    }

    public void setDVMEGAfound(boolean DVMEGAfound) {
        this.DVMEGAfound = DVMEGAfound;
    }

    private boolean DVMEGAfound;

    public boolean isDMRConnected() {
        return DMRConnected;
    }

    public void setDMRConnected(boolean DMRConnected) {
        this.DMRConnected = DMRConnected;
    }


    public String getDMRMasterServer() {
        return DMRMasterServer;
    }

    public void setDMRMasterServer(String DMRMasterServer) {
        this.DMRMasterServer = DMRMasterServer;
    }

    public HashMap<String, String[]> getBMMastersList() {
        return BMMastersList;
    }

    public void setBMMastersList(HashMap<String, String[]> BMMastersList) {
        this.BMMastersList = BMMastersList;
    }

    public HashMap<String, String[]> getDMRplusMastersList() {
        return DMRplusMastersList;
    }

    public void setDMRplusMastersList(HashMap<String, String[]> DMRplusMastersList) {
        this.DMRplusMastersList = DMRplusMastersList;
    }

    public String getDMRMasterPassword() {
        return DMRMasterPassword;
    }

    public void setDMRMasterPassword(String DMRMasterPassword) {
        this.DMRMasterPassword = DMRMasterPassword;
    }

    public String getCellularRSSI() {
        return cellularRSSI;
    }

    public void setCellularRSSI(String cellularRSSI) {
        this.cellularRSSI = cellularRSSI;
    }

    public String getMyDMRid() {
        return myDMRid;
    }

    /**
     * Converts on every call through utils.DMRidtoHEX; no result is cached.
     */
    public String getMyDMRidHEX() {

        return utils.DMRidtoHEX(myDMRid);
    }


    public void setMyDMRid(String myDMRid) {
        this.myDMRid = myDMRid;
    }

    public boolean isSer2net() {
        return ser2net;
    }

    public void setSer2net(boolean ser2net) {
        this.ser2net = ser2net;
    }

    /**
     * The field is declared further down, which Java allows. It stays null until set, whatever the
     * ser2net flag says.
     */
    public String getSer2netIP() {
        return ser2netIP;
    }

    public void setSer2netIP(String ser2netIP) {
        this.ser2netIP = ser2netIP;
    }

    private String      ser2netIP;

    public String getRecvDMRdst() {
        return recvDMRdst;
    }

    public void setRecvDMRdst(String recvDMRdst) {
        this.recvDMRdst = recvDMRdst;
    }

    public String getRecvDMRsrc() {
        return recvDMRsrc;
    }

    public void setRecvDMRsrc(String recvDMRsrc) {
        this.recvDMRsrc = recvDMRsrc;
    }

    public boolean isStreamingFromInternet() {
        return isStreamingFromInternet;
    }

    public void setIsStreamingFromInternet(boolean streamingFromInternet) {
        this.isStreamingFromInternet = streamingFromInternet;
    }

    public String        appVersion;

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * DVMEGApower, DVMEGAfreqDMR and DVMEGAfreqDSTAR are public fields, so these accessors are not
     * the only way to change them.
     */
    private int DVMEGADstarQueue;
    public int DVMEGApower;
    public String DVMEGAfreqDMR;

    public int getDVMEGADstarQueue() {
        return DVMEGADstarQueue;
    }

    public void setDVMEGADstarQueue(int DVMEGADstarQueue) {
        this.DVMEGADstarQueue = DVMEGADstarQueue;
    }

    public int getDVMEGApower() {
        return DVMEGApower;
    }

    public void setDVMEGApower(int DVMEGApower) {
        this.DVMEGApower = DVMEGApower;
    }

    public String getDVMEGAfreqDSTAR() {
        return DVMEGAfreqDSTAR;
    }

    public void setDVMEGAfreqDSTAR(String DVMEGAfreqDSTAR) {
        this.DVMEGAfreqDSTAR = DVMEGAfreqDSTAR;
    }

    public String DVMEGAfreqDSTAR;

    public String getDVMEGAfreqDMR() {
        return DVMEGAfreqDMR;
    }

    public void setDVMEGAfreqDMR(String DVMEGAfreqDMR) {
        this.DVMEGAfreqDMR = DVMEGAfreqDMR;
    }

    public boolean DVMEGA;

    public String getAMBEversion() {
        return AMBEversion;
    }

    public void setAMBEversion(String AMBEversion) {
        this.AMBEversion = AMBEversion;
    }

    public String AMBEversion;



    /**
     * Returns the same value as the public dcsConnected field.
     */
    public boolean getDcsConnected() {
        return dcsConnected;
    }

    public void setDcsConnected(boolean dcsConnected) {
        this.dcsConnected = dcsConnected;
    }


    public String getReflectorHost() {
        // Derived on each call from type and number, without the module. For example, REF and 001
        // give REF001.
        return(reflectorType + reflectorNumber);
    }
    public void setReflectorHost(String reflectorHost) {
        this.reflectorHost = reflectorHost;
    }

    public String getSettalkOn() {
        return settalkOn;
    }

    public void setSettalkOn(String settalkOn) {
        this.settalkOn = settalkOn;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public String getCQCQCQ() {
        return CQCQCQ;
    }

    public void setCQCQCQ(String CQCQCQ) {
        this.CQCQCQ = CQCQCQ;
    }

    public String getReflector() {
        // Same as getReflectorHost with the module appended. For example, REF, 001 and C give
        // REF001C.
        return (reflectorType + reflectorNumber + reflectorModule);
    }

    public void setReflector(String reflector) {
        this.reflector = reflector;
    }

    /**
     * %1$-519s left-justifies the text in at least 519 characters, so a 100-character text gets
     * 419 trailing spaces and longer text is kept whole. The callsign and target come from this
     * object. The version strings come from MainActivity.DCSinfo, which may be a different object.
     */
    public String getDcsLoginString() {

        return String.format("%1$-519s",getMy() + repeaterModule + reflectorModule + " " + reflectorType + reflectorNumber +
                "  <table border=\"0\" width=\"95%\"><tr><td width=\"4%\"><a href=\"http://www.author.example/bluedv\"><img border=\"0\" src=http://www.author.example/bluedvsmall.png></td><td width=\"96%\"><font size=\"2\"><b>BLUEDV</b> version " +
                MainActivity.DCSinfo.getAppVersion() +" by XX0AAA running on Android with " + MainActivity.DCSinfo.getAMBEversion() + " by Alex XX1BBB and BlueStack by Sam XX2CCC." +
                "  </font></td></td></table>");
    }

    public void setDcsLoginString(String dcsLoginString) {
        this.dcsLoginString = dcsLoginString;
    }

    public String getRepeaterModule() {
        return repeaterModule;
    }

    public void setRepeaterModule(String repeaterModule) {
        this.repeaterModule = repeaterModule;
    }

    public String getReflectorType() {
        return reflectorType;
    }

    public void setReflectorType(String reflectorType) {
        this.reflectorType = reflectorType;
    }

    public String getReflectorNumber() {
        return reflectorNumber;
    }

    public void setReflectorNumber(String reflectorNumber) {
        this.reflectorNumber = reflectorNumber;
    }

    public String getReflectorModule() {
        return reflectorModule;
    }

    public void setReflectorModule(String reflectorModule) {
        this.reflectorModule = reflectorModule;
    }

    public enum DSTARMODUS {
        REF, DCS, XRF
    }

    public String getDebug() {
        return debug;
    }

    public void setDebug(String debug) {
        this.debug = debug;
    }



    public String getmyText() {
        return myText;
    }

    public void setmyText(String myText) {
        this.myText = myText;
    }

    public String getRecvRptCall2() {
        return recvRptCall2;
    }

    public void setRecvRptCall2(String recvRptCall2) {
        this.recvRptCall2 = recvRptCall2;
    }

    public String getRecvRptCall1() {
        return recvRptCall1;
    }

    public void setRecvRptCall1(String recvRptCall1) {
        this.recvRptCall1 = recvRptCall1;
    }

    public String getRecvYourCall() {
        return recvYourCall;
    }

    public void setRecvYourCall(String recvYourCall) {
        this.recvYourCall = recvYourCall;
    }

    public String getRecvMyCall1() {
        return recvMyCall1;
    }

    public void setRecvMyCall1(String recvMyCall1) {
        this.recvMyCall1 = recvMyCall1;
    }

    public String getRecvMyCall2() {
        return recvMyCall2;
    }

    public void setRecvMyCall2(String recvMyCall2) {
        this.recvMyCall2 = recvMyCall2;
    }

    public String getRecvInfo() {
        return recvInfo;
    }

    public void setRecvInfo(String recvInfo) {
        this.recvInfo = recvInfo;
    }



    /**
     * Pads on the right to at least eight characters and returns a longer callsign whole. A null
     * callsign comes back as "null" padded to eight.
     */
    public String getMy() {
        return String.format("%1$-8s", my);
    }



    public void setMy(String my) {
        this.my = my;
    }

    public String getYour() {
        return your;
    }

    public void setYour(String your) {
        this.your = your;
    }

    /**
     * getMy always has at least eight characters, so substring(0,7) cannot throw. For example, a
     * five-character call gives that call, two spaces and the module, and a null module appends
     * "null".
     */
    public String getRpt1() {

        return(getMy().substring(0,7) + repeaterModule);
    }

    public void setRpt1(String rpt1) {
        this.rpt1 = rpt1;
    }

    public String getRpt2() {
        return rpt2;
    }

    public void setRpt2(String rpt2) {
        this.rpt2 = rpt2;
    }




    /**
     * short_Text and dynamicShortText are kept separately; neither getter falls back to the other.
     */
    public String getShort_Text() {
        return short_Text;
    }

    public void setShort_Text(String short_Text) {
        this.short_Text = short_Text;
    }

    /**
     * Kept apart from my: getMy, getRpt1 and the login string never read dynamicMy.
     */
    public String getDynamicMy() {
        return dynamicMy;
    }

    public void setDynamicMy(String dynamicMy) {
        this.dynamicMy = dynamicMy;
    }

    public String getDynamicShortText() {
        return dynamicShortText;
    }

    public void setDynamicShortText(String dynamicShortText) {
        this.dynamicShortText = dynamicShortText;
    }

    /**
     * Only returns the stored flag; setting it changes no other connection flag.
     */
    public boolean getLinked() {
        return linked;
    }

    public void setLinked(boolean linked) {
        this.linked = linked;
    }

}
