/*
 * Reassembles bytes that arrive one at a time through add into frames that start with 0xE0 and
 * carry their own length, then acts on each frame according to its command byte in packet[2]. For
 * a D-STAR header (0x10), handleICOMHeader splits the call fields into the instance fields,
 * handleBOT sends the start frame for the connected reflector type, and process_command_from_AMBE
 * sets yourIsCQCQCQ. Voice frames (0x11) reach handleVoice only while that flag is set, and 0x13
 * runs handleEOT. DMR (0x1A) and Fusion (0x20) frames go straight to the matching network senders.
 * The receive buffer, its pointer and the session id are static, so all instances share them.
 */
package com.norlara.BlueDV;

import android.os.Handler;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Random;

public class fromAMBEHandler {
    /**
     * Used as the message what code sent to QsoStatusHandler when a voice frame's RPT1 does not
     * match the own repeater call; arg1 is then MESSAGE_INCOMING_QSO_FROM_BT.
     */
    public static final int CRC_ERROR_HF = 10;

    /**
     * Sent as what, with arg1 1 and the text "RX", once a header addressed to CQCQCQ is accepted.
     */
    public static final int MESSAGE_INCOMING_QSO_FROM_BT = 1;
    /**
     * Sent as what, with arg1 1 and the text "RX", from handleEOT when the modem reports the end
     * of a transmission.
     */
    public static final int MESSAGE_STOP_QSO_FROM_BT = 2;
    /**
     * Holds 1 until increment_session_id first runs; each D-STAR header then replaces it with a
     * new random value.
     */
    static int session_id_int = 1;
    /**
     * The RPT1, RPT2, My and id fields are filled by handleICOMHeader from each header and keep
     * their values until the next header.
     */
    String fromAMBERpt2;
    String fromAMBERpt1;
    /**
     * Not a raw copy of the header: handleICOMHeader maps it to "CQCQCQ  ", "       U" or a
     * rebuilt call, depending on the last character.
     */
    String fromAMBEYour;
    String fromAMBEMy;
    String fromAMBEid;
    /**
     * Gates voice forwarding. It is cleared for every accepted header and is set only by
     * process_command_from_AMBE.
     */
    boolean yourIsCQCQCQ = false;
    /**
     * While true, handleVoice still processes slow data but forwards no voice; handleEOT clears
     * it.
     */
    boolean begin_DTMF = false;
    byte[] empty_AMBE = new byte[]{(byte) 0x9e, (byte) 0x8d, 0x32, (byte) 0x88, 0x26, 0x1a, 0x3f, 0x61, (byte) 0xe8};
    private final Handler QsoStatusHandler;

    /**
     * Keeps the handler that receives the QSO start, stop and RPT1 mismatch messages.
     */
    public fromAMBEHandler(String s, Handler qsoStatusHandler) {
        QsoStatusHandler = qsoStatusHandler;
    }

    /**
     * Bytes are parsed only when the device is DVMEGARADIO; for any other device they are dropped.
     */
    public void add(byte b) {
        switch (information.m_device) {
            case DVMEGARADIO:
                ReceiveFromBluetoothmmdvm(b);
                break;
            default:
                break;
        }
    }

    /**
     * Despite the name, the value is not incremented but redrawn in 0..39999. The maximum of 39999
     * is below 65536, so it always fits the two bytes produced by session_id_byte.
     */
    public static void increment_session_id() {
        // Session ID is picked at random.
        Random rand = new Random();
        session_id_int = rand.nextInt(40000);
        Log.d("tyu", Integer.toString(session_id_int));

    }

    /**
     * Low byte first. For example, 4660 (0x1234) gives {0x34, 0x12}.
     */
    public static byte[] session_id_byte() {

        final byte[] resultArray1 = new byte[2];
        resultArray1[0] = (byte) (session_id_int & 0xff);
        resultArray1[1] = (byte) ((session_id_int >> 8) & 0xff);

        StringBuilder sb1 = new StringBuilder();
        for (int i = 0; i < 2; i++) {
            sb1.append(String.format("%02X ", resultArray1[i]));
        }
        Log.d("tyu", sb1.toString());


        return resultArray1;
    }

    private static int fromBinary(final String s) {
        return Integer.parseInt(s, 2);
    }

    private static final int[] sCheck = {
            fromBinary("011111111111100000000000"),
            fromBinary("111011100010010000000000"),
            fromBinary("110111000101001000000000"),
            fromBinary("101110001011000100000000"),
            fromBinary("111100010110000010000000"),
            fromBinary("111000101101000001000000"),
            fromBinary("110001011011000000100000"),
            fromBinary("100010110111000000010000"),
            fromBinary("100101101110000000001000"),
            fromBinary("101011011100000000000100"),
            fromBinary("110110111000000000000010"),
            fromBinary("101101110001000000000001"),
    };
    static int ser3_in_buf_lenH = 60;                // Buffer lengte
    static byte[] serial3_bufferH = new byte[ser3_in_buf_lenH + 1];      // Buffer
    static int serial3_buffer_input_pointerH = 0;      // Wijst naar de volgende positite bij ontvangen data
    /**
     * The buffer holds 127 bytes, indexes 0..126, so the pointer wraps from 126 back to 0.
     */
    static int ser3_in_buf_lenM = 126;                // Buffer lengte
    static byte[] serial3_bufferM = new byte[ser3_in_buf_lenM + 1];      // Buffer
    static int serial3_buffer_input_pointerM = 0;      // Wijst naar de volgende positite bij ontvangen data
    static int ser3_in_buf_lenP = 330;                // Buffer lengte
    static byte[] serial3_bufferP = new byte[ser3_in_buf_lenP + 1];      // Buffer
    static int serial3_buffer_input_pointerP = 0;      // Wijst naar de volgende positite bij ontvangen data


    private void ReceiveFromBluetoothmmdvm(byte b_RX) {
        // Stores first and advances after. A byte written at index 126 moves the pointer to 127,
        // which is above 126, so it wraps to 0 and the next byte overwrites slot 0.
        serial3_bufferM[serial3_buffer_input_pointerM] = b_RX;
        serial3_buffer_input_pointerM++;
        if (serial3_buffer_input_pointerM > ser3_in_buf_lenM) serial3_buffer_input_pointerM = 0;

        // Word de begin byte ontvangen?
        if ((serial3_bufferM[0] & 0xFF) != 0xE0) {
            // If slot 0 does not hold the start byte 0xE0, writing restarts at 0. The parser
            // therefore resynchronises byte by byte until a start byte lands in slot 0.
            serial3_buffer_input_pointerM = 0;
        }

        // Als de eerste byte oke is
        if ((serial3_bufferM[0] & 0xFF) == 0xE0) {

            // A frame is complete once at least 3 bytes are buffered and the pointer has reached
            // the declared length. The packet is the first [1] bytes, and anything after that is
            // discarded by the reset below.
            if (serial3_buffer_input_pointerM >= 3 && serial3_buffer_input_pointerM >= (serial3_bufferM[1] & 0xFF)) {


                // The masked length is never negative, so only a length of 0 lands here.
                if (((serial3_bufferM[1] & 0xFF) <= 0)) {
                    serial3_buffer_input_pointerM = 0;
                } else {
                    // Lengths 1 and 2 are also dropped, because a packet needs at least byte [2]
                    // to carry the command.
                    if (((serial3_bufferM[1] & 0xFF) <= 2)) {
                        serial3_buffer_input_pointerM = 0;
                    } else {

                        // The declared length counts the start, length and command bytes too. A
                        // header frame of length 44 gives packet[0..43].
                        byte[] packet = new byte[serial3_bufferM[1] & 0xFF];
                        System.arraycopy(serial3_bufferM, 0, packet, 0, serial3_bufferM[1] & 0xFF);

                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < packet.length; i++) {
                            sb.append(String.format("%02X ", packet[i]));
                        }

                        Log.d("mmdvmRAW", "From BT : " + sb.toString());

                        switch (packet[2] & 0xFF) {
                            case 0x01:
                                Log.d("mmdvm9", "Get status");
                                // Status needs at least 10 bytes. Byte 6 is passed on as the
                                // D-STAR value and byte 9 as the Fusion value.
                                if (packet.length > 9) {

                                    MainActivity.DCSinfo.setDVMEGADstarQueue(packet[6] & 0xFF);

                                    information.setDVMEGAbufferFUSION(packet[9]);
                                    information.setDVMEGAbufferDSTAR(packet[6]);
                                }
                                break;
                            case 0x00:
                                Log.d("mmdvm9", "Get version");
                                if (packet.length > 4) {
                                    // The text runs from byte 4 to the end of the packet, is
                                    // decoded with the platform charset and is cut to 20
                                    // characters.
                                    String versionString = new String(packet, 4, packet.length - 4);
                                    if (versionString.length() > 20) versionString = versionString.substring(0, 20);
                                    Log.d("mmdvm9", versionString);
                                    MainActivity.DCSinfo.setAMBEversion(versionString);
                                }
                                break;
                            case 0x10:
                                Log.d("mmdvm9", "Get HEADER");
                                // A declared length of at least 44 makes sure the 38 header bytes
                                // at offsets 6..43 exist.
                                if ((packet[1] & 0xFF) >= 44) {

                                    StringBuilder sb2 = new StringBuilder();
                                    for (int i = 0; i < packet.length; i++) {
                                        sb2.append(String.format("%02X ", packet[i]));
                                    }

                                    Log.d("mmdvm9", "Header : " + sb2.toString());


                                    // Every header draws a new random session id before anything
                                    // is forwarded.
                                    increment_session_id();

                                    byte[] header = new byte[38];
                                    // [rpt2][rpt1][your][my][id][crc]
                                    Log.d("mmdvm9", "0x10 - Received DSTAR HEADER - START");
                                    // Offsets 6..43 of the packet become header[0..37].
                                    System.arraycopy(packet, 6, header, 0, 38);

                                    if (((header[32] & 0xFF) == 0x52) && ((header[33] & 0xFF) == 0x53))
                                        Log.d("decode", "RSNC FOUND ");

                                    // Must run first: it sets fromAMBERpt1 and fromAMBEYour, which
                                    // the RPT1 test and process_command_from_AMBE below read.
                                    handleICOMHeader(header);

                                    // The start frame goes to the reflector for every long enough
                                    // header, whatever the RPT1 and CQCQCQ tests decide
                                    // afterwards.
                                    handleBOT(header);

                                    // RPT1 must equal the first 7 characters of the own call plus
                                    // the module letter, or be "DIRECT  ". getMy() needs at least
                                    // 7 characters for the substring. Each header decides anew.
                                    yourIsCQCQCQ = false;
                                    if (
                                            ((MainActivity.DCSinfo.getMy().substring(0, 7) + MainActivity.DCSinfo.getRepeaterModule()).equals(fromAMBERpt1)) ||
                                                    fromAMBERpt1.equals("DIRECT  ")) {
                                        // This is the only path by which yourIsCQCQCQ can become
                                        // true, and only when the your field is CQCQCQ.
                                        process_command_from_AMBE();
                                    }
                                }

                                break;
                            case 0x12:
                                // Only logged: yourIsCQCQCQ stays as it was, so later voice frames
                                // are still forwarded.
                                Log.d("mmdvm9", "0x12 - Transmission lost");

                                break;
                            case 0x13:
                                Log.d("mmdvm9", "0x13 - Received END of transmission");

                                // The DCS end frame is built from 13 zero bytes.
                                handleEOT(new byte[13]);
                                break;
                            case 0x11:
                                // 15 bytes are needed: 3 leading bytes plus 12 bytes of voice and
                                // slow data.
                                if (packet.length < 15) {
                                    Log.d("mmdvm", "Voice frame too short");
                                    break;
                                }
                                byte[] voiceonly = new byte[12];
                                // Bytes 3..14 hold 9 AMBE bytes followed by 3 slow-data bytes,
                                // which handleVoice splits apart.
                                System.arraycopy(packet, 3, voiceonly, 0, 12);

                                // Voice is dropped unless the last accepted header was addressed
                                // to CQCQCQ.
                                if (yourIsCQCQCQ) {

                                    Log.d("mmdvm", "[" + fromAMBERpt1 + "]  [" + MainActivity.DCSinfo.getMy() + "] Your : [" + MainActivity.DCSinfo.getMy().substring(0, 7) + MainActivity.DCSinfo.getRepeaterModule() + "]");


                                    // With the RPT1 check enabled, every voice frame is tested
                                    // again. Here only the own call plus module passes, for
                                    // example "ABCDEFG" with module "B" gives "ABCDEFGB". The
                                    // header test also accepts "DIRECT  ", but such voice frames
                                    // end up in the mismatch message.
                                    if (information.getEnableRPT1()) {
                                        if ((MainActivity.DCSinfo.getMy().substring(0, 7) + MainActivity.DCSinfo.getRepeaterModule()).equals(fromAMBERpt1)) {
                                            handleVoice(voiceonly);
                                        } else {
                                            QsoStatusHandler.obtainMessage(CRC_ERROR_HF, MESSAGE_INCOMING_QSO_FROM_BT, -1, "RPT1 not valid").sendToTarget();

                                        }
                                    } else {
                                        handleVoice(voiceonly);
                                    }
                                } else {
                                    Log.d("mmdvm", "NOT YouridCQCQCQ");
                                }
                                break;
                            case 0x1A:
                                Log.d("mmdvm3", "DMR stream from BT");
                                if (MainActivity.connected) {
                                    // A DMR frame needs 37 bytes: 4 leading bytes and 33 payload
                                    // bytes. Byte 3 is passed along as the number, and the
                                    // recorder gets the whole packet even when it is shorter.
                                    byte[] DMRSeq = new byte[33];
                                    DebugDialog.voiceRecorder(packet);
                                    if (packet.length >= 37) {
                                        System.arraycopy(packet, 4, DMRSeq, 0, 33);
                                        berCounter.ber(DMRSeq, packet[3]);
                                        ReceiveFromBluetoothDVMEGADMR(DMRSeq, packet[3]);
                                    }
                                }
                                break;
                            case 0xF0:
                                Log.d("mmdvm9", "0xF0 - Received DEBUG");

                                break;
                            case 0xF1:
                                Log.d("mmdvm9", "0xF1 - Received DEBUG");

                                break;
                            case 0xF2:
                                Log.d("mmdvm9", "0xF2 - Received DEBUG");
                                break;
                            case 0xF3:
                                Log.d("mmdvm9", "0xF3 - Received DEBUG");

                                break;
                            case 0x70:
                                Log.d("mmdvm9", "ACK from type : ");

                                break;
                            case 0x7F:
                                // Bytes 3 and 4 carry the rejected type and the reason.
                                if (packet.length >= 5) {
                                    Log.d("mmdvmerror", "0x7F - Received ACK ERROR from type : " + String.format("%02X ", packet[3]) + " Reason : " + String.format("%02X ", packet[4]));
                                }

                                break;
                            case 0x20:
                                Log.d("YSF", "Fusion DATA");
                                // Called for every Fusion frame, connected or not.
                                MainActivity.qso.rxUpdate();
                                // 124 bytes cover both layouts: FCS takes 120 bytes from offset 4,
                                // and YSF takes 121 bytes from offset 3, so byte 3 is included.
                                if (MainActivity.connected && packet.length >= 124) {

                                    if (information.fusionmodus == information.FUSIONMODUS.FCS) {
                                        byte[] YSFSeq = new byte[120];
                                        System.arraycopy(packet, 4, YSFSeq, 0, 120);
                                        FCSconnection.makeFrame(YSFSeq);
                                    }
                                    if (information.fusionmodus == information.FUSIONMODUS.YSF) {
                                        byte[] YSFSeq = new byte[121];
                                        System.arraycopy(packet, 3, YSFSeq, 0, 121);
                                        YSFconnection.makeFrame(YSFSeq);

                                    }
                                }

                                break;
                            case 0x21:
                                Log.d("YSF", "Lost Fusion data from MMDVM");

                                break;
                            default: // unbekannt
                                Log.d("mmdvm9", "Undecoded information");

                                break;
                        }
                        serial3_buffer_input_pointerM = 0;
                    }
                }
            }
        }
    }

    private boolean headerCRCcheck(byte[] header) {
        final byte[] resultArray1 = new byte[2];
        int crcP1 = MainActivity.CRCcalc2(header, 0, 36);
        resultArray1[1] = (byte) ((crcP1 >> 8) & 0xff);
        resultArray1[0] = (byte) (crcP1 & 0xff);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 2; i++) {
            sb.append(String.format("%02X ", resultArray1[i]));
        }
        Log.d("Decode", sb.toString());

        return false;


    }

    /**
     * DMR frames go to the sender chosen by dmrmodus; in any other mode they are dropped.
     */
    private void ReceiveFromBluetoothDVMEGADMR(byte[] DMRSeq, byte number) {


        switch (information.dmrmodus) {
            case DMRPLUS:
                DMRPlus.makeframe(DMRSeq, number);
                break;
            case BM:
                DMRconnection.makeframe(DMRSeq, number);
                break;
        }
    }


/**
 * This matches only the exact 8-character value "CQCQCQ  " that handleICOMHeader writes when
 * the last your byte is a space.
 */
private boolean process_command_from_AMBE() {
    Log.d("staaf2", "hupsa loop process_command_from_ambe in : " + fromAMBEYour);
    // handleICOMHeader maps every your field ending in a space to this exact string.
    if (fromAMBEYour.equals("CQCQCQ  ")) {
        Log.d("fromAMBE", "CQCQCQ");
        QsoStatusHandler.obtainMessage(MESSAGE_INCOMING_QSO_FROM_BT, 1, -1, "RX").sendToTarget();

        yourIsCQCQCQ = true;
        return true;
    } else {
        return false;
    }
}

/**
 * The end frame goes only to a connected reflector of the matching type, with REF and XRF both
 * using DPLUS. The UI is then told the QSO stopped, and sendEndFrameAMBE plays a short null
 * transmission back to the modem.
 */
private void handleEOT(byte[] QSO_Info) {

    Log.d("END1", "isDCDconnected : " + Boolean.toString(MainActivity.DCSinfo.getDcsConnected()));

    if ((MainActivity.DCSinfo.getReflectorType().equals("DCS")) && (MainActivity.DCSinfo.getDcsConnected())) {
        DCSconnection.makeFrame(QSO_Info, true);
    }
    if ((MainActivity.DCSinfo.getReflectorType().equals("REF")) && (MainActivity.DCSinfo.getDcsConnected())) {
        Log.d("END1", "handleEOT");
        DPLUS.sendEndFrame();
    }
    if ((MainActivity.DCSinfo.getReflectorType().equals("XRF")) && (MainActivity.DCSinfo.getDcsConnected())) {
        Log.d("END1", "handleEOT");
        DPLUS.sendEndFrame();
    }

    QsoStatusHandler.obtainMessage(MESSAGE_STOP_QSO_FROM_BT, 1, -1, "RX").sendToTarget();
    fromInternetHandler.sendEndFrameAMBE();

    // A new transmission starts with DTMF handling cleared, so handleVoice forwards voice
    // again.
    begin_DTMF = false;
}

/**
 * The 3 slow-data bytes are processed even while begin_DTMF is set. The reflector receives the
 * whole 12-byte frame, chosen by m_dstarmodus rather than by the reflector type string that
 * handleBOT and handleEOT test.
 */
private void handleVoice(byte[] packet) {

    final byte[] AMBE = new byte[9];
    System.arraycopy(packet, 0, AMBE, 0, 9);
    final byte[] SLOWDATA = new byte[3];
    System.arraycopy(packet, 9, SLOWDATA, 0, 3);
    MainActivity.SlowDataProc.slowDavid(SLOWDATA, false);
    if (!begin_DTMF) {
        switch (information.m_dstarmodus) {
            case DCS:
                if (MainActivity.DCSinfo.getDcsConnected())
                    DCSconnection.makeFrame(packet, false);
                break;
            case REF:
            case XRF:
                if (MainActivity.DCSinfo.getDcsConnected())
                    DPLUS.makeFrame(packet);
                break;
        }

    }
}

/**
 * Sends the start frame for the connected reflector type. For REF and XRF the from-AMBE session
 * counter is reset to 0 so that frame numbering restarts.
 */
private void handleBOT(byte[] packet) {

    if ((MainActivity.DCSinfo.getReflectorType().equals("DCS")) && (MainActivity.DCSinfo.getDcsConnected())) {
        DCSconnection.begin_frame();
        Log.d("BOT", "BOT DCS");
    }
    if ((MainActivity.DCSinfo.getReflectorType().equals("REF")) && (MainActivity.DCSinfo.getDcsConnected())) {
        DPLUS.sendControlStartFrame();
        MainActivity.dplus.session_counter_from_AMBE = 0x0000;
        Log.d("BOT", "BOT REF");
    }
    if ((MainActivity.DCSinfo.getReflectorType().equals("XRF")) && (MainActivity.DCSinfo.getDcsConnected())) {
        DPLUS.sendControlStartFrame();
        MainActivity.dplus.session_counter_from_AMBE = 0x0000;
        Log.d("BOT", "BOT XRF");
    }

}

/**
 * Reads fixed offsets from the 38-byte header: RPT2 0..7, RPT1 8..15, your 16..23, My 24..31 and
 * id 32..35. Bytes 36..37 are not read. Each field is decoded as UTF-8.
 */
private void handleICOMHeader(byte[] iStreamBytesIn) {
    StringBuilder sb1 = new StringBuilder();
    for (final byte b : iStreamBytesIn) sb1.append(String.format("%02X ", b));
    Log.d("decode", sb1.toString());

    final byte[] RPT2A = new byte[8];
    for (int i = 0; i <= 7; i++) {
        RPT2A[i] = iStreamBytesIn[i];
    }


    try {
        fromAMBERpt2 = new String(RPT2A, "UTF-8");
        Log.d("decode", fromAMBERpt2);
    } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
    }

    final byte[] RPT1A = new byte[8];
    for (int i = 0; i <= 7; i++) {
        RPT1A[i] = iStreamBytesIn[i + 8];
    }


    try {
        fromAMBERpt1 = new String(RPT1A, "UTF-8");
        Log.d("decode", "RPT1: " + fromAMBERpt1);
    } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
    }


    final byte[] yourA = new byte[8];
    for (int i = 0; i <= 7; i++) {
        yourA[i] = iStreamBytesIn[i + 16];
    }

    try {
        final String your = new String(yourA, "UTF-8");
        Log.d("decode", Integer.toString(your.length()));
        Log.d("decode", "Your : [" + your + "]");
        // Only the eighth character of the your field decides the result.
        char last = your.charAt(7);
        switch (last) {
            case ' ':
                // Any your field whose last character is a space, whether "CQCQCQ  " or a callsign
                // padded with spaces, becomes "CQCQCQ  ".
                fromAMBEYour = "CQCQCQ  ";
                break;
            case 'U':
                fromAMBEYour = "       U";
                Log.d("device", "In case U");
                break;
            case 'L':
                Log.d("device", "In case L");
                // Drops the trailing 'L' and inserts a space before character 6, so "XRF012AL"
                // becomes "XRF012 A". This first result only feeds the log, because the next line
                // overwrites it.
                fromAMBEYour = your.substring(0, 3) + your.substring(3, 6) + " " + your.substring(6, 7);
                Log.d("decode", "In case L [" + fromAMBEYour + "] DCS value is : [" + MainActivity.DCSinfo.getRpt2() + "]");
                fromAMBEYour = "       U";
                // The rebuilt call is kept only when DCSinfo's RPT2 is null or "       U";
                // otherwise the field stays "       U".
                if (MainActivity.DCSinfo.getRpt2() == null || MainActivity.DCSinfo.getRpt2().equals("       U")) {
                    Log.d("decode", "fromambe is nu gevuld uit header");
                    fromAMBEYour = your.substring(0, 3) + your.substring(3, 6) + " " + your.substring(6, 7);
                }
                break;
            case 'I':
                fromAMBEYour = "       U";
                Log.d("device", "In case I");
                break;
            case 'E':
                fromAMBEYour = "       U";
                Log.d("device", "In case E");
                break;
            default:
                fromAMBEYour = "       U";
                break;
        }

        Log.d("decode", "[" + fromAMBEYour + "]");
    } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
    }


    final byte[] mySA = new byte[8];
    for (int i = 0; i <= 7; i++) {
        mySA[i] = iStreamBytesIn[i + 24];

    }
    try {
        fromAMBEMy = new String(mySA, "UTF-8");
        // My and the 4-character id are also pushed to DCSinfo as the dynamic values.
        MainActivity.DCSinfo.setDynamicMy(fromAMBEMy);
        Log.d("decode", fromAMBEMy);

    } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
    }

    final byte[] idd = new byte[4];
    for (int i = 0; i <= 3; i++) {
        idd[i] = iStreamBytesIn[i + 32];
    }
    try {
        fromAMBEid = new String(idd, "UTF-8");
        MainActivity.DCSinfo.setDynamicShortText(fromAMBEid);
        Log.d("decode", fromAMBEid);
    } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
    }


    Log.d("decode", "My : [" + fromAMBEMy + "] Your : [" + fromAMBEYour + "] RPT1 : [" + fromAMBERpt1 + "] RPT2 : [" + fromAMBERpt2 + "]] ID : [" + fromAMBEid + "]");
}


}
