/*
 * Keeps a UDP link to a master server and carries voice over it in both directions. A background
 * thread logs in by answering a four-byte salt with a SHA-256 hash, then sends a configuration
 * packet and keeps the link up with pings. Each ack from the master moves a small state machine
 * one step: WAITING_LOGIN, WAITING_AUTHORISATION, WAITING_CONFIG, then RUNNING. A retry timer
 * resends the login or a ping, and a timeout timer starts the login over. Incoming 55-byte DMRD
 * packets become 33-byte frames for MainHandler, while makeframe() builds outgoing DMRD packets.
 * All link state is static, so the thread, close(), logout() and the send helpers share one
 * socket, one address and one status.
 */
package com.norlara.BlueDV;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public class DMRPlus extends Thread {
    /**
     * Message codes posted to DMRHandler to tell the screen about link changes.
     */
    public static final int MESSAGE_STATE_DISCONNECTED = 10;
    public static final int MESSAGE_STATE_CONNECTED = 11;
    public static final int MESSAGE_STATE_LINKED_MASTER = 18;

    public static final int MESSAGE_STATE_UPDATESCREEN = 12;
    public static final int MESSAGE_STATE_MISSING_FRAME = 13;
    public static final int MESSAGE_STATE_REASON_DISCONNECT = 14;
    public static final int MESSAGE_STATE_REJECTED = 15;
    public static final int MESSAGE_STATE_TRYCONNECT = 17;
    public static final int MESSAGE_STATE_RECONNECT = 16;
    public static final int MESSAGE_STATE_UPDATE_VU = 19;

    /**
     * Cleared by close(). Together with MainActivity.connected it keeps the run loop going, and
     * the SocketException handler reads it to tell a deliberate close from a socket failure.
     */
    public static boolean running = true;
    /**
     * The one socket used by the receive loop and by every send helper. It is created only in
     * run(), bound locally to PORT, the same number used as the master's port.
     */
    public static DatagramSocket UDPSocket;
    public static Handler DMRHandler;
    /**
     * Current login phase. The run loop, open() and the reject path change it, and close() reads
     * it from its own thread to decide whether to send a disconnect packet.
     */
    static DMRconnection.STATUS m_status = DMRconnection.STATUS.DISCONNECTED;

    // handle timeout
    private static Timert m_timeoutTimer;
    /**
     * The timeout timer is restarted on every ack and every pong. If it expires, the loop starts
     * the login again through open().
     */
    private static final int TIMEOUT_SECONDS = 60;

    // Retry timer
    private static boolean isReconnected = false;
    private static Timert m_retryTimer;
    /**
     * Restarted on each phase change. On expiry the loop resends the login in WAITING_LOGIN, or a
     * ping in RUNNING.
     */
    private static final int RETRY_TIMEOUT_SECONDS = 5;

    /**
     * Sequence byte of outgoing DMRD packets. makeframe() resets it to 0 when a new stream starts
     * and wraps it from 255 back to 0.
     */
    static int DMRsequencecounter = 0;
    /**
     * Stream id placed in byte 16 of outgoing packets. A new one is drawn when a transmitted
     * stream starts.
     */
    public static int uniqSessionID = 0;
    static int PORT = 54000;
    /**
     * Master address. It is resolved once in run() from HOST, and every send helper needs it.
     */
    static InetAddress addr;
    static String HOST = "www.nu.nl";
    static String PASSWORD = "passw0rd";
    /**
     * Four-byte challenge copied from bytes 6..9 of the ack received in WAITING_LOGIN. It must be
     * set before writeAuthorisation() runs.
     */
    static byte[] saltBytes;
    /**
     * Outgoing stream state. streamStarted stays true until an end frame (0x42) arrives. seenStart
     * stops a repeated header from opening a new session until frame 0x01 or an end frame clears
     * it.
     */
    static boolean streamStarted = false;
    static boolean seenStart = false;
    /**
     * Stream id (byte 16) of the most recent incoming stream. A different byte marks a new stream.
     * It starts at 0.
     */
    private static byte cachedUniqID = 0x00;
    /**
     * Sequence byte of the last received voice packet, used to count gaps.
     */
    int lastSequence;

    private static String salt;
    /**
     * Stores the settings in static fields, so a later instance overwrites them for all code here.
     * The timers must exist before open() starts them and sets WAITING_LOGIN. No packet goes out
     * until run() executes.
     */
    public DMRPlus(String hostname, String password, int port, Handler handler) {
        super("DMRconnectionThread");

        PORT = port;
        HOST = hostname;
        PASSWORD = password;
        DMRHandler = handler;

        running = true;
        Log.d("DMRstatus", "Disconnected");
        m_retryTimer = new Timert(1000, RETRY_TIMEOUT_SECONDS, 0);
        m_timeoutTimer = new Timert(1000, TIMEOUT_SECONDS, 0);
        open();
    }

    // Sets bit (a[i] - 1) for each of the entries a[1..num]
    private int array2int(int[] a, int num) {
        int i;
        // Example: a = {ignored, 1, 3} with num 2 gives 1 + 4 = 5, and index 0 is never read. The
        // sum is kept in a long, and the final cast keeps its low 32 bits.
        long returnValue = 0;
        long shifter = 1;
        for (i = 1; i <= num; i++) {
            shifter = 1;
            for (int j = a[i] - 1; j != 0; j--) shifter = shifter << 1;
            returnValue += shifter;
        }

        return (int) (returnValue & 0xFFFFFFFF);
    }

    public enum STATUS {DISCONNECTED, WAITING_LOGIN, WAITING_AUTHORISATION, WAITING_CONFIG, RUNNING}

    /**
     * Returns the SHA-256 of the string's UTF-8 bytes as 64 lowercase hex characters. Each byte is
     * padded to two digits, so 0x0A gives "0a", not "a". Any exception is rethrown as a
     * RuntimeException.
     */
    public static String sha256(String base) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(base.getBytes("UTF-8"));
            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < hash.length; i++) {
                String hex = Integer.toHexString(0xff & hash[i]);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            Log.d("hash", hexString.toString());
            return hexString.toString();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns the raw 32-byte SHA-256 digest. writeAuthorisation() uses it for the salted password
     * hash.
     */
    static byte[] getHashSha256Bytes(final byte[] input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return digest.digest(input);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Binds the socket and resolves the host, then loops. Each pass waits up to a second for a
     * packet, dispatches it by its text prefix, feeds the elapsed milliseconds to both timers and
     * acts on any expiry. The loop ends when running or MainActivity.connected turns false; a
     * thrown socket error also ends it.
     */
    public void run() {
        DatagramPacket packet;
        byte[] returnBytes = new byte[303];
        long startTime, endTime, timeElapsed;

        try {
            Log.d("DMR", "Start UDP");

            // These messages are posted before the socket exists, so the screen changes even if
            // binding or lookup fails below.
            DMRHandler.obtainMessage(MESSAGE_STATE_CONNECTED,3,-1).sendToTarget();

            DMRHandler.obtainMessage(MESSAGE_STATE_TRYCONNECT,3,-1).sendToTarget();

            UDPSocket = new DatagramSocket(PORT);
            startTime = System.currentTimeMillis();
            Log.d("MASTER",information.getDMRplusMasterServer());
            addr = InetAddress.getByName(HOST);

            while (running && MainActivity.connected) {
                endTime = System.currentTimeMillis();
                // Time since the end of the previous pass, mostly the receive wait. startTime
                // moves forward at the end of each pass, so each interval is counted once.
                timeElapsed = (endTime - startTime);

                int timeElapsedINT  = (int) timeElapsed;
                Log.d("DMR2","Counter : "+Integer.toString((int)timeElapsed));

                // The one-second limit keeps the loop turning, so the timers are clocked even when
                // the master is silent.
                UDPSocket.setSoTimeout(1000);

                Log.d("DMR", "In loop");

                // A fresh buffer is used on each pass because parseDMRdata and
                // DMRtoMMDVMconversion read returnBytes directly.
                returnBytes = new byte[303];
                packet = new DatagramPacket(returnBytes, returnBytes.length);
                try {
                    Log.d("DMR","Waiting to receive");
                    UDPSocket.receive(packet);
                } catch (Exception e) {
                    Log.d("DMR", "UDP timeout. IS OK!!");
                }

                // The bytes are decoded as text only to test the ASCII prefix. Binary fields are
                // read from returnBytes.
                String buffer = new String(packet.getData(),0,packet.getLength());

                Log.d("DMR+","DATAA : "+buffer);

                if (packet.getLength() > 0) {
                    // Voice is accepted only at exactly 55 bytes, the same layout makeframe()
                    // builds: a 20-byte header, a 33-byte payload and two more bytes.
                    if (buffer.startsWith("DMRD") && packet.getLength() == 55) {
                        Log.d("DMR+","DMR VOICE");
                        MainActivity.qso.txUpdate();
                        parseDMRdata(returnBytes);
                        DMRtoMMDVMconversion(returnBytes);
                    } else if (buffer.startsWith("MSTNAK")) {
                        if (m_status == DMRconnection.STATUS.RUNNING) {
                            Log.d("DMR2", "The master is restarting, logging back in");
                            m_status = DMRconnection.STATUS.WAITING_LOGIN;
                            m_timeoutTimer.start();
                            m_retryTimer.start();
                        } else {

                            Log.d("DMR2","Login to the  master is Failed. Stopping");
                            DMRHandler.obtainMessage(MESSAGE_STATE_REJECTED,3,-1).sendToTarget();
                            close();
                            m_status = DMRconnection.STATUS.DISCONNECTED;
                            m_timeoutTimer.stop();
                            m_retryTimer.stop();
                        }
                    } else if (buffer.startsWith("MSTACK")) {
                        switch (m_status) {
                            case WAITING_LOGIN: {
                                Log.d("DMR2", "Waiting login");
                                saltBytes = new byte[4];
                                // The salt sits right after the six-byte ack tag, at bytes 6..9.
                                System.arraycopy(returnBytes, 6, saltBytes, 0, 4);
                                writeAuthorisation();
                                m_status = DMRconnection.STATUS.WAITING_AUTHORISATION;
                                m_timeoutTimer.start();
                                m_retryTimer.start();
                            }
                            break;
                            case WAITING_AUTHORISATION: {
                                Log.d("DMR2", "Waiting Authorisation");
                                writeConfig();
                                m_status = DMRconnection.STATUS.WAITING_CONFIG;
                                m_timeoutTimer.start();
                                m_retryTimer.start();
                            }
                            break;
                            case WAITING_CONFIG: {
                                Log.d("DMR2", "Waiting Config");
                                m_status = DMRconnection.STATUS.RUNNING;
                                Log.d("DMR2","Running");
                                m_timeoutTimer.start();
                                m_retryTimer.start();

                                MainActivity.DCSinfo.setDMRConnected(true);
                                DMRHandler.obtainMessage(MESSAGE_STATE_LINKED_MASTER,3,-1).sendToTarget();

                                // The reconnect sound plays only after a login forced by the
                                // timeout, not after the first login.
                                if (isReconnected) {
                                    DMRreconnect.playDMR();
                                    isReconnected = false;
                                }
                            }
                            break;
                        }
                    } else if (buffer.startsWith("RPTACK")) {

                        Log.d("DMR+","Status RPTACK : "+m_status.toString());

                        switch (m_status) {
                            case WAITING_LOGIN:  {
                                Log.d("DMR2", "Waiting login");
                                saltBytes = new byte[4];
                                System.arraycopy(returnBytes, 6, saltBytes, 0, 4);
                                writeAuthorisation();
                                m_status = DMRconnection.STATUS.WAITING_AUTHORISATION;
                                m_timeoutTimer.start();
                                m_retryTimer.start();
                            }
                            break;
                            case WAITING_AUTHORISATION: {
                                Log.d("DMR2", "Waiting Authorisation");
                                writeConfig();
                                m_status = DMRconnection.STATUS.WAITING_CONFIG;
                                m_timeoutTimer.start();
                                m_retryTimer.start();
                            }
                            break;
                            case WAITING_CONFIG: {
                                Log.d("DMR2", "Waiting Config");
                                m_status = DMRconnection.STATUS.RUNNING;
                                Log.d("DMR2","Running");
                                m_timeoutTimer.start();
                                m_retryTimer.start();

                                MainActivity.DCSinfo.setDMRConnected(true);
                                DMRHandler.obtainMessage(MESSAGE_STATE_LINKED_MASTER,3,-1).sendToTarget();

                                if (isReconnected) {
                                    DMRreconnect.playDMR();
                                    isReconnected = false;
                                }
                            }
                            break;
                        }
                    } else if (buffer.startsWith("MSTCL")) {
                        Log.d("DRM2","Master is sending down request");
                        // close() does its work on a separate thread, so open() runs here without
                        // waiting for it.
                        close(); // close the dmr link here
                        open();
                    } else if (buffer.startsWith("MSTCS")) {
                        Log.d("DMR+","Master is sending down request");

                    } else if (buffer.startsWith("MSTPONG")) {
                        Log.d("DMR2","PONG from DMR+");
                        Log.d("DMR2","Pong from BM : "+buffer);
                        DebugDialog.add("Received DMR pong");
                        m_timeoutTimer.start();
                    } else {
                        Log.d("DMR2","Pakket gevonden zonder case");
                        Log.d("DMR2",buffer);

                    }

                }
                // The same elapsed milliseconds clock both timers.
                m_retryTimer.clock(timeElapsedINT);
                // handle the retry timer
                if ((m_retryTimer.isRunning() && m_retryTimer.hasExpired()) || startLogin)
                {
                    switch (m_status)
                    {
                        case WAITING_LOGIN:
                            writeLogin();
                            break;
                        case RUNNING:
                            writePing();
                            startLogin=false;
                            break;
                    }
                    m_retryTimer.start();
                }
                m_timeoutTimer.clock(timeElapsedINT);
                if (m_timeoutTimer.isRunning() && m_timeoutTimer.hasExpired())
                {
                    Log.d("DMRlog","Connection to the master has timed out, retrying connection");
                    isReconnected = true;
                    DMRHandler.obtainMessage(MESSAGE_STATE_RECONNECT,3,-1).sendToTarget(); // connection lost
                    // open() only resets the state and the timers. A later pass of the retry
                    // branch sends the login.
                    open();
                }

                startTime = endTime;

            }

            // Reached only when the loop ends because of its flags.
            UDPSocket.close();
            Log.d("DNR","RUNNING = FALSE");

        } catch (UnknownHostException e) {
            // The host lookup failed. The link is marked down, the screen gets a disconnect and a
            // reason message, and close() runs.
            DebugDialog.add("UnknownHost Except DMR");

            MainActivity.connected = false;
            MainActivity.DCSinfo.setDMRConnected(false);
            DMRHandler.obtainMessage(MESSAGE_STATE_DISCONNECTED,3,1).sendToTarget();
            DMRHandler.obtainMessage(MESSAGE_STATE_REASON_DISCONNECT,1,1).sendToTarget();
            this.close();
            e.printStackTrace();
        } catch (SocketException e) {
            e.printStackTrace();
            if (running) { // the port is taken or the socket failed, not a close: tell the screen
                MainActivity.connected = false;
                MainActivity.DCSinfo.setDMRConnected(false);
                DMRHandler.obtainMessage(MESSAGE_STATE_DISCONNECTED,3,-1).sendToTarget();
            }
        }
    }

    class SenderThread extends Thread {

        DatagramSocket socket;
        private boolean stopped = false;

        public SenderThread(DatagramSocket socket) {
            this.socket = socket;
        }

        public void halt() {
            this.stopped = true;
        }
    }

    /**
     * Parses the configured id and returns it as four big-endian bytes. Example: 2041234 is
     * 0x001F2592, giving {0x00, 0x1F, 0x25, 0x92}. A non-numeric id makes Long.parseLong throw
     * NumberFormatException.
     */
    private static byte[] dmrid() {
        long ID = Long.parseLong(MainActivity.DCSinfo.getMyDMRid());

        return new byte[]{
                (byte) ((ID >> 24) & 0xFF),
                (byte) ((ID >> 16) & 0xFF),
                (byte) ((ID >> 8) & 0xFF),
                (byte) ((ID >> 0) & 0xFF)};
    }

    /**
     * Sends an 8-byte packet: "RPTL" followed by the four id bytes, which replace the spaces. It
     * is sent on the caller's thread.
     */
    private static void writeLogin() {
        byte[] bufferByteList = "RPTL    ".getBytes();

        bufferByteList[4]= dmrid()[0];
        bufferByteList[5]= dmrid()[1];
        bufferByteList[6]= dmrid()[2];
        bufferByteList[7]= dmrid()[3];

        DatagramPacket packet = new DatagramPacket(bufferByteList, bufferByteList.length, addr, PORT);

        try {UDPSocket.send(packet);} catch (IOException e) {e.printStackTrace();}

        DebugDialog.add("Logging in to DMR");
        Log.d("DMR", "Logging in DMR");
    }

    /**
     * Sends an 11-byte packet: "RPTPING" followed by the four id bytes at offsets 7..10.
     */
    private static void writePing() {
        Log.d("DMR", "Sending ping to DMR");

        DebugDialog.add("Sending ping to DMR");
        String buffer ="RPTPING    ";
        Log.d("DMR+","Sending ping to DMR+ :"+buffer);
        byte[] bufferByteList = buffer.getBytes();
        bufferByteList[7]= dmrid()[0];
        bufferByteList[8]= dmrid()[1];
        bufferByteList[9]= dmrid()[2];
        bufferByteList[10]= dmrid()[3];
        DatagramPacket packet = new DatagramPacket(bufferByteList, bufferByteList.length, addr, PORT);


        try {UDPSocket.send(packet);} catch (IOException e) {e.printStackTrace();}

        if (MainActivity.connected) Log.d("ser2net", "Keepalive");
    }

    /**
     * Sends a 40-byte packet: "RPTK" at 0..3, the id at 4..7, and at 8..39 the 32-byte SHA-256 of
     * the salt followed by the password bytes.
     */
    private static void writeAuthorisation() {
        Log.d("DMR", "Encrypted begin of login to DMR");
        MessageDigest sha256 = null;
        try {
            sha256 = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            Log.d("DMR", "SHA klapt eruit");
            e.printStackTrace();
        }

        byte[] RES = new byte[40];

        System.arraycopy("RPTK".getBytes(), 0, RES, 0, 4);
        System.arraycopy(dmrid(), 0, RES, 4, 4);

        byte[] passwordBytes = PASSWORD.getBytes();

        // SHA-256 over salt followed by password
        byte[] fullArray = new byte[passwordBytes.length + saltBytes.length];

        System.arraycopy(saltBytes, 0, fullArray, 0, saltBytes.length);
        System.arraycopy(passwordBytes, 0, fullArray, saltBytes.length, passwordBytes.length);

        byte[] hash = getHashSha256Bytes(fullArray);

        System.arraycopy(hash, 0, RES, 8, hash.length);

        DatagramPacket packet = new DatagramPacket(RES, RES.length, addr, PORT);

        try {UDPSocket.send(packet);} catch (IOException e) {e.printStackTrace();}

        Log.d("DMR", "Encrypted login to DMR DONE sending");
    }


    /**
     * Builds fixed-width text fields that total 302 characters when no value is longer than its
     * width. String.format pads but never truncates, so a longer callsign or frequency shifts
     * every later field. The four letters at offsets 4..7 are overwritten with the binary id after
     * encoding.
     */
    private static void writeConfig() {
        String packet = "RPTCdmri";
        packet = packet + String.format("%-8s", MainActivity.DCSinfo.getMy());
        packet = packet + String.format("%-9s", MainActivity.DCSinfo.DVMEGAfreqDMR);
        // The same frequency value fills both 9-character fields.
        packet = packet + String.format("%-9s", MainActivity.DCSinfo.DVMEGAfreqDMR);
        packet = packet + "01";
        packet = packet + "01";
        packet = packet + String.format("%-8s", "+52.0577");
        packet = packet + String.format("%-9s", "+005.0700");
        packet = packet + "001";
        packet = packet + String.format("%-20s", "Somewhere");
        packet = packet + String.format("%-19s", "Description");
        packet = packet + "4";
        packet = packet + String.format("%-124s", "www.hotspot-info.example");
        packet = packet + String.format("%-40s", "BlueDV-Android-radio");
        packet = packet + String.format("%-40s", "Android:BlueDV");

        Log.d("DMR", "Repeater configuration: " + Integer.toString(packet.length()));
        Log.d("DMR", "Message : " + packet);

        byte[] bufferByteList = packet.getBytes();

        bufferByteList[4]= dmrid()[0];
        bufferByteList[5]= dmrid()[1];
        bufferByteList[6]= dmrid()[2];
        bufferByteList[7]= dmrid()[3];
        DatagramPacket packetDMR = new DatagramPacket(bufferByteList, bufferByteList.length, addr, PORT);


        try {UDPSocket.send(packetDMR);} catch (IOException e) {e.printStackTrace();}

    }

    /**
     * Called from the constructor, the timeout path and the close-request path. It only resets the
     * state and the timers; the login itself is sent by the run loop's retry branch.
     */
    private static void open() {
        Log.d("DMR","Open funtion");
        m_status= DMRconnection.STATUS.WAITING_LOGIN;
        m_timeoutTimer.start();
        m_retryTimer.start();
    }

    private boolean startLogin = true;

    /**
     * Runs on a new thread, so the caller returns at once. A disconnect goes out only if the link
     * was RUNNING. Then the socket is closed and running is cleared, which ends the run loop at
     * its next socket call. The packet is "RPTCL" plus the hex id text, with bytes 5..8 replaced
     * by the binary id, so the hex text must be at least four characters long.
     */
    public void close() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("DMR","CLOSE FUNCTION");
                if (m_status == DMRconnection.STATUS.RUNNING) {

                    String packet = "RPTCL" + MainActivity.DCSinfo.getMyDMRidHEX();

                    DebugDialog.add("Sending disconnect DMR");
                    byte[] bufferByteList = packet.getBytes();

                    long ID = Long.parseLong(MainActivity.DCSinfo.getMyDMRid());

                    bufferByteList[5] = (byte) ((ID >> 24) & 0xFF);
                    bufferByteList[6] = (byte) ((ID >> 16) & 0xFF);
                    bufferByteList[7] = (byte) ((ID >> 8) & 0xFF);
                    bufferByteList[8] = (byte) ((ID >> 0) & 0xFF);
                    DatagramPacket CLpacket = new DatagramPacket(bufferByteList, bufferByteList.length, addr, PORT);
                    try {
                        UDPSocket.send(CLpacket);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                UDPSocket.close();
                running = false;
                MainActivity.DCSinfo.setDMRConnected(false);
                MainActivity.connected = false;
                MainActivity.DCSinfo.setLinked(false);
                DMRHandler.obtainMessage(MESSAGE_STATE_DISCONNECTED,3,-1).sendToTarget();
            }
        }).start();
    }

    /**
     * Sends the same disconnect packet as close(), but on the caller's thread, without closing the
     * socket and without changing any state.
     */
    public static void logout() {
        String packet = "RPTCL" + MainActivity.DCSinfo.getMyDMRidHEX();
        DebugDialog.add("Sending disconnect DMR");


        byte[] bufferByteList = packet.getBytes();

        long ID = Long.parseLong(MainActivity.DCSinfo.getMyDMRid());

        bufferByteList[5] = (byte) ((ID >> 24) & 0xFF);
        bufferByteList[6] = (byte) ((ID >> 16) & 0xFF);
        bufferByteList[7] = (byte) ((ID >> 8) & 0xFF);
        bufferByteList[8] = (byte) ((ID >> 0) & 0xFF);
        bufferByteList[5]= dmrid()[0];
        bufferByteList[6]= dmrid()[1];
        bufferByteList[7]= dmrid()[2];
        bufferByteList[8]= dmrid()[3];
        DatagramPacket CLpacket = new DatagramPacket(bufferByteList, bufferByteList.length, addr, PORT);


        try {UDPSocket.send(CLpacket);} catch (IOException e) {e.printStackTrace();}

    }

    String cachedsrcID = "";

    /**
     * Source id last shown on screen. It is reset to 0 at stream start and end, so the next frame
     * refreshes the display.
     */
    private long oldhisDMRid = 0;

    /**
     * Reads the header of an incoming voice packet: flags at byte 15, source at 5..7, destination
     * at 8..10, repeater at 11..14 and stream id at 16. The screen is updated when the source or
     * the stream id changes.
     */
    private void parseDMRdata (byte[] msg)
    {

        if ((msg[15] & 0xFF) == 0x18) //first frame
        {
            Log.d("DMRparse","Begin stream");

            MainActivity.DCSinfo.setIsStreamingFromInternet(true);

            oldhisDMRid = 0;

        }
        if ((msg[15] & 0xFF) == 0x28) // End stream
        {
            Log.d("DMRparse","END stream");
            MainActivity.DCSinfo.setIsStreamingFromInternet(false);
            oldhisDMRid = 0;
        }

        // Example: source bytes 0x1F, 0x25, 0x92 give 0x1F2592, which is 2041234.
        long dmrID = ((long)(msg[5] & 0xFF) << 16) | ((long)(msg[6] & 0xFF) << 8) | ((long)(msg[7] & 0xFF) << 0);
        long hisDest = ((long)(msg[8] & 0xFF) << 16) | ((long)(msg[9] & 0xFF) << 8) | ((long)(msg[10] & 0xFF) << 0);

        byte[] tmpDMRid = new byte[3];
        System.arraycopy(msg, 5, tmpDMRid, 0, 3);
        String hisDMR = utils.byteArrayToHex(tmpDMRid);
        utils.HEXtoDMRid( hisDMR );

        if (dmrID!=oldhisDMRid)
        {


            Log.d("lookup","["+Long.toString(dmrID)+"]");
            MainActivity.DCSinfo.setRecvYourCall(Long.toString(dmrID));
            MainActivity.DCSinfo.setRecvMyCall1(Long.toString(dmrID));
            MainActivity.DCSinfo.setRecvMyCall2(Long.toString(dmrID));

            information.setHisDMRdest(Long.toString(hisDest));

            // Starts a lookup of the new source id and then asks the screen to redraw.
            new JsonParser().execute(Long.toString(dmrID));

            DMRHandler.obtainMessage(MESSAGE_STATE_UPDATESCREEN, 3, -1).sendToTarget();


            oldhisDMRid = dmrID;
        }

        // new stream id seen
        if (msg[16] != cachedUniqID)
        {
            // Stream ids are compared as raw bytes. Because cachedUniqID starts at 0, a first
            // stream with id 0 does not count as new.
            cachedUniqID = msg[16];
            MainActivity.ber.start();

            byte[] tmpDstDMRid = new byte[3];
            System.arraycopy(msg, 8, tmpDstDMRid, 0, 3);
            Log.d("DMR", "From internet dstdmrid: " + utils.HEXtoDMRid(utils.byteArrayToHex(tmpDstDMRid)));

            byte[] tmpRptid = new byte[4];
            System.arraycopy(msg, 11, tmpRptid, 0, 4);
            Log.d("DMR", "From internet rpt: " + utils.HEXtoDMRid(utils.byteArrayToHex(tmpRptid)));

            MainActivity.DCSinfo.setRecvYourCall(utils.HEXtoDMRid(hisDMR));
            MainActivity.DCSinfo.setRecvMyCall1(utils.HEXtoDMRid(hisDMR));
            MainActivity.DCSinfo.setRecvMyCall2(utils.HEXtoDMRid(hisDMR));
            Log.d("DMR", utils.HEXtoDMRid(hisDMR));

            if (!hisDMR.isEmpty()) new JsonParser().execute(String.valueOf(dmrID));

            DMRHandler.obtainMessage(MESSAGE_STATE_UPDATESCREEN, 3, -1).sendToTarget();
        }
    }

    /**
     * Counts missing packets from the sequence byte at offset 4. Then it passes the 33-byte
     * payload at offset 20, the sequence byte and the flag byte to MainHandler.fromDMR.
     */
    private void DMRtoMMDVMconversion(byte[] dmrPacket)
    {
        byte[] MMDVMframe = new byte[33];

        DMRdebugger(dmrPacket);

        // A sequence of 0 restarts the count, so it is never treated as a gap.
        if ((dmrPacket[4] & 0xFF) == 0) lastSequence = -1;

        if ((dmrPacket[4] & 0xFF) != lastSequence+1){
            Log.d("missingI",String.format("%02x",dmrPacket[4]));
            Log.d("missingC",String.format("%02x",(byte)lastSequence+1));


            Log.d("missing","try 2 : "+Integer.toString(dmrPacket[4])+" : "+Integer.toString(lastSequence+1));

            // Example: last 253, now 2 gives (2 - 254) & 0xFF = 4, for the missed frames 254, 255,
            // 0 and 1.
            int total = ((dmrPacket[4] & 0xFF) - (lastSequence+1)) & 0xFF; // sequence wraps at 255

            Log.d("missingTotal",Integer.toString(total));

            // Only gaps of 1 to 6 go to the error counter; larger jumps are not counted.
            if((total <= 6) && (total > 0)) MainActivity.ber.clock(total);
        }


        lastSequence = (dmrPacket[4]  & 0xFF);// Sequence in the DMR stream. starting from 0

        System.arraycopy(dmrPacket, 20, MMDVMframe, 0, 33);

        Log.d("david", String.format("%02X ", dmrPacket[15]));

        MainHandler.fromDMR(MMDVMframe, dmrPacket[4], dmrPacket[15]);
    }

    /**
     * Logs only the flag byte (offset 15) of the packet.
     */
    private void DMRdebugger(byte[] dmrPacket)
    {
        Log.d("bit",String.format("%02X ",dmrPacket[15]));
    }

    private void writetofile(byte[] dmrPacket)
    {
        byte[] MMDVMdata = new byte[33];
        System.arraycopy(dmrPacket, 21, MMDVMdata, 0, 33);

        fileWriterReader.add(MMDVMdata);
    }

    /**
     * Turns one 33-byte payload and a frame code into a 55-byte DMRD packet and sends it while
     * connected. Code 0x41 is a header, which getFullLC must accept or the frame is dropped. Code
     * 0x42 ends the stream. The other codes map to a flag byte.
     */
    public static void makeframe(byte[] ambeaudio, byte ambeFrame)
    {
        if ( ambeFrame == 0x41 ) {
            if (!berCounter.getFullLC(ambeaudio, ambeFrame)) {
                Log.d("DMR+", "HEADER FOUT!!!!!");
                return;
            }
        }

        if ((ambeFrame == (byte) 0x41) &&  (!seenStart) && streamStarted && DMRsequencecounter>4)
        {
            //A start frame was seen but no end frame (0x42) was found
            Log.d("streamInfo", "HEB HET EIND GEMIST");
        }

        // While seenStart is set, further headers keep the current session id and sequence.
        if ((ambeFrame == (byte) 0x41) && (!seenStart)) {
            seenStart = true;
            streamStarted = true;
            uniqSessionID = new Random().nextInt(254) + 1;// 1..254
            DMRsequencecounter = 0;
            Log.d("streamInfo", "Ja eerste gezien");
        }

        // The first voice frame clears seenStart, so a later header starts a new session even
        // without an end frame.
        if ((ambeFrame == (byte) 0x01) ) {
            seenStart = false;
            Log.d("streamInfo", "Zo.. begin met stream seenstart is false");
        }

        if (ambeFrame == (byte) 0x42 ) {//end stream
            Log.d("streamInfo", "Zo.. EINDE GEZIEN");
            seenStart = false;
            streamStarted = false;
        }

        // Layout: 0..3 tag, 4 sequence, 5..7 source, 8..10 destination, 11..14 repeater id, 15
        // flags, 16 stream id, 17..19 zero, 20..52 payload. Bytes 53 and 54 stay zero.
        byte dmrpacket[] = new byte[55];

        dmrpacket[0] = 0x44; //D
        dmrpacket[1] = 0x4D; //M
        dmrpacket[2] = 0x52; //R
        dmrpacket[3] = 0x44; //D

        dmrpacket[4] = (byte) (DMRsequencecounter);

        long ID = Long.parseLong(MainActivity.DCSinfo.getMyDMRid());


        // The source field takes only the low 24 bits of the id, while bytes 11..14 get all 32
        // bits through dmrid().
        dmrpacket[5] = (byte)	((ID >> 16) & 0xFF);
        dmrpacket[6] = (byte)	((ID >>  8) & 0xFF);
        dmrpacket[7] = (byte)	((ID >>  0) & 0xFF);

        // The destination falls back to 9 when the configured value is not a number.
        long desti = 9;

        try {
            desti = Long.parseLong(information.getMyResDstDMRID());
            Log.d("DMR+","Desti : "+desti);
        } catch (NumberFormatException e) {
            desti = 9;
        }

        dmrpacket[8] = (byte)	((desti >> 16) & 0xFF);
        dmrpacket[9] = (byte)	((desti >>  8) & 0xFF);
        dmrpacket[10] = (byte) ((desti >>  0) & 0xFF);

        dmrpacket[11] = dmrid()[0];
        dmrpacket[12] = dmrid()[1];
        dmrpacket[13] = dmrid()[2];
        dmrpacket[14] = dmrid()[3];

        // A frame code not listed in these checks leaves byte 15 at 0.
        if (ambeFrame == (byte) 0x41)  dmrpacket[15] = (byte) 0xA1;
        if (ambeFrame == (byte) 0x20)  dmrpacket[15] = (byte) 0x90;
        if (ambeFrame == (byte) 0x01)  dmrpacket[15] = (byte) 0x81;
        if (ambeFrame == (byte) 0x02)  dmrpacket[15] = (byte) 0x82;
        if (ambeFrame == (byte) 0x03)  dmrpacket[15] = (byte) 0x83;
        if (ambeFrame == (byte) 0x04)  dmrpacket[15] = (byte) 0x84;
        if (ambeFrame == (byte) 0x05)  dmrpacket[15] = (byte) 0x85;
        if (ambeFrame == (byte) 0x42)  dmrpacket[15] = (byte) 0xA2;// Stream terminate

        if (ambeFrame == (byte) 0x40)  dmrpacket[15] = (byte) 0x08;
        if (ambeFrame == (byte) 0x43)  dmrpacket[15] = (byte) 0x38;
        if (ambeFrame == (byte) 0x44)  dmrpacket[15] = (byte) 0x48;
        if (ambeFrame == (byte) 0x45)  dmrpacket[15] = (byte) 0x58;
        if (ambeFrame == (byte) 0x46)  dmrpacket[15] = (byte) 0x68;
        if (ambeFrame == (byte) 0x47)  dmrpacket[15] = (byte) 0x78;

        if (ambeFrame == (byte) 0x48)  dmrpacket[15] = (byte) 0x88;
        if (ambeFrame == (byte) 0x49)  dmrpacket[15] = (byte) 0x98;
        if (ambeFrame == (byte) 0x4A)  dmrpacket[15] = (byte) 0xA8;
        if (ambeFrame == (byte) 0x4B)  dmrpacket[15] = (byte) 0xB8;
        if (ambeFrame == (byte) 0x4C)  dmrpacket[15] = (byte) 0xC8;
        if (ambeFrame == (byte) 0x4D)  dmrpacket[15] = (byte) 0xD8;
        if (ambeFrame == (byte) 0x4E)  dmrpacket[15] = (byte) 0xE8;
        if (ambeFrame == (byte) 0x4F)  dmrpacket[15] = (byte) 0xF8;

        // Frame 0x01 also sends a signal report as text before the voice packet: "RPTRSSI", the
        // hex id, ":0", the trimmed RSSI, then ".0".
        if (ambeFrame == (byte) 0x01)  {
            MainActivity.qso.rxUpdate();
            if (MainActivity.connected ) {
                String RSSIstring = "RPTRSSI"+MainActivity.DCSinfo.getMyDMRidHEX()+":0"+MainActivity.DCSinfo.getCellularRSSI().trim()+".0";
                Log.d("LTE_Tag",RSSIstring);
                send(RSSIstring.getBytes());
            }
        }

        dmrpacket[16] = (byte) uniqSessionID; //callid
        dmrpacket[17] = (byte) 0x00;
        dmrpacket[18] = (byte) 0x00;
        dmrpacket[19] = (byte) 0x00;

        System.arraycopy(ambeaudio, 0, dmrpacket, 20, 33);

        if (MainActivity.connected) send(dmrpacket);

        // The counter advances even when the packet was not sent because the link is down.
        DMRsequencecounter++;

        if (DMRsequencecounter == 256) DMRsequencecounter=0;
    }

    /**
     * True only once the config ack has moved the link to RUNNING.
     */
    public static boolean isLinked() {

        return(m_status == DMRconnection.STATUS.RUNNING);

    }

    /**
     * Queues the packet on an AsyncTask and returns at once. It needs addr and UDPSocket, which
     * run() sets up.
     */
    public static void send(final byte[] bytes) {
        DatagramPacket packet = new DatagramPacket(bytes, bytes.length, addr, PORT);
        new SendUDPTask().execute(packet);
    }

    /**
     * Sends exactly the first 53 bytes of stream on a new thread, so stream must be at least that
     * long.
     */
    public static void sendToDmr(final byte[] stream) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Sent from a separate thread so streaming voice is not disturbed
                    DatagramPacket DMRpackettoSend = new DatagramPacket(stream, 53, addr, PORT);

                    UDPSocket.send(DMRpackettoSend);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Sends one packet in the background and returns false on IOException. That result is logged
     * in onPostExecute, which runs on the main thread.
     */
    private static class SendUDPTask extends AsyncTask<DatagramPacket, Integer, Boolean> {

        protected Boolean doInBackground(DatagramPacket... packets) {
            try {
                DMRPlus.UDPSocket.send(packets[0]);
            } catch (IOException e) {return false;}
            return true;
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            if (!ok) Log.d("dmr","No result");
        }
    }
}
