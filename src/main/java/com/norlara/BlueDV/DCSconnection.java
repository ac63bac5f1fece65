/*
 * Runs a DCS reflector link on its own thread. run() resolves the host, opens a UDP socket, sends
 * a 519-byte login and then loops on receive, sorting replies by length into ACK or NAK, unlink,
 * keepalive and 100-byte voice frames. Incoming voice is unpacked into the shared DCSinfo and fed
 * to fromInternetHandler, with null frames filling gaps. Outgoing voice is built by the static
 * begin_frame and makeFrame pair, which send through the socket and address published by the
 * current link. Every way out goes through close(), which acts once per instance and posts the
 * state messages to dcsHandler.
 */
package com.norlara.BlueDV;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * A thread that links to a DCS reflector over UDP (remote port 30051, local port chosen by the
 * system). It answers keepalives, passes incoming voice to the radio and builds the outgoing
 * 100-byte voice frames.
 */
public class DCSconnection extends Thread {

    public static final String TAG = "DCS";

    // dcsHandler uses 10 for connected and 11 for disconnected, the reverse of DPLUS.
    public static final int MESSAGE_TALK = 1;
    public static final int MESSAGE_UPDATE_SCREEN = 3;
    public static final int MESSAGE_STATE_CONNECTED = 10;
    public static final int MESSAGE_STATE_DISCONNECTED = 11;
    public static final int MESSAGE_MISSING_FRAME = 13;
    public static final int MESSAGE_REASON = 14;

    /**
     * Every packet goes to this remote port; LINK_LENGTH is the fixed size of the login packet.
     */
    private static final int DSTPORT = 30051;
    private static final int LINK_LENGTH = 519;

    /**
     * Static so that makeFrame and begin_frame, which are static, can send. They always point at
     * the current link; the receive loop and the unlink use the instance copies below.
     */
    private static volatile boolean running = true;
    private static volatile DatagramSocket UDPSocket;
    private static volatile InetAddress addr;

    /**
     * Sequence number of the next outgoing frame, 0 to 20; the end flag 0x40 is added to it only
     * in the end frame.
     */
    private static byte smallCounter = 0x00;
    /**
     * 24-bit count of outgoing frames, written low byte first into bytes 58-60 of each frame.
     */
    private static int packetCounter = 0;
    /**
     * Header of the current transmission; null means the next makeFrame builds a new one.
     */
    private static byte[] txHeader;

    private final Handler dcsHandler;
    private final String Msg;
    private final String reflectorName;

    /**
     * This link's own socket and address; close() compares socket with the static UDPSocket so
     * that an old link closing late never clears a newer link's socket.
     */
    private DatagramSocket socket;
    private InetAddress remote;
    /**
     * Set once by close(); it makes every later close() a no-op and ends the receive loop.
     */
    private volatile boolean closed = false;
    /**
     * Set on the first ACK so that repeated ACKs never start a second ConnectionTimer.
     */
    private boolean acked = false;
    private ConnectionTimer connectionTimer;

    /**
     * Restarted on login, ACK and each keepalive, and clocked on each receive timeout; once it
     * reports expiry the loop drops the link.
     */
    TimerNew loginCounter = new TimerNew(2);

    /**
     * -1 matches no two-byte id, so the first voice frame always starts a new stream.
     */
    private int rxStreamId = -1;
    /**
     * False after an end frame, so repeated end frames of the same stream are dropped until a new
     * id arrives.
     */
    private boolean streamActive = false;
    private int rxCounter = 0;

    public DCSconnection(String message, Handler handle) {
        super(TAG);
        Msg = message;
        dcsHandler = handle;
        // Captured once, so the unlink and keepalives still name the reflector after close()
        // blanks the number in DCSinfo.
        reflectorName = MainActivity.DCSinfo.getReflectorType() + MainActivity.DCSinfo.getReflectorNumber();
        // Raised again for each new link, because a previous link's close() may have cleared the
        // static flag.
        running = true;
    }

    public static void begin_frame() {
        /* DCS has no header packet: every voice frame carries the header */
        smallCounter = 0x00;
        packetCounter = 0;
        // Built here so that every frame of this transmission carries the same stream id.
        txHeader = makeHeader();
    }

    public static void makeFrame(byte[] data, boolean last) {
        // Local copies, because close() on another thread may null UDPSocket between the check and
        // the send.
        DatagramSocket s = UDPSocket;
        InetAddress a = addr;
        if (s == null || a == null || !running) return;

        // The first frame after an end frame, or one sent without begin_frame, gets a header built
        // on the spot.
        if (txHeader == null) txHeader = makeHeader();
        MainActivity.qso.rxUpdate();

        byte[] udpOut = new byte[100];
        System.arraycopy(txHeader, 0, udpOut, 0, 45);

        if (last) {
            Log.d(TAG, "Make END frame");
            // With smallCounter 7 this byte is 0x47; handleVoice tests the same 0x40 bit on
            // incoming frames.
            udpOut[45] = (byte) (0x40 | smallCounter);
            // data holds only zeros here, so the end pattern goes in its place
            byte[] end = {0x55, (byte) 0xC8, 0x7A, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x25, 0x1A, (byte) 0xC6};
            System.arraycopy(end, 0, udpOut, 46, 12);
        } else {
            udpOut[45] = smallCounter;
            // data must hold at least 12 bytes, or arraycopy throws.
            System.arraycopy(data, 0, udpOut, 46, 12);
        }

        // Example: packetCounter 300 (0x12C) gives bytes 58-60 = 0x2C, 0x01, 0x00.
        udpOut[58] = (byte) (packetCounter & 0xFF);
        udpOut[59] = (byte) ((packetCounter >> 8) & 0xFF);
        udpOut[60] = (byte) ((packetCounter >> 16) & 0xFF);
        udpOut[61] = 0x01;
        udpOut[63] = 0x21;
        // Bytes 64-83 carry the 20-character text, padded with spaces; bytes not written here stay
        // zero.
        putString(udpOut, 64, MainActivity.DCSinfo.getmyText(), 20);

        try {
            DatagramPacket out = new DatagramPacket(udpOut, 100, a, DSTPORT);
            s.send(out);
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "IO Exception");
        }

        // Counters advance even when the send failed; the mask wraps the count at 2^24 to fit its
        // three bytes.
        packetCounter = (packetCounter + 1) & 0xFFFFFF;
        smallCounter++;
        // Sequence numbers run 0 to 20: after frame 20 the next one is 0 again.
        if ((smallCounter & 0xFF) == 21) smallCounter = 0x00;

        // After an end frame everything resets, so the next transmission gets a new header even
        // without begin_frame.
        if (last) {
            smallCounter = 0x00;
            packetCounter = 0;
            txHeader = null;
        }
    }

    /**
     * Bytes 0-44 of a voice frame: tag, flags, RPT2, RPT1, YOUR, MY, suffix and stream id.
     */
    private static byte[] makeHeader() {
        byte[] h = new byte[45];
        // Tag '0001' that run() also requires on incoming voice frames; bytes 4-6 stay zero.
        h[0] = '0';
        h[1] = '0';
        h[2] = '0';
        h[3] = '1';
        // RPT2 field: type and number, a space, then the module, cut to 8 characters, e.g. "DCS" +
        // "001" + " " + "C" gives "DCS001 C".
        String destination = MainActivity.DCSinfo.getReflectorType() + MainActivity.DCSinfo.getReflectorNumber() + " " + MainActivity.DCSinfo.getReflectorModule();
        putString(h, 7, destination, 8);
        putString(h, 15, MainActivity.DCSinfo.getRpt1(), 8);
        putString(h, 23, MainActivity.DCSinfo.getCQCQCQ(), 8);
        putString(h, 31, MainActivity.DCSinfo.getDynamicMy(), 8);
        putString(h, 39, MainActivity.DCSinfo.getDynamicShortText(), 4);
        // handleVoice reads incoming stream ids from these same two positions.
        byte[] id = fromAMBEHandler.session_id_byte();
        h[43] = id[0];
        h[44] = id[1];
        return h;
    }

    /**
     * Writes s into len bytes at offset, cut or padded with spaces. null gives only spaces.
     */
    private static void putString(byte[] dst, int offset, String s, int len) {
        // Each char is cast to a byte, so only the low 8 bits of a non-ASCII character are kept.
        for (int i = 0; i < len; i++) {
            dst[offset + i] = (s != null && i < s.length()) ? (byte) s.charAt(i) : (byte) ' ';
        }
    }

    public void unlink_DCS() {
        Log.d(TAG, "Unlink");
        // Reason -1 posts no reason message, only the disconnected state.
        close(-1, true);
    }

    /**
     * Called by ConnectionTimer when nothing has arrived for 20 seconds.
     */
    public void Disconnect_reflector() {
        Log.d(TAG, "Connection lost");
        // Reason 1 goes out as arg2 of message 14.
        close(1, true);
    }

    /**
     * Resets the link state once, whichever path gets here first, and posts 14 (when reason is 0
     * or 1) and 11. With sendUnlink the 19-byte unlink goes out twice on its own thread, as this
     * may run on the UI thread; the socket is closed after it.
     */
    private void close(int reason, boolean sendUnlink) {
        final DatagramSocket s;
        final InetAddress a;
        // The flag and snapshot are taken under the lock; the messages and socket work below run
        // outside it.
        synchronized (this) {
            if (closed) return;
            closed = true;
            s = socket;
            a = remote;

            MainActivity.DCSinfo.isStreamingFromInternet = false;
            MainActivity.DCSinfo.setLinked(false);
            MainActivity.connected = false;
            MainActivity.DCSinfo.setReflectorHost("       ");
            MainActivity.DCSinfo.setReflectorNumber("   ");
            MainActivity.DCSinfo.setReflectorModule(" ");
            MainActivity.DCSinfo.setDcsConnected(false);
            loginCounter.stop();
            if (connectionTimer != null) connectionTimer.stopRunning();

            // Only the link that still owns the static socket clears it, so a late close of an old
            // link leaves makeFrame pointed at the new one.
            if (UDPSocket == s) {
                UDPSocket = null;
                running = false;
            }
        }

        // Only the unknown-host path (0) and the timeout (1) post a reason; unlink, NAK, reflector
        // unlink and run()'s final cleanup pass -1.
        if (reason >= 0) {
            dcsHandler.obtainMessage(MESSAGE_REASON, 0, reason).sendToTarget();
        }
        // after a timeout ConnectionTimer calls disconnectReflector, which posts "disconnecting":
        // one more pass of the main loop puts "disconnected" after it
        dcsHandler.post(new Runnable() {
            @Override
            public void run() {
                dcsHandler.obtainMessage(MESSAGE_STATE_DISCONNECTED, 0, 0).sendToTarget();
            }
        });

        // close() may run before run() opened a socket; run() then sees closed and closes its new
        // socket itself.
        if (s == null) return;

        if (sendUnlink && a != null) {
            // Unlink layout: own callsign in 0-7, repeater module at 8, a space at 9, zero at 10,
            // reflector name in 11-18.
            byte[] unlink = new byte[19];
            putString(unlink, 0, MainActivity.DCSinfo.getMy(), 8);
            putString(unlink, 8, MainActivity.DCSinfo.getRepeaterModule(), 1);
            unlink[9] = ' ';
            unlink[10] = 0x00;
            putString(unlink, 11, reflectorName, 8);
            final DatagramPacket out = new DatagramPacket(unlink, 19, a, DSTPORT);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Sent Disconnect");
                    try {
                        s.send(out);
                        s.send(out);
                    } catch (IOException e) {
                        Log.d(TAG, "Sent Disconnect ERROR");
                        e.printStackTrace();
                    }
                    // Closed only after both sends; closing also makes a receive() still blocked
                    // in run() throw, which ends the loop.
                    s.close();
                }
            }).start();
        } else {
            s.close();
        }
    }

    public void run() {
        Log.d(TAG, "Start DCS");

        DatagramSocket s = null;
        try {
            // Needs a reflector name of at least six characters; the first six, e.g. "DCS001" from
            // "DCS001 C", are the lookup key.
            String host = downloadHostsDCS.search_DCS(MainActivity.DCSinfo.getReflector().substring(0, 6).trim()).trim();
            Log.d(TAG, "Selected reflector : " + Msg + MainActivity.DCSinfo.getReflector() + " host : " + host);

            // getByName("") would give the loopback address
            if (host.isEmpty()) throw new UnknownHostException(reflectorName);
            InetAddress a = InetAddress.getByName(host);

            // Bound to a port the system picks; the reflector replies to it.
            s = new DatagramSocket();
            // A close() that ran during the host lookup wins: the new socket is dropped and
            // nothing is published.
            synchronized (this) {
                if (closed) {
                    s.close();
                    return;
                }
                socket = s;
                remote = a;
                // Publishing addr and UDPSocket points makeFrame at this link; the outgoing
                // counters restart with it.
                addr = a;
                UDPSocket = s;
                smallCounter = 0x00;
                packetCounter = 0;
                txHeader = null;
            }

            // The login string is padded with zeros to 519 bytes, or cut when longer.
            byte[] link = new byte[LINK_LENGTH];
            byte[] login = MainActivity.DCSinfo.getDcsLoginString().getBytes();
            System.arraycopy(login, 0, link, 0, Math.min(login.length, LINK_LENGTH));
            s.send(new DatagramPacket(link, LINK_LENGTH, a, DSTPORT));
            loginCounter.start();

            // Each receive waits at most 20 seconds, so loginCounter is clocked and closed is
            // checked again at least that often.
            s.setSoTimeout(20000);

            while (!closed) {
                byte[] message = new byte[1024];
                DatagramPacket packet = new DatagramPacket(message, message.length);
                boolean received = true;

                try {
                    s.receive(packet);
                } catch (SocketTimeoutException e) {
                    Log.d(TAG, "UDP Timed out");
                    loginCounter.clock();
                    received = false;
                }

                // close() on another thread may have run while receive() was blocked.
                if (closed) break;

                // Packets from any other address are ignored; only the checks below still run.
                if (received && a.equals(packet.getAddress())) {
                    int length = packet.getLength();

                    // Lengths of 100 and more count as voice only with the '0001' tag; other such
                    // packets are dropped.
                    if (length >= 100) {
                        if (message[0] == '0' && message[1] == '0' && message[2] == '0' && message[3] == '1') {
                            handleVoice(message);
                        }
                    } else {
                        switch (length) {
                            case 14:
                                // Bytes 10-12 of the 14-byte reply hold ACK or NAK.
                                String reply = new String(message, 10, 3);
                                if (reply.equals("ACK")) {
                                    linked();
                                } else if (reply.equals("NAK")) {
                                    Log.d(TAG, "NAK from reflector");
                                    close(-1, false);
                                }
                                break;
                            case 19:
                                Log.d(TAG, "Received Disconnect from reflector");
                                close(-1, false);
                                break;
                            // Lengths 9, 17 and 22 are all keepalives, answered with 17 bytes:
                            // RPT1 callsign in 0-7, a zero, reflector name in 9-16.
                            case 9:
                            case 17:
                            case 22:
                                byte[] ping = new byte[17];
                                putString(ping, 0, MainActivity.DCSinfo.getRpt1(), 8);
                                ping[8] = 0x00;
                                putString(ping, 9, reflectorName, 8);
                                s.send(new DatagramPacket(ping, 17, a, DSTPORT));

                                // A keepalive counts as activity for both the login timer and
                                // ConnectionTimer.
                                loginCounter.start();
                                if (connectionTimer != null) connectionTimer.resetTime();

                                if (MainActivity.connected) {
                                    MainHandler.getDeviceStatus();
                                }
                                break;
                            default:
                                Log.d(TAG, "UNKNOWN PACKET length " + length);
                                break;
                        }
                    }
                }

                // Checked after every packet or timeout, ignored packets included.
                if (loginCounter.hasExpired()) {
                    Log.d(TAG, "Login expired close everything");
                    Disconnect_reflector();
                }

                // Clearing MainActivity.connected elsewhere makes this link unlink, which also
                // ends the loop.
                if (!MainActivity.connected) {
                    unlink_DCS();
                }
            }
        } catch (UnknownHostException e) {
            Log.d(TAG, "Unknown Host exception");
            // Reason 0 tells the handler that the host could not be resolved.
            close(0, false);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // closes the socket unless an unlink already took care of it
            close(-1, false);
        }
    }

    /**
     * Acts on the first ACK only: starts ConnectionTimer, marks the link up in DCSinfo, then posts
     * the connected state outside the lock.
     */
    private void linked() {
        synchronized (this) {
            if (closed || acked) return;
            acked = true;
            Log.d(TAG, "Linked to " + MainActivity.DCSinfo.getReflector());

            connectionTimer = new ConnectionTimer();
            connectionTimer.resetTime();
            connectionTimer.start();

            MainActivity.DCSinfo.setDcsConnected(true);
            MainActivity.DCSinfo.setLinked(true);
        }
        dcsHandler.obtainMessage(MESSAGE_STATE_CONNECTED, 0, 0).sendToTarget();
        MainActivity.ber.start();
        loginCounter.start();
    }

    /**
     * Runs on the receive thread for each tagged voice frame. A new stream id starts a
     * transmission; byte 45 holds the 0-20 sequence and the 0x40 end flag, and bytes 46-57 hold 12
     * bytes of voice and data.
     */
    private void handleVoice(byte[] message) {
        if (connectionTimer != null) connectionTimer.resetTime();

        int streamId = (message[43] & 0xFF) | ((message[44] & 0xFF) << 8);
        if (streamId != rxStreamId) {
            Log.d(TAG, "New stream");
            rxStreamId = streamId;

            // Offsets match makeHeader: RPT2 at 7, RPT1 at 15, YOUR at 23, MY at 31, suffix at 39.
            String rpt2 = new String(message, 7, 8);
            String myCall1 = new String(message, 31, 8);
            MainActivity.DCSinfo.setRecvRptCall2(rpt2);
            MainActivity.DCSinfo.setRecvRptCall1(new String(message, 15, 8));
            MainActivity.DCSinfo.setRecvYourCall(new String(message, 23, 8));
            MainActivity.DCSinfo.setRecvMyCall1(myCall1);
            MainActivity.DCSinfo.setRecvMyCall2(new String(message, 39, 4));

            LastHeardDialog.add(myCall1);
            MainActivity.DCSinfo.setRecvRptCall1(rpt2);
            MainActivity.DCSinfo.setSettalkOn("Talk " + myCall1.trim());

            MainActivity.DCSinfo.isStreamingFromInternet = true;
            fromInternetHandler.BOT();

            dcsHandler.obtainMessage(MESSAGE_UPDATE_SCREEN, 0, 0).sendToTarget();
            dcsHandler.obtainMessage(MESSAGE_TALK, 0, 0).sendToTarget();
            dcsHandler.obtainMessage(MESSAGE_MISSING_FRAME, 0, 0).sendToTarget();

            streamActive = true;
            // The first frame's own number becomes the expected one, so it is never counted as a
            // gap.
            rxCounter = message[45] & 0x1F;
        }

        // repeated end frames of a finished stream
        if (!streamActive) return;

        int seq = message[45] & 0x1F;
        // Only values up to 20 are counted as gaps; any value still sets the next expected number.
        if (seq != rxCounter && seq < 21) {
            // Example: expecting 19 and getting 2 gives (2 - 19 + 21) % 21 = 4 lost frames: 19,
            // 20, 0 and 1.
            int missing = (seq - rxCounter + 21) % 21;
            Log.d(TAG, "Missing packets : " + missing);
            MainActivity.ber.clock(missing);
            dcsHandler.obtainMessage(MESSAGE_MISSING_FRAME, missing, -1).sendToTarget();
            // Gaps of 10 or more are only reported, not filled.
            if (missing < 10) {
                for (int i = 0; i < missing; i++) {
                    // Frame 0 of each 21-frame cycle gets the null frame with the sync pattern,
                    // the others the plain null frame.
                    if ((rxCounter + i) % 21 == 0) {
                        fromInternetHandler.addDSTAR(dcsInfo.NULL_FRAME_DATA_BYTES_DATA_SYNC);
                    } else {
                        fromInternetHandler.addDSTAR(dcsInfo.NULL_FRAME_DATA_BYTES);
                    }
                }
            }
        }
        rxCounter = (seq + 1) % 21;

        // An end frame carries no voice to pass on: it closes the stream, and its 12 bytes are not
        // forwarded.
        if ((message[45] & 0x40) != 0) {
            Log.d(TAG, "End of stream");
            fromInternetHandler.EOT();
            MainActivity.ber.start();
            MainActivity.DCSinfo.isStreamingFromInternet = false;
            streamActive = false;
            return;
        }

        byte[] tmp = new byte[12];
        System.arraycopy(message, 46, tmp, 0, 12);
        fromInternetHandler.addDSTAR(tmp);
        MainActivity.qso.txUpdate();
    }
}
