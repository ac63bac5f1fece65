/*
 * Builds byte frames and hands them to the app's outgoing Bluetooth queues. Every method except
 * makeDSTARVoiceMMDVMOLD uses the priority queue through toAMBE_prio_add. Incoming DMR frames go
 * through processDMR. Between a start and a null subevent, it records a 7-byte fragment for each
 * subevent into static slots. Once a recorded fragment 2 carries a flag bit and in-band data is
 * off, it writes the stored fragment over the same window of later frames before framing them.
 * Other methods wrap D-STAR header and voice payloads in a three-byte prefix, queue frequency
 * settings read from preferences, or queue empty requests.
 */
package com.norlara.BlueDV;

import android.util.Log;

public class MainHandler {

    private static final String TAG = "MainHandler";

    /**
     * The data array is changed in place while fragment filling is active, so the caller sees the
     * patched bytes after this returns.
     */
    public static void fromDMR( byte[] data, byte event, byte subevent) {
        processDMR(data, event, subevent);
    }

    /**
     * Tests one bit, counting from 0 at the least significant end: b = 0x08, pos = 3 gives true.
     * The result is boxed so callers can call toString on it.
     */
    static Boolean IsBitSet(byte b, int pos) {
        return (b & (1 << pos)) != 0;
    }

    /**
     * Each slot holds the last 7 bytes (data[13..19]) recorded for its subevent. All slots start
     * empty, so a slot must be recorded once before a fill reads from it.
     */
    private static byte[] syncfragment = {};
    private static byte[] fragment1 = {};
    private static byte[] fragment2 = {};
    private static byte[] fragment3 = {};
    private static byte[] fragment4 = {};
    private static byte[] nullfragment = {};
    /**
     * Set only by a recorded fragment 2 with bit 3 set in byte 1 or byte 2, and cleared only by
     * subevent 40. While it is set and in-band data is off, frames are refilled from the slots.
     */
    private static Boolean foundHC = false;
    /**
     * Starts true, so nothing is saved until subevent 24 arrives. Subevent 80 sets it back to true
     * after saving its own fragment.
     */
    private static Boolean stopRecord = true;

    private static void debug(String name, String s, byte[] data){
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("", b));
        }
        Log.d(name, s + " : " + sb.toString());
    }


    /**
     * Records first and fills second, so while recording, a frame is refilled with the bytes just
     * taken from it and passes through unchanged. Once recording stops, the stored fragments are
     * replayed into new frames.
     */
    private static void processDMR(byte[] data, byte event, byte subevent) {
        byte[] newvoicedata;

        // The frame is 4 prefix bytes plus 33 data bytes, so byte 1 holds the total, 37. The data
        // array must hold at least 33 bytes.
        newvoicedata = new byte[37];
        newvoicedata[0] = (byte) 0xE0;
        newvoicedata[1] = (byte) 37;
        newvoicedata[2] = (byte) 26;
        newvoicedata[3] = subevent;

        final byte[] temparraydata = new byte[7];
        // This window is taken before any fill, so the recorded copy is always the incoming bytes,
        // not the patched ones.
        System.arraycopy(data, 13, temparraydata, 0, 7);

        switch (subevent) {
            case 4:
                Log.d("","Fragment Sync");
                if (!stopRecord){
                    syncfragment = temparraydata.clone();
                }
                debug("", "Sync" , temparraydata);
                break;

            case 16:
                Log.d("","Fragment 1");
                if (!stopRecord){
                    fragment1 = temparraydata.clone();
                }
                debug("", "" , temparraydata);
                break;

            case 32:
                if (!stopRecord){
                    fragment2 = temparraydata.clone();
                }
                Log.d("","Fragment 2");
                Log.d("", IsBitSet(temparraydata[1], 3).toString());
                Log.d("", IsBitSet(temparraydata[2], 3).toString());
                debug("", "" , temparraydata);
                // only a recorded fragment counts, so the fragments are there to fill from
                if (!stopRecord && IsBitSet(temparraydata[1], 3)) {
                    Log.d("","Check LC 67");
                    foundHC = true;
                }
                if (!stopRecord && IsBitSet(temparraydata[2], 3)) {
                    Log.d("","Check LC 66");
                    foundHC = true;
                }
                break;

            case 48:
                Log.d("","Fragment 3");
                if (!stopRecord){
                    fragment3 = temparraydata.clone();
                }
                debug("", "" , temparraydata);
                break;

            case 64:
                Log.d("","Fragment 4");
                if (!stopRecord){
                    fragment4 = temparraydata.clone();
                }

                debug("", "" , temparraydata);
                break;

            case 80:
                Log.d("","Fragment null");
                if (!stopRecord){
                    // The null fragment is saved before recording stops, so it is the last slot
                    // filled in a recording run.
                    nullfragment = temparraydata.clone();
                }
                debug("", "null" , temparraydata);
                stopRecord = true;
                //stop puting data in fragment arrays
                break;

            case 24:
                Log.d("","Fragment START");
                stopRecord = false;
                //start puting data in fragment arrays
                break;

            // Leaves recording on, and clears foundHC so filling stops until another flagged
            // fragment 2 is recorded.
            case 40:
                Log.d("","Fragment STOP");
                stopRecord = false;
                foundHC = false;
                break;

        }

        // Each case splices the stored 7 bytes back into data[13..19] on nibble boundaries. The
        // high nibble of byte 13 and the low nibble of byte 19 stay from the incoming frame, so 52
        // bits are replaced.
        if (foundHC && information.isNoInbandData()) {
            switch (subevent) {
                case 4:
                    Log.d("","Filling Fragment sync");
                    // Shifting right and then left clears the low nibble, so the XOR acts as an OR
                    // with the fragment's low nibble. For example, data[13] = 0xA7 and fragment[0]
                    // = 0x3C give 0xA0 ^ 0x0C = 0xAC after the byte cast drops the sign-extended
                    // bits.
                    int tmp = data[13] >> 4;
                    tmp = tmp << 4;
                    tmp = tmp ^ (syncfragment[0]&0xf);
                    data[13] = (byte) tmp;
                    data[14] = syncfragment[1];
                    data[15] = syncfragment[2];
                    data[16] = syncfragment[3];
                    data[17] = syncfragment[4];
                    data[18] = syncfragment[5];
                    // Keeps the incoming low nibble, then takes the high nibble from the fragment.
                    // For example, data[19] = 0x5B and fragment[6] = 0xE1 give 0x0B ^ 0xE0 = 0xEB.
                    data[19] = (byte) (data[19]&0xf);
                    data[19] = (byte) (data[19] ^ (syncfragment[6]&0xf0));
                    break;

                case 16:
                    Log.d("","Filling Fragment 1");
                    tmp = data[13] >> 4;
                    tmp = tmp << 4;
                    tmp = tmp ^ (fragment1[0]&0xf);
                    data[13] = (byte) tmp;
                    data[14] = fragment1[1];
                    data[15] = fragment1[2];
                    data[16] = fragment1[3];
                    data[17] = fragment1[4];
                    data[18] = fragment1[5];
                    data[19] = (byte) (data[19]&0xf);
                    data[19] = (byte) (data[19] ^ (fragment1[6]&0xf0));
                    break;

                case 32:
                    Log.d("","Filling Fragment 2");
                    tmp = data[13] >> 4;
                    tmp = tmp << 4;
                    tmp = tmp ^ (fragment2[0]&0xf);
                    data[13] = (byte) tmp;
                    data[14] = fragment2[1];
                    data[15] = fragment2[2];
                    data[16] = fragment2[3];
                    data[17] = fragment2[4];
                    data[18] = fragment2[5];
                    data[19] = (byte) (data[19]&0xf);
                    data[19] = (byte) (data[19] ^ (fragment2[6]&0xf0));
                    break;

                case 48:
                    Log.d("","Filling Fragment 3");
                    tmp = data[13] >> 4;
                    tmp = tmp << 4;
                    tmp = tmp ^ (fragment3[0]&0xf);
                    data[13] = (byte) tmp;
                    data[14] = fragment3[1];
                    data[15] = fragment3[2];
                    data[16] = fragment3[3];
                    data[17] = fragment3[4];
                    data[18] = fragment3[5];
                    data[19] = (byte) (data[19]&0xf);
                    data[19] = (byte) (data[19] ^ (fragment3[6]&0xf0));
                    break;

                case 64:
                    Log.d("","Filling Fragment 4");
                    tmp = data[13] >> 4;
                    tmp = tmp << 4;
                    tmp = tmp ^ (fragment4[0]&0xf);
                    data[13] = (byte) tmp;
                    data[14] = fragment4[1];
                    data[15] = fragment4[2];
                    data[16] = fragment4[3];
                    data[17] = fragment4[4];
                    data[18] = fragment4[5];
                    data[19] = (byte) (data[19]&0xf);
                    data[19] = (byte) (data[19] ^ (fragment4[6]&0xf0));
                    break;

                case 80:
                    Log.d("","Filling Fragment null");
                    tmp = data[13] >> 4;
                    tmp = tmp << 4;
                    tmp = tmp ^ (nullfragment[0]&0xf);
                    data[13] = (byte) tmp;
                    data[14] = nullfragment[1];
                    data[15] = nullfragment[2];
                    data[16] = nullfragment[3];
                    data[17] = nullfragment[4];
                    data[18] = nullfragment[5];
                    data[19] = (byte) (data[19]&0xf);
                    data[19] = (byte) (data[19] ^ (nullfragment[6]&0xf0));
                    break;
            }
        }
        // Copied after filling, so the frame carries the patched window.
        System.arraycopy(data, 0, newvoicedata, 4, 33);

        toAMBE_prio_add(newvoicedata);
    }

    /**
     * Queues an empty array as the stop frame.
     */
    public static void makeDSTARStopMMDVM() {
        byte[] newvoicedata;
        Log.d("END1", "MakeDSTARstopMMDVM stop frame to ICOM");
        newvoicedata = new byte[]{};
        toAMBE_prio_add(newvoicedata);
    }

    public static void makeDSTARHeaderMMDVM() {
        Log.d("END1", "makeDSTARHeaderMMDVM HEADER frame to ICOM");

        byte[] newvoicedata = new byte[44];
        newvoicedata[0] = (byte) 0xE0;
        newvoicedata[1] = (byte) 44;
        newvoicedata[2] = (byte) 16;
        // The 41-byte header after the 3-byte prefix gives the 44 stored in byte 1.
        System.arraycopy(makeDSTARHeader(), 0, newvoicedata, 3, 41);

        StringBuilder sb = new StringBuilder();
        for (byte b : newvoicedata) {
            sb.append(String.format("", b));
        }
        Log.d("END1", sb.toString());

        toAMBE_prio_add(newvoicedata);
    }

    /**
     * Takes its 12-byte payload from data[46..57], so data needs at least 58 bytes. It is the only
     * builder that uses the normal queue instead of the priority queue.
     */
    public static void makeDSTARVoiceMMDVMOLD(byte[] data) {
        byte[] newvoicedata;

        newvoicedata = new byte[15];
        newvoicedata[0] = (byte) 0xE0;
        newvoicedata[1] = (byte) 15;
        newvoicedata[2] = (byte) 17;
        System.arraycopy(makeDSTARVoice(data), 0, newvoicedata, 3, 12);

        toAMBE_queue_add(newvoicedata);
    }

    public static void makeDSTARVoiceMMDVM(byte[] data) {
        byte[] newvoicedata;
        byte[] slowbytes = new byte[3];

        // Bytes 9..11 are the slow-data part of the 12-byte payload. They go to slowDavid before
        // the payload is copied unchanged into the frame.
        System.arraycopy(data, 9, slowbytes, 0, 3);
        MainActivity.SlowDataProc.slowDavid(slowbytes,true);

        newvoicedata = new byte[15];
        newvoicedata[0] = (byte) 0xE0;
        newvoicedata[1] = (byte) 15;
        newvoicedata[2] = (byte) 17;
        System.arraycopy(data, 0, newvoicedata, 3, 12);

        toAMBE_prio_add(newvoicedata);
    }

    public static void makeDSTARVoiceWithoutDataMMDVM(byte[] data, boolean sync) {
        byte[] newvoicedata;

        newvoicedata = new byte[15];
        newvoicedata[0] = (byte) 0xE0;
        newvoicedata[1] = (byte) 15;
        newvoicedata[2] = (byte) 17;
        // Only the first 9 bytes are kept. The 3 slow-data bytes are replaced by one of two
        // constants chosen by sync.
        System.arraycopy(data, 0, newvoicedata, 3, 9);
        if (!sync){
            System.arraycopy(dcsInfo.SLOW_DATA_NULL,0,newvoicedata,12,3);
        }else{
            System.arraycopy(dcsInfo.SLOW_DATA_SYNC,0,newvoicedata,12,3);
        }

        toAMBE_prio_add(newvoicedata);
    }

    /**
     * The mode and config requests below each queue empty arrays on the priority queue, one per
     * mode call and two per config call.
     */
    public static void setMMDVMmodeToDstar() {
        toAMBE_prio_add(new byte[0]);
    }

    public static void setMMDVMmodeToDMR() {
        toAMBE_prio_add(new byte[0]);
    }

    public static void setMMDVMmodeToFUSION() {
        toAMBE_prio_add(new byte[0]);
    }

    public static void setMMDVMConfigToDSTAR() {
        Log.i(TAG, "Sending DSTAR MODE");
        toAMBE_prio_add(new byte[0]);
        toAMBE_prio_add(new byte[0]);
    }

    public static void setMMDVMConfigToFUSION() {
        Log.i(TAG, "Sending FUSION MODE");
        toAMBE_prio_add(new byte[0]);
        toAMBE_prio_add(new byte[0]);
    }

    public static void setMMDVMConfigToDMR() {
        Log.i(TAG, "Sending DMR MODE");
        toAMBE_prio_add(new byte[0]);
        toAMBE_prio_add(new byte[0]);
    }

    private static byte[] makeDSTARVoice(byte[] data) {
        byte[] voicedata;

        voicedata = new byte[12];
        System.arraycopy(data, 46, voicedata, 0, 12);

        return voicedata;
    }

    /**
     * Layout: flag bytes 0..2, four 8-character callsign fields at offsets 3, 11, 19 and 27, a
     * 4-character field at 35..38, and a CRC at 39..40.
     */
    private static byte[] makeDSTARHeader() {
        byte[] headerdata;
        int i;
        Log.i("", "header maken 2");
        byte flag1 = 0x40;

        headerdata = new byte[41];

        headerdata[0] = flag1;
        headerdata[1] = 0;
        headerdata[2] = 0;
        for (i = 0; i <= 7; i++) {
            // Each field is padded to its width before indexing. The char-to-byte cast keeps only
            // the low 8 bits of each character.
            headerdata[i + 3] = (byte) utils.padRight(MainActivity.DCSinfo.getRecvRptCall1(), 8).charAt(i);
        }
        for (i = 0; i <= 7; i++) {
            headerdata[i + 11] = (byte) utils.padRight(MainActivity.DCSinfo.getRecvRptCall2(), 8).charAt(i);
        }
        for (i = 0; i <= 7; i++) {
            headerdata[i + 19] = (byte) utils.padRight(MainActivity.DCSinfo.getRecvYourCall(), 8).charAt(i);
        }
        for (i = 0; i <= 7; i++) {
            headerdata[i + 27] = (byte) utils.padRight(MainActivity.DCSinfo.getRecvMyCall1(), 8).charAt(i);
        }
        for (i = 0; i <= 3; i++) {
            headerdata[i + 35] = (byte) utils.padRight(MainActivity.DCSinfo.getRecvMyCall2(), 4).charAt(i);
        }

        // The CRC covers bytes 0..38 and is stored low byte first: 0x1234 gives byte 39 = 0x34 and
        // byte 40 = 0x12.
        int crc = MainActivity.crc16(headerdata, 39);
        headerdata[39] = (byte) ((crc >> 0) & 0xFF);

        headerdata[40] = (byte) ((crc >> 8) & 0xFF);

        StringBuilder sb = new StringBuilder();
        for (byte b : headerdata) {
            sb.append(String.format("", b));
        }
        Log.d("", sb.toString());

        return headerdata;
    }

    public static void getDeviceType() {
        byte[] data = new byte[0];
        toAMBE_prio_add(data);
    }

    public static void getDeviceStatus() {
        byte[] data = new byte[0];
        toAMBE_prio_add(data);
    }

    /**
     * Used only by makeDSTARVoiceMMDVMOLD.
     */
    private static void toAMBE_queue_add(byte[] data) {
        MainActivity.toBluetoothHandler.add(data);
    }

    private static void toAMBE_prio_add(byte[] data) {
        MainActivity.toBluetoothHandlerPrio.add_prio2(data);
    }

    /**
     * Reads the stored Fusion frequency and queues it as a 12-byte frequency frame.
     */
    public static void configTranseiverFusion() {
        information.setMyFREQFUSION(MainActivity.preferences.getString("DVMEGAfreqFUSION", ""));
        String myfreqstr = information.getMyFREQFUSION();
        // An empty or non-numeric stored value makes parseLong throw NumberFormatException before
        // anything is queued.
        long freq = Long.parseLong(myfreqstr);
        byte[] data = new byte[12];

        data[0] = (byte) 0xE0; //Start byte
        data[1] = (byte) 12; //length
        data[2] = (byte) 4; //type frequency
        data[3] = (byte) 0; //current TRX

        // Writes the low 32 bits little-endian: 0x01020304 gives data[4..7] = 04 03 02 01. Higher
        // bits of the long are dropped.
        data[7] = (byte) ((freq >> 24) & 0xFF);
        data[6] = (byte) ((freq >> 16) & 0xFF);
        data[5] = (byte) ((freq >> 8) & 0xFF);
        data[4] = (byte) ((freq >> 0) & 0xFF);

        // The same frequency fills both fields.
        data[11] = (byte) ((freq >> 24) & 0xFF);
        data[10] = (byte) ((freq >> 16) & 0xFF);
        data[9] = (byte) ((freq >> 8) & 0xFF);
        data[8] = (byte) ((freq >> 0) & 0xFF);

        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("", b));
        }
        Log.d("freqFUSION", "blabla : " + sb.toString());

        toAMBE_prio_add(data);
    }

    public static void configTranseiverDSTAR() {
        MainActivity.DCSinfo.setDVMEGAfreqDSTAR(MainActivity.preferences.getString("DVMEGAfreqDSTAR", ""));
        String myfreqstr = MainActivity.DCSinfo.getDVMEGAfreqDSTAR();
        long freq = Long.parseLong(myfreqstr);
        byte[] data = new byte[12];

        data[0] = (byte) 0xE0; //Start byte
        data[1] = (byte) 12; //length
        data[2] = (byte) 4; //type frequency
        data[3] = (byte) 0; //current TRX

        data[7] = (byte) ((freq >> 24) & 0xFF);
        data[6] = (byte) ((freq >> 16) & 0xFF);
        data[5] = (byte) ((freq >> 8) & 0xFF);
        data[4] = (byte) ((freq >> 0) & 0xFF);

        data[11] = (byte) ((freq >> 24) & 0xFF);
        data[10] = (byte) ((freq >> 16) & 0xFF);
        data[9] = (byte) ((freq >> 8) & 0xFF);
        data[8] = (byte) ((freq >> 0) & 0xFF);

        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("", b));
        }
        Log.d("freqDSTAR", "blabla : " + sb.toString());

        toAMBE_prio_add(data);
    }

    /**
     * Like the other frequency setups, but the first field gets the stored frequency plus the
     * DMRQRG offset, while the second keeps it unchanged.
     */
    public static void configTranseiverDMR() {
        MainActivity.DCSinfo.setDVMEGAfreqDMR(MainActivity.preferences.getString("DVMEGAfreqDMR", ""));
        int offset = MainActivity.preferences.getInt("DMRQRG", 0);
        String freqstr = MainActivity.DCSinfo.getDVMEGAfreqDMR();

        long freq = Long.parseLong(freqstr);
        // For example, freq = 1000 and offset = 25 give 1025 in bytes 4..7 and 1000 in bytes
        // 8..11.
        long freq1 = freq + offset;

        Log.d("setup", Long.toString(freq));
        Log.d("setup", Long.toString(freq1));

        byte[] data = new byte[12];

        data[0] = (byte) 0xE0; //Start byte
        data[1] = (byte) 12; //length
        data[2] = (byte) 4; //type frequency
        data[3] = (byte) 0; //current TRX
        // rx freq
        data[7] = (byte) ((freq1 >> 24) & 0xFF);
        data[6] = (byte) ((freq1 >> 16) & 0xFF);
        data[5] = (byte) ((freq1 >> 8) & 0xFF);
        data[4] = (byte) ((freq1 >> 0) & 0xFF);
        // tx freq
        data[11] = (byte) ((freq >> 24) & 0xFF);
        data[10] = (byte) ((freq >> 16) & 0xFF);
        data[9] = (byte) ((freq >> 8) & 0xFF);
        data[8] = (byte) ((freq >> 0) & 0xFF);

        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("", b));
        }
        Log.d("", "blabla : " + sb.toString());

        toAMBE_prio_add(data);
    }
}
