/*
 * Runs one UDP session with a reflector. connect resolves the host and starts a thread whose
 * receive loop pings, answers ping replies with an info request, and repacks voice datagrams into
 * 124-byte frames queued for Bluetooth. Outgoing audio goes through makeFrame, and every packet
 * leaves through sendRAW using the static socket, address and port. All state is static, so there
 * is one session at a time. sendRAW drops packets while the socket or address is still null, so
 * connect has to run first. close sends the unlink and then clears running so the loop can shut
 * the socket.
 */
package com.norlara.BlueDV;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class YSFconnection {

    public static DatagramSocket udpClient;
    /**
     * Codes used as what and arg1 on fusionHandler messages; of these, the class itself posts
     * CONNECTED, LINKED, UPDATE_CALL_INFO and DISCONNECTED.
     */
    public static final int MESSAGE_STATE_CHANGE2           = 1;
    public static final int MESSAGE_STATE_UPDATE_CALL_INFO  = 3;
    public static final int MESSAGE_STATE_CONNECTED         =10;
    public static final int MESSAGE_STATE_DISCONNECTED      = 11;
    public static final int MESSAGE_STATE_MISSING_FRAME     = 13;
    public static final int MESSAGE_STATE_UPDATE_SCREEN     = 14;
    public static final int MESSAGE_STATE_LINKED            = 15;

    /**
     * Eight spaces, which a six-character received callsign never equals, so the first voice
     * datagram always triggers the lookup and the call-info update.
     */
    public static String lastReceivedCall = "        ";
    public  enum STATUS {
        DISCONNECTED, W_LOGIN, W_AUTHORISATION, W_CONFIG , RUNNING
    }
    static STATUS m_status = STATUS.DISCONNECTED;

    private static String oldCall = "";

    private static Handler fusionHandler;
    private static  int         PORT = 42000;
    private static  String      HOSTNAME = "";
    /**
     * Read by the receive thread and written from other threads, hence volatile; false ends the
     * receive loop.
     */
    private static volatile Boolean running = true;
    private static int TIME_INTERVAL_IN_MILLISECONDS = 5000;
    /**
     * Time of the last ping sent from inside the loop. It starts at 0, so the loop's first pass
     * always pings.
     */
    private static long        oldTime = 0;
    public YSFconnection(String ResponseHandler, Handler h) {
       fusionHandler = h;
    }

    public static void setHandler(Handler h) {
        fusionHandler = h;
    }




    /**
     * Sends two pings and an info request. They only go out once connect has set udpClient and
     * addr; before that sendRAW logs and drops them.
     */
    public static void open() {
        running = true;
        Log.d("YSF", "Open function");

        m_status = STATUS.W_LOGIN;
        ping();
        ping();
        writeGetInfo();

    }

    public static void connect(String IP, int Port) {

        HOSTNAME = IP;
        PORT = Port;

        running = true;

        // Posted before the socket exists, so CONNECTED is reported even when the host lookup then
        // fails.
        fusionHandler.obtainMessage(MESSAGE_STATE_CONNECTED, MESSAGE_STATE_UPDATE_CALL_INFO, -1).sendToTarget();

        // Socket creation and host lookup are network work, which Android does not allow on the
        // main thread. This thread then stays in receiveData until the session ends.
        new Thread() {
            @Override
            public void run() {
                try {
                    udpClient = new DatagramSocket();
                    addr = InetAddress.getByName(HOSTNAME);


                } catch (SocketException e) {
                    Log.d("YSF","errrrrrorrr" + e.toString());
                    // Without a socket there is nothing to receive on, so the thread ends here and
                    // never posts DISCONNECTED.
                    return;
                } catch (UnknownHostException e) {
                    Log.d("YSF", "errrrrrorrr" + e.toString());
                    running = false; // no host: receiveData goes straight to its disconnect
                    addr = null;
                }
                receiveData();
            }
        }.start();
    }

    /**
     * Builds a 155-byte frame: exactly 34 bytes of the header string (YSFD, own call twice, then
     * ALL, each padded to 10), then 121 bytes from buffer at offset 34. For example, 4 + 10 + 10 +
     * 10 = 34 and 34 + 121 = 155.
     */
    public static void makeFrame(byte[] buffer) {
        byte[] frame = new byte[155];

        String header = "YSFD";
        header += utils.padRight(information.getMyCall(),10);
        header  += utils.padRight(information.getMyCall(),10);
        header += utils.padRight("ALL",10);
        System.arraycopy(header.getBytes(), 0, frame,0,34);

        // Overwrites the caller's first byte in place with the counter shifted left one bit, so
        // counter 3 gives 6.
        buffer[0] = (byte) (fichCounter << 1);
        fichCounter++;

        System.arraycopy(buffer, 0, frame, 34, 121);
        YSFconnection.sendRAW( frame, 155);

    }

    /**
     * Clearing running ends the receive loop at its next check, within one 4000 ms receive
     * timeout; the loop then closes the socket and reports DISCONNECTED.
     */
    public static void close() {
        // The logout does network I/O, so it runs on its own thread, and the join below waits for
        // it.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    logout();
                } catch (Exception e) {
                    Log.d("YSF", e.getMessage());
                }
            }
        });
        t.start();
        try {
            t.join(); // the logout goes out before the receive loop, stopped below, closes the socket
        } catch (InterruptedException e) {
        }

        // With no socket there is no loop to stop, so running is left as it is.
        if (udpClient != null) {
            running = false;
        }

    }

    /**
     * Resolved reflector address, written by the connect thread and read by sendRAW; null stops
     * all sending.
     */
    static InetAddress addr;
    private static byte fichCounter = 0;

    /**
     * Each pass handles at most one datagram and picks its handling by prefix: YSFP is a ping
     * reply, YSFD carries voice, and YSFS carries reflector info. When the loop ends it closes the
     * socket and reports DISCONNECTED only if MainActivity.connected was still true.
     */
    private static void receiveData() {

        String received ="";

        ping();
        Log.d("YSF","Starting receiveData");
        while (running && MainActivity.connected)  {

                try {

                    Log.d("YSF","Connected : " + Boolean.toString(MainActivity.connected));

                    udpClient.setSoTimeout(4000);


                    // DatagramSocket drops any bytes of a datagram that do not fit this 155-byte
                    // buffer.
                    byte[] message = new byte[155];
                    DatagramPacket p = new DatagramPacket(message, message.length);
                    long presentTime = System.currentTimeMillis();
                    // Checked only between receives. With no traffic the passes come every 4000
                    // ms, so pings go out at about 0, 8000 and 16000 ms rather than every 5000 ms.
                    if (((presentTime - oldTime) > TIME_INTERVAL_IN_MILLISECONDS) && running) {
                        ping();
                        oldTime = presentTime;
                        }
                udpClient.receive(p);
                int recv_len = p.getLength();
                    if (recv_len > 0) {
                        // The decoded text is used only for prefix tests and text fields; the
                        // audio is copied from the raw message bytes.
                        received = new String(p.getData(),0,recv_len);

                        Log.d("YSF","Data from YSF master : " + received);

                        Log.d("YSF", "LEN : " + Integer.toString(recv_len));

                        // A ping reply marks the link as up and asks for reflector info, whose
                        // YSFS answer is handled below.
                        if(received.startsWith("YSFP")) {
                            fusionHandler.obtainMessage(MESSAGE_STATE_LINKED, MESSAGE_STATE_UPDATE_CALL_INFO, -1).sendToTarget();
                            writeGetInfo();
                            Log.d("YSF","Received FCS PING");

                        }

                        if(received.startsWith("YSFD")) {  /*YSFD  tells that radio is transmitting */
                            // Characters 4 to 14 are the 10-character field after YSFD, and 14 to
                            // 20 are the first six characters of the next field. Text shorter than
                            // 20 characters throws here, and the catch below drops the datagram.
                            information.setHisCall(received.substring(14,20));
                            information.setHisYSFRepeater(received.substring(4,14));
                            MainActivity.DCSinfo.setRecvMyCall1(received.substring(14,20));
                            Log.d("YSF","HISCALL1 ["+ received.substring(14,20) + "]");

                            Log.d("YSF", "[" + information.getFusionReflector().substring(6,8) +"]");
                            Log.d("YSF","VOICE!!! ");
                            Log.d("ttee","hiscall: " + information.getHisCall() + " lasthiscall : " +lastReceivedCall);
                            // Only a change of caller starts a lookup and posts the update, so a
                            // long stream from one station posts once.
                            if ((!information.getHisCall().equals(lastReceivedCall))) {
                                if (!information.getHisCall().isEmpty()) {
                                    Log.d("YSF","Query to JSON QUERY");
                                    new JsonParser().execute(information.getHisCall().trim());
                                }
                                fusionHandler.obtainMessage(MESSAGE_STATE_UPDATE_CALL_INFO, MESSAGE_STATE_UPDATE_CALL_INFO, -1).sendToTarget();
                                lastReceivedCall = information.getHisCall();
                            }

                            // Copies bytes 35 to 154, the rest of a 155-byte datagram, while byte
                            // 34 is passed separately as the sequence. The first five copied bytes
                            // are then replaced with fixed values.
                            byte[] AMBE = new byte[120];
                            System.arraycopy(message, 35, AMBE,0,120);
                            AMBE[0] = (byte) 0xd4;
                            AMBE[1] = (byte) 0x71;
                            AMBE[2] = (byte) 0xc9;
                            AMBE[3] = (byte) 0x63;
                            AMBE[4] = (byte) 0x4d;

                            fromFUSION(AMBE, p.getData()[34]);

                        }

                        if(received.startsWith("YSFS")) {
                            // Characters 9 to 24, that is 15 characters, are stored as the
                            // reflector name.
                            information.setFusionReflector(received.substring(9,24));
                            fusionHandler.obtainMessage(MESSAGE_STATE_LINKED, MESSAGE_STATE_UPDATE_CALL_INFO, -1).sendToTarget();
                            Log.d("YSF", "YSFS" + received);
                        }


                    }

                } catch (SocketTimeoutException e) {
                } catch (Exception e) {
                    // Timeouts land in the empty catch above and simply start the next pass. Any
                    // other failure, such as a substring throwing on a short datagram, is logged
                    // and the loop carries on.
                    Log.d("YSFERR", e.toString());
                }
        }




            Log.d("YSF","Disconnecting.. Sending handler");
            // Closing here, on the receive thread, is what releases the socket once close() clears
            // running.
            if(udpClient != null) {
                udpClient.close();
            }

            // True here only when the loop stopped because running was cleared; the flag is then
            // set false either way.
            if (MainActivity.connected)
                fusionHandler.obtainMessage(MESSAGE_STATE_DISCONNECTED, MESSAGE_STATE_UPDATE_CALL_INFO, -1).sendToTarget();

            MainActivity.connected = false;




    }

    private static void writeGetInfo(){
        Log.d("FCS","Sending YSF Get Reflector INFO");

        String info = "YSFS";

        sendRAW(info.getBytes(), info.getBytes().length);
    }


    /**
     * Builds a 124-byte frame from three fixed bytes, the sequence byte taken from datagram offset
     * 34, and the 120 audio bytes. The frame goes into the priority queue on the Bluetooth side.
     */
    private static void fromFUSION(byte[] ambe, byte sequence) {


        byte[] dvFrame =  new byte[124];
        dvFrame[0] = (byte) 0xe0;
        dvFrame[1] = (byte) 0x7c;
        dvFrame[2] = (byte) 0x20;
        dvFrame[3] = sequence ;
        System.arraycopy(ambe, 0, dvFrame,4,120);

        MainActivity.toBluetoothHandlerPrio.add_prio2(dvFrame);

    }

    private static void ping() {

       String ping = "YSFP";
        ping += utils.padRight(information.getMyCall(),10);
        Log.d("YSF","PING TO : ["  + ping +"]" );

        // Only the first 14 bytes are sent: the 4-byte YSFP tag and 10 callsign bytes.
        sendRAW(ping.getBytes(), 14);
    }

    private static void logout() {
        String unlink = "YSFU";

        sendRAW(unlink.getBytes(), unlink.getBytes().length);
    }

    /**
     * The hex log covers the whole array, not just len bytes. Nothing is sent while udpClient or
     * the host address is null.
     */
    public static void sendRAW(byte[] message, int len) {
        try {
            DatagramPacket p;
            String hex = "";

            for (byte b : message) {
                hex += String.format("%02X ",b);
            }

            Log.d("YSF",hex);

         // An exception from building or sending is logged by type in the catches below and the
         // packet is dropped; nothing is retried.
         p = new DatagramPacket(message, len, addr, PORT);
            if (udpClient != null && addr != null) {
                udpClient.send(p);
            }
        } catch (UnknownHostException e)  {
            Log.d("YSF","Unknown hosts  : " + e.toString());
        } catch (SocketException e) {
            Log.d("YSF","SocketException  : " + e.toString());
        } catch (IOException e) {
            Log.d("YSF", "IOException  : " + e.toString());
        }
}

}
