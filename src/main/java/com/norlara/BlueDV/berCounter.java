/*
 * Tracks a screen counter and decodes DMR radio frames, posting all results to one Android Handler
 * that the constructor stores in a static field shared by every instance and the static methods.
 * The instance methods start, stop and clock change a counter and post it. getFullLC pulls a
 * source ID, a destination ID and check bytes out of a 33-byte link-control block, runs
 * RS129.check and publishes the IDs. ber rebuilds 9-byte Golay words, counts check-bit mismatches
 * and keeps a running bit error percentage in static totals. A berCounter must be constructed
 * before getFullLC or ber post a message.
 */
package com.norlara.BlueDV;

import android.os.Handler;
import android.util.Log;

public class berCounter {
	/**
	 * Value posted as arg1 of MESSAGE_UPDATE_SCREEN; each instance keeps its own.
	 */
	int m_ber_counter = 0;
    /**
     * Static, so the most recently constructed instance decides where every message is sent,
     * including those from the static decoders.
     */
    public static Handler BERHandler = null;
	/**
	 * Message codes used as Message.what; the receiving Handler tells the updates apart by these
	 * values.
	 */
	public static final int MESSAGE_UPDATE_SCREEN = 10;
    public static final int MESSAGE_UPDATE_SCREEN_DMR_BER = 11;
    public static final int MESSAGE_UPDATE_SCREEN_DMR_BER_CLEAR = 12;
    public static final int MESSAGE_UPDATE_SCREEN_DMR_HEADER = 13;
    public static final int MESSAGE_STATE_UPDATE_VU = 14;


    /**
     * Each new instance replaces the Handler used by all instances and by the static decoders, and
     * starts its own counter at zero.
     */
    public berCounter(Handler handler) {
		// handler receiving the screen updates
		BERHandler = handler;
		m_ber_counter = 0;
	}

	/**
	 * Resets the counter and posts zero at once, so the screen shows 0 as soon as timing begins.
	 */
	void start() {
        Log.d( "timer", "Started");
        m_ber_counter = 0;
		updateScreen();
	}
	
	/**
	 * Same effect as start, zero then post; only the log text differs.
	 */
	void stop() {
        Log.d( "timer", "Stopped");
		m_ber_counter = 0;
		updateScreen();
	}
	
	/**
	 * Adds count, which may be zero or negative, and posts the new total; for example, counter 5
	 * with count 3 posts 8. A sum past the int range wraps as int arithmetic does.
	 */
	void clock(int count) {	
		 m_ber_counter = m_ber_counter + count;
		 Log.d( "ber", "BER counter : "+Integer.toString(m_ber_counter) );
		 updateScreen();		
	}
	
	/**
	 * Logs the value before incrementing, so the log shows 4 while the screen receives 5.
	 */
	void clock() {	
		 Log.d( "timer", "Timer ++ : "+Integer.toString(m_ber_counter) );
		 m_ber_counter++;
		 updateScreen();		
	}

	/**
	 * Posts MESSAGE_UPDATE_SCREEN with the counter as arg1 and -1 as arg2; with the Handler field
	 * still null this throws NullPointerException.
	 */
	void updateScreen() {
		BERHandler.obtainMessage(MESSAGE_UPDATE_SCREEN, m_ber_counter, -1).sendToTarget();
	}


	/**
	 * Works only when type is 'A' and lc_data holds at least 33 bytes; any other type skips all
	 * work and returns false, and a shorter array makes System.arraycopy throw. Scattered single
	 * bits from four 8-byte blocks and one extra byte are gathered into twelve bytes: three data
	 * bytes, a 24-bit destination, a 24-bit source and three check bytes, which RS129.check then
	 * verifies. Source and destination always reach MainActivity.DCSinfo, but the stored
	 * destination and the header message depend on the check passing.
	 */
	public static Boolean getFullLC (byte[] lc_data, byte type) {


        Boolean crcok = false;

        // (byte) 'A' is 65, a positive value, so masking type with 0xff gives the same result as
        // comparing type directly.
        if ((type & 0xff) == ((byte) 'A')) {

            Log.d("dst","Hupsa");


            byte[] block0 = new byte[8];
            byte[] block1 = new byte[8];
            byte[] block2 = new byte[8];
            byte[] block3 = new byte[8];
            byte[] block4 = new byte[1];

            // Offsets 0, 8, 16 and 24 take four full blocks; only a single byte is taken from
            // offset 32.
            System.arraycopy(lc_data, 0, block0, 0, 8);
            System.arraycopy(lc_data, 8, block1, 0, 8);
            System.arraycopy(lc_data, 16, block2, 0, 8);
            System.arraycopy(lc_data, 24, block3, 0, 8);
            System.arraycopy(lc_data, 32, block4, 0, 1);

            // Each block becomes a long so that single bits can be read below with a shift and a
            // mask.
            long LC_Block0 = utils.byte2longMS(block0);
            long LC_Block1 = utils.byte2longMS(block1);
            long LC_Block2 = utils.byte2longMS(block2);
            long LC_Block3 = utils.byte2longMS(block3);
            long LC_Block4 = utils.byte2longMS(block4);

            long LC_CRC_Bits1 = 0; //RS crc bits
            long LC_CRC_Bits2 = 0;
            long LC_CRC_Bits3 = 0;


            // Each following line tests one bit of a block and, if it is set, ORs in a fixed
            // weight from 128 down to 1, so every variable ends up as one byte built most
            // significant bit first. Changing a shift or a weight moves that bit to another place
            // in the buffer given to RS129.check.
            LC_CRC_Bits1 |= (((LC_Block1 >> 59) & 1) != 0) ? 128 : 0;
            LC_CRC_Bits1 |= (((LC_Block0 >> 10) & 1) != 0) ? 64 : 0;
            LC_CRC_Bits1 |= (((LC_Block3 >> 13) & 1) != 0) ? 32 : 0;
            LC_CRC_Bits1 |= (((LC_Block3 >> 28) & 1) != 0) ? 16 : 0;
            LC_CRC_Bits1 |= (((LC_Block3 >> 43) & 1) != 0) ? 8 : 0;
            LC_CRC_Bits1 |= (((LC_Block3 >> 58) & 1) != 0) ? 4 : 0;
            LC_CRC_Bits1 |= (((LC_Block2 >> 9) & 1) != 0) ? 2 : 0;
            LC_CRC_Bits1 |= (((LC_Block2 >> 24) & 1) != 0) ? 1 : 0;

            LC_CRC_Bits2 |= (((LC_Block1 >> 43) & 1) != 0) ? 128 : 0;
            LC_CRC_Bits2 |= (((LC_Block1 >> 58) & 1) != 0) ? 64 : 0;
            LC_CRC_Bits2 |= (((LC_Block0 >> 9) & 1) != 0) ? 32 : 0;
            LC_CRC_Bits2 |= (((LC_Block0 >> 24) & 1) != 0) ? 16 : 0;
            LC_CRC_Bits2 |= (((LC_Block0 >> 39) & 1) != 0) ? 8 : 0;
            LC_CRC_Bits2 |= (((LC_Block3 >> 42) & 1) != 0) ? 4 : 0;
            LC_CRC_Bits2 |= (((LC_Block3 >> 57) & 1) != 0) ? 2 : 0;
            LC_CRC_Bits2 |= (((LC_Block2 >> 8) & 1) != 0) ? 1 : 0;

            LC_CRC_Bits3 |= (((LC_Block2 >> 23) & 1) != 0) ? 128 : 0;
            LC_CRC_Bits3 |= (((LC_Block1 >> 42) & 1) != 0) ? 64 : 0;
            LC_CRC_Bits3 |= (((LC_Block1 >> 57) & 1) != 0) ? 32 : 0;
            LC_CRC_Bits3 |= (((LC_Block0 >> 8) & 1) != 0) ? 16 : 0;
            LC_CRC_Bits3 |= (((LC_Block0 >> 23) & 1) != 0) ? 8 : 0;
            LC_CRC_Bits3 |= (((LC_Block0 >> 38) & 1) != 0) ? 4 : 0;
            LC_CRC_Bits3 |= (((LC_Block0 >> 53) & 1) != 0) ? 2 : 0;
            LC_CRC_Bits3 |= (((LC_Block4 >> 4) & 1) != 0) ? 1 : 0;

            Log.d("src", Long.toBinaryString(LC_Block0));

            long SRC_Bits1 = 0;
            long SRC_Bits2 = 0;
            long SRC_Bits3 = 0;

            SRC_Bits1 |= (((LC_Block3 >> 31) & 1) != 0) ? 128 : 0;
            SRC_Bits1 |= (((LC_Block3 >> 46) & 1) != 0) ? 64 : 0;
            SRC_Bits1 |= (((LC_Block3 >> 61) & 1) != 0) ? 32 : 0;
            SRC_Bits1 |= (((LC_Block2 >> 12) & 1) != 0) ? 16 : 0;
            SRC_Bits1 |= (((LC_Block0 >> 27) & 1) != 0) ? 8 : 0;
            SRC_Bits1 |= (((LC_Block0 >> 42) & 1) != 0) ? 4 : 0;
            SRC_Bits1 |= (((LC_Block0 >> 57) & 1) != 0) ? 2 : 0;
            SRC_Bits1 |= (((LC_Block3 >> 0) & 1) != 0) ? 1 : 0;

            Log.d("SRC", "SRC Bits  : " + Long.toBinaryString(SRC_Bits1));
            Log.d("SRC", "SRC HEX : " + Long.toHexString(SRC_Bits1));

            SRC_Bits2 |= (((LC_Block3 >> 15) & 1) != 0) ? 128 : 0;
            SRC_Bits2 |= (((LC_Block3 >> 30) & 1) != 0) ? 64 : 0;
            SRC_Bits2 |= (((LC_Block3 >> 45) & 1) != 0) ? 32 : 0;
            SRC_Bits2 |= (((LC_Block3 >> 60) & 1) != 0) ? 16 : 0;
            SRC_Bits2 |= (((LC_Block2 >> 11) & 1) != 0) ? 8 : 0;
            SRC_Bits2 |= (((LC_Block1 >> 30) & 1) != 0) ? 4 : 0;
            SRC_Bits2 |= (((LC_Block1 >> 45) & 1) != 0) ? 2 : 0;
            SRC_Bits2 |= (((LC_Block0 >> 56) & 1) != 0) ? 1 : 0;


            Log.d("SRC", "SRC Bits1  : " + Long.toBinaryString(SRC_Bits2));
            Log.d("SRC", "SRC HEX : " + Long.toHexString(SRC_Bits2));

            SRC_Bits3 |= (((LC_Block4 >> 7) & 1) != 0) ? 128 : 0;
            SRC_Bits3 |= (((LC_Block3 >> 14) & 1) != 0) ? 64 : 0;
            SRC_Bits3 |= (((LC_Block3 >> 29) & 1) != 0) ? 32 : 0;
            SRC_Bits3 |= (((LC_Block3 >> 44) & 1) != 0) ? 16 : 0;
            SRC_Bits3 |= (((LC_Block3 >> 59) & 1) != 0) ? 8 : 0;
            SRC_Bits3 |= (((LC_Block2 >> 10) & 1) != 0) ? 4 : 0;
            SRC_Bits3 |= (((LC_Block2 >> 25) & 1) != 0) ? 2 : 0;
            SRC_Bits3 |= (((LC_Block1 >> 44) & 1) != 0) ? 1 : 0;


            Log.d("SRC", "SRC Bits2  : " + Long.toBinaryString(SRC_Bits3));
            Log.d("SRC", "SRC HEX : " + String.format("%2s", Long.toHexString(SRC_Bits3)).replace(' ', '0'));

            // %2s pads a one-digit hex string with a space, which replace turns into a zero, so
            // every byte gives two digits: 0x0A becomes "0a", not "a". Without this padding the
            // joined string would shift the digits of the later bytes.
            String srcHex1 = String.format("%2s", Long.toHexString(SRC_Bits1)).replace(' ', '0');
            String srcHex2 = String.format("%2s", Long.toHexString(SRC_Bits2)).replace(' ', '0');
            String srcHex3 = String.format("%2s", Long.toHexString(SRC_Bits3)).replace(' ', '0');

            // Three two-digit parts make a 24-bit value: "0a", "00", "01" parse to 0x0A0001 =
            // 655361. id is reused below for the destination.
            long id = Long.parseLong(srcHex1 + srcHex2 + srcHex3, 16);
            Log.d("SRC", "Final : " + Long.toString(id));




            // Start with next block

            long LC_Data_Bits1 = 0;
            long LC_Data_Bits2 = 0;
            long LC_Data_Bits3 = 0;

            // LC_Data_Bits3 is filled first but lands in rs_buffer[2]; the order of the three data
            // bytes is fixed where the buffer is filled, not here.
            LC_Data_Bits3 |= (((LC_Block0 >> 31) & 1) != 0) ? 128 : 0;
            LC_Data_Bits3 |= (((LC_Block0 >> 46) & 1) != 0) ? 64 : 0;
            LC_Data_Bits3 |= (((LC_Block0 >> 61) & 1) != 0) ? 32 : 0;
            LC_Data_Bits3 |= (((LC_Block2 >> 0) & 1) != 0) ? 16 : 0;
            LC_Data_Bits3 |= (((LC_Block2 >> 15) & 1) != 0) ? 8 : 0;
            LC_Data_Bits3 |= (((LC_Block1 >> 34) & 1) != 0) ? 4 : 0;
            LC_Data_Bits3 |= (((LC_Block1 >> 49) & 1) != 0) ? 2 : 0;
            LC_Data_Bits3 |= (((LC_Block0 >> 0) & 1) != 0) ? 1 : 0;

            LC_Data_Bits2 |= (((LC_Block3 >> 35) & 1) != 0) ? 128 : 0;
            LC_Data_Bits2 |= (((LC_Block3 >> 50) & 1) != 0) ? 64 : 0;
            LC_Data_Bits2 |= (((LC_Block2 >> 1) & 1) != 0) ? 32 : 0;
            LC_Data_Bits2 |= (((LC_Block2 >> 16) & 1) != 0) ? 16 : 0;
            LC_Data_Bits2 |= (((LC_Block1 >> 35) & 1) != 0) ? 8 : 0;
            LC_Data_Bits2 |= (((LC_Block1 >> 50) & 1) != 0) ? 4 : 0;
            LC_Data_Bits2 |= (((LC_Block0 >> 1) & 1) != 0) ? 2 : 0;
            LC_Data_Bits2 |= (((LC_Block0 >> 16) & 1) != 0) ? 1 : 0;

            // the two lowest bits of the first LC byte tell group and private calls apart
            long flcoBit1 = (LC_Block0 >> 17) & 1;
            long flcoBit0 = (LC_Block0 >> 32) & 1;

            LC_Data_Bits1 |= (((LC_Block3 >> 51) & 1) != 0) ? 128 : 0;
            LC_Data_Bits1 |= (((LC_Block2 >> 2) & 1) != 0) ? 64 : 0;
            LC_Data_Bits1 |= (((LC_Block2 >> 17) & 1) != 0) ? 32 : 0;
            LC_Data_Bits1 |= (((LC_Block1 >> 36) & 1) != 0) ? 16 : 0;
            LC_Data_Bits1 |= (((LC_Block1 >> 51) & 1) != 0) ? 8 : 0;
            LC_Data_Bits1 |= (((LC_Block0 >> 2) & 1) != 0) ? 4 : 0;
            // The two flag bits stay in their own variables because the call-type test below
            // reuses them; here they also form the low two bits of the first data byte.
            LC_Data_Bits1 |= (flcoBit1 != 0) ? 2 : 0;
            LC_Data_Bits1 |= (flcoBit0 != 0) ? 1 : 0;

            long DST_Bits1 = 0;
            DST_Bits1 |= (((LC_Block0 >> 15) & 1) != 0) ? 128 : 0;
            DST_Bits1 |= (((LC_Block0 >> 30) & 1) != 0) ? 64 : 0;
            DST_Bits1 |= (((LC_Block0 >> 45) & 1) != 0) ? 32 : 0;
            DST_Bits1 |= (((LC_Block0 >> 60) & 1) != 0) ? 16 : 0;
            DST_Bits1 |= (((LC_Block3 >> 3) & 1) != 0) ? 8 : 0;
            DST_Bits1 |= (((LC_Block3 >> 18) & 1) != 0) ? 4 : 0;
            DST_Bits1 |= (((LC_Block1 >> 33) & 1) != 0) ? 2 : 0;
            DST_Bits1 |= (((LC_Block1 >> 48) & 1) != 0) ? 1 : 0;

            Log.d("DST", "DST Bits 1 : " + Long.toBinaryString(DST_Bits1));
            Log.d("DST", "DST HEX 1 : " + Long.toHexString(DST_Bits1));

            long DST_Bits2 = 0;

            DST_Bits2 |= (((LC_Block1 >> 63) & 1) != 0) ? 128 : 0;
            DST_Bits2 |= (((LC_Block0 >> 14) & 1) != 0) ? 64 : 0;
            DST_Bits2 |= (((LC_Block0 >> 29) & 1) != 0) ? 32 : 0;
            DST_Bits2 |= (((LC_Block0 >> 44) & 1) != 0) ? 16 : 0;
            DST_Bits2 |= (((LC_Block0 >> 59) & 1) != 0) ? 8 : 0;
            DST_Bits2 |= (((LC_Block3 >> 2) & 1) != 0) ? 4 : 0;
            DST_Bits2 |= (((LC_Block3 >> 17) & 1) != 0) ? 2 : 0;
            DST_Bits2 |= (((LC_Block3 >> 32) & 1) != 0) ? 1 : 0;

            Log.d("DST", "DST Bits 2 : " + Long.toBinaryString(DST_Bits2));
            Log.d("DST", "DST HEX 2 : " + Long.toHexString(DST_Bits2));

            long DST_Bits3 = 0;

            DST_Bits3 |= (((LC_Block3 >> 47) & 1) != 0) ? 128 : 0;
            DST_Bits3 |= (((LC_Block1 >> 62) & 1) != 0) ? 64 : 0;
            DST_Bits3 |= (((LC_Block0 >> 13) & 1) != 0) ? 32 : 0;
            DST_Bits3 |= (((LC_Block0 >> 28) & 1) != 0) ? 16 : 0;
            DST_Bits3 |= (((LC_Block0 >> 43) & 1) != 0) ? 8 : 0;
            DST_Bits3 |= (((LC_Block0 >> 58) & 1) != 0) ? 4 : 0;
            DST_Bits3 |= (((LC_Block3 >> 1) & 1) != 0) ? 2 : 0;
            DST_Bits3 |= (((LC_Block3 >> 16) & 1) != 0) ? 1 : 0;

            Log.d("DST", "DST Bits 3 : " + Long.toBinaryString(DST_Bits3));
            Log.d("DST", "jojo : " + String.format("%2s", Long.toHexString(DST_Bits3)).replace(' ', '0'));
            Log.d("DST", "DST HEX 3 : " + Long.toHexString(DST_Bits3));

            String dstHex1 = String.format("%2s", Long.toHexString(DST_Bits1)).replace(' ', '0');
            String dstHex2 = String.format("%2s", Long.toHexString(DST_Bits2)).replace(' ', '0');
            String dstHex3 = String.format("%2s", Long.toHexString(DST_Bits3)).replace(' ', '0');

            id = DST_Bits1;

            // Shifting builds the same 24-bit number as the hex parse logged below: bytes 0x01,
            // 0x02, 0x03 give 65536 + 512 + 3 = 66051.
            id = (id << 16) + (DST_Bits2 << 8) + (DST_Bits3);
            Log.d("DST", "Final : " + Long.toString(Long.parseLong(dstHex1 + dstHex2 + dstHex3, 16)));


            // Buffer layout is three data bytes, then destination, then source, then the three
            // check bytes; RS129.check receives exactly these 12 bytes in this order.
            byte[] rs_buffer = new byte[12];
            rs_buffer[0] = (byte) LC_Data_Bits1;
            rs_buffer[1] = (byte) LC_Data_Bits2;
            rs_buffer[2] = (byte) LC_Data_Bits3;
            rs_buffer[3] = (byte) DST_Bits1;
            rs_buffer[4] = (byte) DST_Bits2;
            rs_buffer[5] = (byte) DST_Bits3;
            rs_buffer[6] = (byte) SRC_Bits1;
            rs_buffer[7] = (byte) SRC_Bits2;
            rs_buffer[8] = (byte) SRC_Bits3;
            rs_buffer[9] = (byte) LC_CRC_Bits1;
            rs_buffer[10] = (byte) LC_CRC_Bits2;
            rs_buffer[11] = (byte) LC_CRC_Bits3;

            // apply the CRC mask to bytes 9, 10 and 11
            rs_buffer[9] ^= 0x96;
            rs_buffer[10] ^= 0x96;
            rs_buffer[11] ^= 0x96;

            // The result decides both the stored destination and the header message below, and is
            // also the method's return value.
            crcok = RS129.check(rs_buffer);
            Log.d("CRC1", "CRC is : " + crcok.toString());

            // Defaults to 0, so mixed flag bits (one set, one clear) are reported the same way as
            // a private call.
            int grouporprivate = 0;

            if (flcoBit0 == 0 & flcoBit1 == 0) {
                Log.d("DST", "Group Call ");
                grouporprivate = 1;
            }

            if (flcoBit0 == 1 & flcoBit1 == 1) {
                Log.d("DST", "Private Call ");
                grouporprivate = 0;
            }


            // Only a destination that passed the check is stored through
            // information.setMyResDstDMRID.
            if (crcok){
                information.setMyResDstDMRID(Long.toString(id));
            }

            // These two updates happen even when the check fails. The regex strips leading zeros
            // but keeps the last digit, so "000123" becomes "123" and "000" stays "0".
            MainActivity.DCSinfo.setDynamicMy(utils.HEXtoDMRid(srcHex1 + srcHex2 + srcHex3).replaceFirst("^0+(?!$)", ""));
            MainActivity.DCSinfo.setRecvDMRdst(utils.HEXtoDMRid(dstHex1 + dstHex2 + dstHex3).replaceFirst("^0+(?!$)", ""));

            if(crcok) {
                // arg1 carries 1 for a group call and 0 otherwise.
                BERHandler.obtainMessage(MESSAGE_UPDATE_SCREEN_DMR_HEADER, grouporprivate, -1).sendToTarget();
            }

        }


        // false whenever type was not 'A'.
        return (crcok);
    }

	/**
	 * Last bit error percentage computed by ber; read by getBER and not cleared by resetValues.
	 */
	private static double gemiddelde;
    /**
     * Check bits compared since the last reset, 11 per decoded word.
     */
    private static long totalBERBits;
	/**
	 * Mismatched check bits since the last reset; divided by totalBERBits to get the percentage.
	 */
	private static long totalBERUitkomst;
	/**
	 * Compared with the new percentage before the display messages are sent.
	 */
	private static long golaylastPercentCounter;
	/**
	 * Zeroed when ber receives type 'A'; a value of 1 also lets the display messages through.
	 */
	private static long golayTotalPacketCounter;
	private static long golayTotalPercentCounter;



    /**
     * Handles one frame per call, chosen by type: 'A' starts a new measurement by zeroing the
     * counters and totals, 'B' asks the screen to clear the BER display, and any other type is
     * treated as a Golay word in bytes, which must hold at least 9 bytes. The percentage is
     * cumulative over all words since the last 'A' or resetValues, not per frame.
     */
    public static void ber (byte[] bytes, byte type){


        if(type==(byte) 'A'){
            Log.d("golayNG", "Counter 0");
            golayTotalPercentCounter = 0;
            golayTotalPacketCounter = 0;
            resetValues();
        }

        if(type==(byte) 'B'){
            BERHandler.obtainMessage(MESSAGE_UPDATE_SCREEN_DMR_BER_CLEAR, -1, -1).sendToTarget();
        }


        if(type != (byte) 'A' && type != (byte) 'B') {
            Log.d("golay", String.format("type: %02X", type));

            // Only 9 bytes are used: two full 4-byte parts and a single byte copied into part3.
            byte[] part1 = new byte[4];
            byte[] part2 = new byte[4];
            byte[] part3 = new byte[4];

            System.arraycopy(bytes, 0, part1, 0, 4);
            System.arraycopy(bytes, 4, part2, 0, 4);
            System.arraycopy(bytes, 8, part3, 0, 1);

            long part1long = utils.byte2longMS(part1);
            long part2long = utils.byte2longMS(part2);
            long part3long = utils.byte2longMS(part3);

            long BER_Data_Bits = 0;
            long BER_Check_Bits = 0;

            // The 12 data bits are taken at every fourth bit, from bit 31 downward, first in part1
            // and then in part2; the trailing comments number them 1 to 12 from most significant.
            BER_Data_Bits |= (((part1long >> 31) & 1) != 0) ? 2048 : 0; //1
            BER_Data_Bits |= (((part1long >> 27) & 1) != 0) ? 1024 : 0; //2
            BER_Data_Bits |= (((part1long >> 23) & 1) != 0) ? 512 : 0; //3
            BER_Data_Bits |= (((part1long >> 19) & 1) != 0) ? 256 : 0; //4
            BER_Data_Bits |= (((part1long >> 15) & 1) != 0) ? 128 : 0; //5
            BER_Data_Bits |= (((part1long >> 11) & 1) != 0) ? 64 : 0; //6
            BER_Data_Bits |= (((part1long >> 7) & 1) != 0) ? 32 : 0; //7
            BER_Data_Bits |= (((part1long >> 3) & 1) != 0) ? 16 : 0; //8
            BER_Data_Bits |= (((part2long >> 31) & 1) != 0) ? 8 : 0; //9
            BER_Data_Bits |= (((part2long >> 27) & 1) != 0) ? 4 : 0; //10
            BER_Data_Bits |= (((part2long >> 23) & 1) != 0) ? 2 : 0; //11
            BER_Data_Bits |= (((part2long >> 19) & 1) != 0) ? 1 : 0; //12


            // The check bits come from the rest of part2 and from part3, then from part1 one
            // position below each data bit, for example bit 30 next to data bit 31.
            BER_Check_Bits |= (((part2long >> 15) & 1) != 0) ? 2048 : 0; //1
            BER_Check_Bits |= (((part2long >> 11) & 1) != 0) ? 1024 : 0; //2
            BER_Check_Bits |= (((part2long >> 7) & 1) != 0) ? 512 : 0; //3
            BER_Check_Bits |= (((part2long >> 3) & 1) != 0) ? 256 : 0; //4
            BER_Check_Bits |= (((part3long >> 31) & 1) != 0) ? 128 : 0; //5
            BER_Check_Bits |= (((part3long >> 27) & 1) != 0) ? 64 : 0; //6
            BER_Check_Bits |= (((part1long >> 30) & 1) != 0) ? 32 : 0; //7
            BER_Check_Bits |= (((part1long >> 26) & 1) != 0) ? 16 : 0; //8
            BER_Check_Bits |= (((part1long >> 22) & 1) != 0) ? 8 : 0; //9
            BER_Check_Bits |= (((part1long >> 18) & 1) != 0) ? 4 : 0; //10
            BER_Check_Bits |= (((part1long >> 14) & 1) != 0) ? 2 : 0; //11
            BER_Check_Bits |= (((part1long >> 10) & 1) != 0) ? 1 : 0; //12

            // Do the Golay division: 12 shifts, reducing with the generator whenever bit 11 is set
            int x = 1;
            while (x <= 12) {
                if (((BER_Data_Bits >> 11) & 1) != 1) {
                    BER_Data_Bits = BER_Data_Bits << 1 | (long) 0;

                } else {
                    BER_Data_Bits = BER_Data_Bits ^ 0xc75;
                    x--; // repeat this step

                }
                x++;
            }
            Log.d("golay", "--- BEGIN ----");
            Log.d("golay", "BER_Data_Bits   : " + Long.toBinaryString(BER_Data_Bits));
            Log.d("golay", "BER_Check_Bits  : " + Long.toBinaryString(BER_Check_Bits));


            // drop the lowest bit
            BER_Data_Bits = BER_Data_Bits >>> 1;
            BER_Check_Bits = BER_Check_Bits >>> 1;

            Log.d("golay", "BER_Data_Bits   : " + Long.toBinaryString(BER_Data_Bits));
            Log.d("golay", "BER_Check_Bits  : " + Long.toBinaryString(BER_Check_Bits));

            Log.d("golay", "---  END  ----");


            long golayBits;
            // Each set bit marks a place where the recomputed and the received check bits differ;
            // for example, 0b101 counts as 2 errors.
            golayBits = (BER_Data_Bits ^ BER_Check_Bits);

            totalBERBits = totalBERBits + 11; // the 11 check bits compared
            totalBERUitkomst = totalBERUitkomst + Long.bitCount(golayBits);



            Log.d("golayNG", "Total errors : " + Long.bitCount(golayBits) + " On total : " + totalBERBits + " On type : " + String.format("type: %02X", type));

            // The division below never sees a zero divisor, because totalBERBits has just grown by
            // 11, even right after a reset.
            Log.d("golayNG", "Total errors : " + totalBERUitkomst + " Total bits : " + totalBERBits);
            // The multiplication is done in long before the cast. For example, 3 errors counted
            // against 44 bits (four frames) gives 6.82, which getBER shows as "6.82" and the
            // messages carry as 6.
            gemiddelde = ((double) (totalBERUitkomst * 100) / (double) totalBERBits);
            /* Show /use BER*/
            Log.d("golayNG", "gemiddelde : " + String.format("%.2f", gemiddelde));


            // Only type value 1 posts to the screen; other types besides 'A' and 'B' update the
            // totals and getBER without posting. The percentage goes in arg1 of the BER message
            // but in arg2 of the VU message, truncated to int in both.
            if (type == 1) {

                if (gemiddelde != golaylastPercentCounter || golayTotalPacketCounter == 1) {

                    BERHandler.obtainMessage(MESSAGE_UPDATE_SCREEN_DMR_BER, (int) gemiddelde, -1).sendToTarget();
                    BERHandler.obtainMessage(MESSAGE_STATE_UPDATE_VU, -1, (int)gemiddelde).sendToTarget();

                }
            }


        }
    }

    /**
     * Uses the same type test, input length rule and source bit positions as getFullLC, but runs
     * no check and changes no state: the 24-bit source ID is only written to the log.
     */
    public static void getDMRIDInternet(byte[] lc_data, byte type) {

        if ((type & 0xff) == ((byte) 'A')) {

            Log.d("dst","Hupsa");


            byte[] block0 = new byte[8];
            byte[] block1 = new byte[8];
            byte[] block2 = new byte[8];
            byte[] block3 = new byte[8];
            byte[] block4 = new byte[1];

            System.arraycopy(lc_data, 0, block0, 0, 8);
            System.arraycopy(lc_data, 8, block1, 0, 8);
            System.arraycopy(lc_data, 16, block2, 0, 8);
            System.arraycopy(lc_data, 24, block3, 0, 8);
            System.arraycopy(lc_data, 32, block4, 0, 1);

            long LC_Block0 = utils.byte2longMS(block0);
            long LC_Block1 = utils.byte2longMS(block1);
            long LC_Block2 = utils.byte2longMS(block2);
            long LC_Block3 = utils.byte2longMS(block3);
            long LC_Block4 = utils.byte2longMS(block4);

            long LC_CRC_BITS = 0; //RS crc bits
            long LC_Data_bits = 0;


            // The second group below ORs into the same variable with the same weights 128 to 1, so
            // each bit of LC_CRC_BITS is set when either of its two chosen bits is set.
            LC_CRC_BITS |= (((LC_Block1 >> 59) & 1) != 0) ? 128 : 0;
            LC_CRC_BITS |= (((LC_Block0 >> 10) & 1) != 0) ? 64 : 0;
            LC_CRC_BITS |= (((LC_Block3 >> 13) & 1) != 0) ? 32 : 0;
            LC_CRC_BITS |= (((LC_Block3 >> 28) & 1) != 0) ? 16 : 0;
            LC_CRC_BITS |= (((LC_Block3 >> 43) & 1) != 0) ? 8 : 0;
            LC_CRC_BITS |= (((LC_Block3 >> 58) & 1) != 0) ? 4 : 0;
            LC_CRC_BITS |= (((LC_Block2 >> 9) & 1) != 0) ? 2 : 0;
            LC_CRC_BITS |= (((LC_Block2 >> 24) & 1) != 0) ? 1 : 0;

            // Gathers the same positions that getFullLC puts in its second check byte.
            LC_Data_bits |= (((LC_Block1 >> 43) & 1) != 0) ? 128 : 0;
            LC_Data_bits |= (((LC_Block1 >> 58) & 1) != 0) ? 64 : 0;
            LC_Data_bits |= (((LC_Block0 >> 9) & 1) != 0) ? 32 : 0;
            LC_Data_bits |= (((LC_Block0 >> 24) & 1) != 0) ? 16 : 0;
            LC_Data_bits |= (((LC_Block0 >> 39) & 1) != 0) ? 8 : 0;
            LC_Data_bits |= (((LC_Block3 >> 42) & 1) != 0) ? 4 : 0;
            LC_Data_bits |= (((LC_Block3 >> 57) & 1) != 0) ? 2 : 0;
            LC_Data_bits |= (((LC_Block2 >> 8) & 1) != 0) ? 1 : 0;

            LC_CRC_BITS |= (((LC_Block2 >> 23) & 1) != 0) ? 128 : 0;
            LC_CRC_BITS |= (((LC_Block1 >> 42) & 1) != 0) ? 64 : 0;
            LC_CRC_BITS |= (((LC_Block1 >> 57) & 1) != 0) ? 32 : 0;
            LC_CRC_BITS |= (((LC_Block0 >> 8) & 1) != 0) ? 16 : 0;
            LC_CRC_BITS |= (((LC_Block0 >> 23) & 1) != 0) ? 8 : 0;
            LC_CRC_BITS |= (((LC_Block0 >> 38) & 1) != 0) ? 4 : 0;
            LC_CRC_BITS |= (((LC_Block0 >> 53) & 1) != 0) ? 2 : 0;
            LC_CRC_BITS |= (((LC_Block4 >> 4) & 1) != 0) ? 1 : 0;

            Log.d("src", Long.toBinaryString(LC_Block0));

            long SRC_Bits1 = 0;
            long SRC_Bits2 = 0;
            long SRC_Bits3 = 0;

            // These shifts match those in getFullLC exactly, so a change to one list must be
            // copied to the other to keep the logged and displayed IDs equal.
            SRC_Bits1 |= (((LC_Block3 >> 31) & 1) != 0) ? 128 : 0;
            SRC_Bits1 |= (((LC_Block3 >> 46) & 1) != 0) ? 64 : 0;
            SRC_Bits1 |= (((LC_Block3 >> 61) & 1) != 0) ? 32 : 0;
            SRC_Bits1 |= (((LC_Block2 >> 12) & 1) != 0) ? 16 : 0;
            SRC_Bits1 |= (((LC_Block0 >> 27) & 1) != 0) ? 8 : 0;
            SRC_Bits1 |= (((LC_Block0 >> 42) & 1) != 0) ? 4 : 0;
            SRC_Bits1 |= (((LC_Block0 >> 57) & 1) != 0) ? 2 : 0;
            SRC_Bits1 |= (((LC_Block3 >> 0) & 1) != 0) ? 1 : 0;

            Log.d("SRC", "SRC Bits  : " + Long.toBinaryString(SRC_Bits1));
            Log.d("SRC", "SRC HEX : " + Long.toHexString(SRC_Bits1));

            SRC_Bits2 |= (((LC_Block3 >> 15) & 1) != 0) ? 128 : 0;
            SRC_Bits2 |= (((LC_Block3 >> 30) & 1) != 0) ? 64 : 0;
            SRC_Bits2 |= (((LC_Block3 >> 45) & 1) != 0) ? 32 : 0;
            SRC_Bits2 |= (((LC_Block3 >> 60) & 1) != 0) ? 16 : 0;
            SRC_Bits2 |= (((LC_Block2 >> 11) & 1) != 0) ? 8 : 0;
            SRC_Bits2 |= (((LC_Block1 >> 30) & 1) != 0) ? 4 : 0;
            SRC_Bits2 |= (((LC_Block1 >> 45) & 1) != 0) ? 2 : 0;
            SRC_Bits2 |= (((LC_Block0 >> 56) & 1) != 0) ? 1 : 0;

            Log.d("SRC", "SRC Bits1  : " + Long.toBinaryString(SRC_Bits2));
            Log.d("SRC", "SRC HEX : " + Long.toHexString(SRC_Bits2));


            SRC_Bits3 |= (((LC_Block4 >> 7) & 1) != 0) ? 128 : 0;
            SRC_Bits3 |= (((LC_Block3 >> 14) & 1) != 0) ? 64 : 0;
            SRC_Bits3 |= (((LC_Block3 >> 29) & 1) != 0) ? 32 : 0;
            SRC_Bits3 |= (((LC_Block3 >> 44) & 1) != 0) ? 16 : 0;
            SRC_Bits3 |= (((LC_Block3 >> 59) & 1) != 0) ? 8 : 0;
            SRC_Bits3 |= (((LC_Block2 >> 10) & 1) != 0) ? 4 : 0;
            SRC_Bits3 |= (((LC_Block2 >> 25) & 1) != 0) ? 2 : 0;
            SRC_Bits3 |= (((LC_Block1 >> 44) & 1) != 0) ? 1 : 0;

            Log.d("SRC", "SRC Bits2  : " + Long.toBinaryString(SRC_Bits3));
            Log.d("SRC", "SRC HEX : " + String.format("%2s", Long.toHexString(SRC_Bits3)).replace(' ', '0'));

            String srcHex1 = String.format("%2s", Long.toHexString(SRC_Bits1)).replace(' ', '0');
            String srcHex2 = String.format("%2s", Long.toHexString(SRC_Bits2)).replace(' ', '0');
            String srcHex3 = String.format("%2s", Long.toHexString(SRC_Bits3)).replace(' ', '0');

            // srcHex1 is replaced by the full six-digit string before it is parsed.
            srcHex1 = srcHex1 + srcHex2 + srcHex3;
            long id = Long.parseLong(srcHex1, 16);
            Log.d("SRC", "Final : " + Long.toString(id));
        }
    }

	/**
	 * Formats the last percentage with two decimals in the default locale; before any word is
	 * decoded it returns 0.00, and after resetValues it keeps showing the previous value until the
	 * next word arrives.
	 */
	public static String getBER() {
	    return (String.format ( "%.2f",gemiddelde));
	}

    /**
     * Clears only the two totals, so the next word's percentage covers that word alone; ber calls
     * this on type 'A'.
     */
    public static void resetValues() {
        totalBERBits = 0;
        totalBERUitkomst = 0;
    }
}
