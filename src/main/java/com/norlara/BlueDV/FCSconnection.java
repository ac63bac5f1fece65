/*
 * Runs a UDP link to a Fusion reflector master. connect starts a thread that opens a socket on a
 * fixed local port, resolves the host and then runs receiveData, which logs in and loops until
 * running or MainActivity.connected goes false. Outgoing voice comes in through makeFrame, which
 * wraps 120 bytes and the reflector name into a 130-byte packet. Incoming 130-byte packets update
 * the heard call, may start a JsonParser lookup, and pass their 120-byte payload to the Bluetooth
 * priority queue through fromFUSION. Every send goes through sendRAW on the static udpClient, addr
 * and PORT, so connect must run first.
 */
package com.norlara.BlueDV;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class FCSconnection {

    /**
     * Handler message codes used as the 'what' of the messages sent from this class, with arg1 set
     * to MESSAGE_STATE_UPDATE_CALL_INFO in every send.
     */
    public static final int MESSAGE_STATE_CHANGE2 = 1;
    public static final int MESSAGE_STATE_UPDATE_CALL_INFO = 3;
    public static final int MESSAGE_STATE_CONNECTED = 10;
    public static final int MESSAGE_STATE_DISCONNECTED = 11;
    public static final int MESSAGE_STATE_UPDATE_SCREEN = 14;
    public static final int MESSAGE_STATE_MISSING_FRAME = 13;
    public static final int MESSAGE_STATE_LINKED = 15; // repeater alive

    /**
     * Set by connect; the connect thread resolves HOSTNAME into addr, and PORT is the destination
     * of every sendRAW.
     */
    private static String HOSTNAME = "";
    private static int PORT = 62500; // default fusion port

    public static DatagramSocket udpClient; // YSF UDP connection to FCS Master
    static InetAddress addr;
    /**
     * Cleared by close or by a failed host lookup; volatile because the receive thread reads it
     * while other threads write it.
     */
    private static volatile Boolean running = true;
    private static int TIME_INTERVAL_IN_MILLISECONDS = 5000; // 5 seconds
    static Timert _timer;
    /**
     * Time of the last keepalive ping; starting at 0 makes the first pass of the receive loop ping
     * at once.
     */
    private static long oldTime = 0;

    private static String oldCall = "";
    private static Handler fusionHandler;
    /**
     * Compared with each received call so the lookup and screen update run only when the caller
     * changes.
     */
    public static String lastReceivedCall = "        ";


    /**
     * Fixed local UDP port, so two sessions cannot hold it at once; see the note in connect.
     */
    public static int SRCPORT = 62303;

    /**
     * open sets it to W_LOGIN; nothing else in this class changes it.
     */
    static STATUS m_status = STATUS.DISCONNECTED;

    /**
     * Only stores the handler; the link itself is started through the static connect.
     */
    public FCSconnection(String fusionHost, Handler fusionHandlerPara) {
        fusionHandler = fusionHandlerPara;
    }

    public static void setHandler(Handler fusionHandlerPara) {
        fusionHandler = fusionHandlerPara;
    }

    /**
     * Sends the ping, login, ping sequence again over the socket and address set up by connect;
     * called before connect, sendRAW only logs the failure.
     */
    public static void open() {
        running = true;
        Log.d("FCS", "Open function");
        m_status = STATUS.W_LOGIN;
        // write : logon
        ping();
        login();
        ping();
    }

    public enum STATUS {
        DISCONNECTED, W_LOGIN, W_AUTHORISATION, W_CONFIG, RUNNING,
    }

    public static void connect(String host, int port) {
        HOSTNAME = host;
        PORT = port;
        running = true;
        // A new session id for each connect; ping embeds its two bytes.
        utils.increment_session_id();
        // The UI is told connected before the socket exists; a socket failure follows up with a
        // disconnected message.
        fusionHandler.obtainMessage(MESSAGE_STATE_CONNECTED, MESSAGE_STATE_UPDATE_CALL_INFO, -1).sendToTarget();
        // Socket setup and the blocking receive loop run on their own thread, not on the caller's.
        new Thread() {
            public void run() {
                try {
                    // The local port is fixed. If a previous session still holds it, the
                    // SocketException ends this thread before receiveData runs, and the link with
                    // it: the earlier loop stops on connected and the screen shows not linked.
                    udpClient = new DatagramSocket(SRCPORT);
                    addr = InetAddress.getByName(HOSTNAME);
                } catch (SocketException e) {
                    Log.d("FCS", "errrrrrorrr" + e.toString());
                    MainActivity.connected = false;
                    fusionHandler.obtainMessage(MESSAGE_STATE_DISCONNECTED, MESSAGE_STATE_UPDATE_CALL_INFO, -1).sendToTarget();
                    return;
                } catch (UnknownHostException e) {
                    Log.d("FCS", "errrrrrorrr" + e.toString());
                    running = false; // no host: receiveData goes straight to its disconnect
                    addr = null;
                }
                receiveData();
            }
        }.start();
    }

    /**
     * Expects in to hold at least 120 bytes. Layout: bytes 0 to 119 payload, 120 zero, 121 to 128
     * reflector name, 129 zero, the same 130-byte shape receiveData accepts.
     */
    public static void makeFrame(byte[] in) {

        MainActivity.qso.rxUpdate();

        byte[] fusionFrame = new byte[130];
        // Padded and then cut to eight characters so the name fills bytes 121 to 128.
        String myReflector = utils.padRight(information.getFusionReflector(), 8).substring(0, 8);
        Log.d("FCS", "[" + myReflector + "]");
        byte[] myRefl = myReflector.getBytes();

        System.arraycopy(in, 0, fusionFrame, 0, 120); // YSFD

        System.arraycopy(myRefl, 0, fusionFrame, 121, 8); // reflector name
        fusionFrame[120] = (byte) 0x00;
        fusionFrame[129] = (byte) 0x00;

        sendRAW(fusionFrame, 130);
    }


    /**
     * Only flags the loop to stop; the loop sees it within its 4-second receive timeout, then logs
     * out and closes the socket itself. With no socket yet, nothing happens.
     */
    public static void close() {
        if (udpClient != null) {
            running = false;
        }
    }

    /**
     * Owns the socket for the session. It logs in, then each pass pings if one is due and receives
     * with a 4-second timeout, so the stop flags are rechecked and pings continue even when no
     * data arrives. A timeout or any other failure is logged and the loop goes on.
     */
    private static void receiveData() {
        ping();
        login();
        ping();

        Log.d("FCS", "Starting receiveData");
        String message;
        while (running && MainActivity.connected) {
            try {
                udpClient.setSoTimeout(4000);
                byte[] lmessage = new byte[150];
                DatagramPacket packet = new DatagramPacket(lmessage, lmessage.length);
                long now = System.currentTimeMillis();
                // Checked before the blocking receive, so the gap between pings can reach about 9
                // s: a ping at t=0, a check at 4.9 s that is not due, then a receive waiting until
                // about 8.9 s.
                if ((now - oldTime) > TIME_INTERVAL_IN_MILLISECONDS) {
                    if (running) {
                        ping();
                        oldTime = now;
                    }
                }
                udpClient.receive(packet);
                int recvLen = packet.getLength();
                if (recvLen > 0) {

                    message = new String(packet.getData(), 0, packet.getLength());
                    Log.d("FCS", "Data from FCS master : " + message);
                    Log.d("FCS", "LEN : " + Integer.toString(recvLen));

                    // A reply starting with ONLINE marks the link as alive on screen.
                    if (message.startsWith("ONLINE")) {
                        fusionHandler.obtainMessage(MESSAGE_STATE_LINKED, MESSAGE_STATE_UPDATE_CALL_INFO, -1).sendToTarget();
                        Log.d("FCS", "Received FCS PING");
                    }

                    // Only 130-byte packets carry voice: bytes 121 to 126 hold the caller's
                    // six-character call and bytes 0 to 119 hold the frame.
                    if (packet.getLength() == 130) {
                        byte[] recvCall = new byte[6];
                        byte[] data = packet.getData();
                        System.arraycopy(data, 121, recvCall, 0, 6);
                        information.setHisCall(new String(recvCall));
                        MainActivity.DCSinfo.setRecvMyCall1(new String(recvCall));

                        // A reflector whose characters 6 and 7 read 99 shows the caller as ECHO. A
                        // reflector name under eight characters throws here, and the catch below
                        // drops the rest of this packet.
                        if (information.getFusionReflector().substring(6, 8).equals("99")) {
                            MainActivity.DCSinfo.setRecvMyCall1("ECHO");
                            information.setHisCall("ECHO");
                        }

                        // The lookup and screen update run once per change of caller, not once per
                        // frame; an empty call skips the lookup but still updates the screen.
                        if (!information.getHisCall().equals(lastReceivedCall)) {
                            if (information.getHisCall().isEmpty()) {
                                // do nothing
                            } else {
                                Log.d("CALLNEW", "Requesting JSON call query");
                                JsonParser jsonTask = new JsonParser();
                                jsonTask.execute(information.getHisCall().trim());
                            }
                            fusionHandler.obtainMessage(MESSAGE_STATE_UPDATE_CALL_INFO, MESSAGE_STATE_UPDATE_CALL_INFO, -1).sendToTarget();
                            lastReceivedCall = information.getHisCall();
                        }
                        byte[] frameData = new byte[120];

                        // header
                        frameData[0] = (byte) 0xd4;
                        frameData[1] = (byte) 0x71;
                        frameData[2] = (byte) 0xc9;
                        frameData[3] = (byte) 0x63;
                        frameData[4] = (byte) 0x4d;

                        System.arraycopy(data, 0, frameData, 0, 120);
                        fromFUSION(frameData);
                    }
                }
            } catch (Exception e) {
                Log.d("FCS", e.toString());
            }
        }
        // Runs on every exit from the loop: logout, then close. The disconnected message is sent
        // only if nothing else has already cleared connected.
        logout();
        udpClient.close();
        if (MainActivity.connected) {
            fusionHandler.obtainMessage(MESSAGE_STATE_DISCONNECTED, MESSAGE_STATE_UPDATE_CALL_INFO, -1).sendToTarget();
        }
        MainActivity.connected = false;
    }


    private static void writeGetInfo() {
        Log.d("FCS", "Sending YSF Get Reflector INFO");
        byte[] pollFrame = "YSFS".getBytes();
        sendRAW(pollFrame, 4);
    }

    /**
     * Puts a four-byte header in front of the 120 received bytes, giving a 124-byte frame for the
     * priority Bluetooth sender.
     */
    private static void fromFUSION(byte[] recvData) { // here comes the VOICE stream
        byte[] dataFrame = new byte[124];
        dataFrame[0] = (byte) 0xe0;
        dataFrame[1] = (byte) 0x7c;
        dataFrame[2] = (byte) 0x20;
        dataFrame[3] = (byte) 0x00;
        System.arraycopy(recvData, 0, dataFrame, 4, 120);
        MainActivity.toBluetoothHandlerPrio.add_prio2(dataFrame);
    }

    private static void ping() {
        // Takes the first six characters of my call, so a shorter call throws
        // StringIndexOutOfBoundsException. With an eight-character reflector the text runs 4+6+8+7
        // = 25 bytes, and bytes 18 to 24 replace the seven trailing spaces.
        String myPing = "PING" + MainActivity.DCSinfo.getMy().substring(0, 6) +
                utils.padRight(information.getFusionReflector(), 8) +
                utils.padRight(" ", 7);

        byte[] pingFrame = myPing.getBytes();
        pingFrame[18] = (byte) 0x00;
        // The two session id bytes are written twice, at 19 to 20 and at 21 to 22.
        pingFrame[19] = utils.session_id_byte()[0];
        pingFrame[20] = utils.session_id_byte()[1];
        pingFrame[21] = utils.session_id_byte()[0];
        pingFrame[22] = utils.session_id_byte()[1];
        pingFrame[23] = (byte) 0x74;
        pingFrame[24] = (byte) 0x9C;
        Log.d("FCS", "PING TO : [" + myPing + "]");
        sendRAW(pingFrame, 25);
    }


    private static void logout() {
        byte[] logoutFrame = {0x43, 0x4c, 0x4f, 0x53, 0x45, (byte) 0x00, 0x58, (byte) 0x00, 0x60, 0x49, (byte) 0x93};
        sendRAW(logoutFrame, 11);
    }

    private static void login() {
        Log.d("FCS", "FSC login");
        Log.d("FCS", "[" + information.getMyFREQFUSION() + "]");
        Log.d("FCS", "[" + utils.padRight(information.getMyDMRID(), 7) + "]");
        Log.d("FCS", "[" + information.getMyQTHlocation() + "]");

        // Joins the Fusion frequency twice, the locator padded to six, a fixed client tag and the
        // DMR id padded to seven, then pads the whole to 100 characters.
        String loginString = utils.padRight(
                information.getMyFREQFUSION() +
                        information.getMyFREQFUSION() +
                        utils.padRight(information.getMyQTHlocation(), 6) +
                        "BlueDV Andrd" +
                        utils.padRight(information.getMyDMRID(), 7), 100);

        Log.d("FCS", "[" + loginString + "]");

        byte[] loginFrame = loginString.getBytes();
        // Exactly 100 bytes go out. A longer string is cut at 100; a shorter byte array makes the
        // packet constructor throw, which sendRAW logs.
        sendRAW(loginFrame, 100);
    }

    /**
     * Logs the whole array in hex, then sends its first len bytes to addr:PORT on the shared
     * socket. Every failure, including a null socket before connect, is logged and swallowed, so
     * callers never see a send error.
     */
    public static void sendRAW(byte[] frame, int len) {

        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : frame) {
                sb.append(String.format("%02X ", b));
            }
            Log.d("FCS", sb.toString());
            DatagramPacket udpPacket = new DatagramPacket(frame, len, addr, PORT);
            udpClient.send(udpPacket);
        } catch (UnknownHostException e) {
            Log.e("FCS", "Unknown hosts  : " + e.toString());
        } catch (SocketException e) {
            Log.e("FCS", "SocketException  : " + e.toString());
        } catch (IOException e) {
            Log.e("FCS", "IOException  : " + e.toString());
        } catch (NullPointerException e) {
            Log.e("FCS", "Null pointer Exception  : " + e.toString());
        } catch (Exception e) {
            Log.e("FCS", "Exception  : " + e.toString());
        }
    }

}
