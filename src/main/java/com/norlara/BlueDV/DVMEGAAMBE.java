/*
 * Builds one 34-byte packet: a caller-given type byte followed by a 33-byte DMR voice header burst
 * for a destination ID and the configured own ID. It packs the 72 header bits and three
 * Reed-Solomon parity bytes into a 13 by 15 bit grid, adds Hamming parity to each row and then to
 * each column, and scatters the 196 grid bits with a multiplicative permutation. The result is
 * written into a shared static 264-bit template around its middle bits. That template is then
 * packed into bytes.
 */
package com.norlara.BlueDV;

import android.util.Log;

/**
 * The only state is the static 264-bit template, which every call rewrites in place except bits 98
 * to 165, so all calls share and mutate one array.
 */
public class DVMEGAAMBE {
    //264
    private static Boolean[] voiceHeader = {
            false, true, false, false, false, true, true, false,
            true, false, false, false, true, false, true, false,
            false, false, false, false, false, true, false, true,
            true, false, true, true, false, false, false, true,
            false, false, true, false, true, true, true, false,
            false, false, false, false, true, true, true, false,
            false, false, false, false, false, false, true, false,
            true, true, false, true, true, false, false, false,
            false, false, true, true, true, false, false, false,
            false, false, true, true, false, false, false, false,
            false, true, false, false, false, true, true, false,
            true, false, false, false, false, false, false, true,
            true, true, false, false, false, true, false, false,
            false, true, true, true, true, true, false, true,
            false, true, false, true, true, true, false, true,
            false, true, true, true, true, true, true, true,
            false, true, true, true, false, true, true, true,
            true, true, true, true, true, true, false, true,
            false, true, true, true, false, true, false, true,
            false, true, true, true, true, true, true, false,
            false, false, true, true, false, false, true, false,
            false, false, true, true, true, true, false, false,
            false, false, true, true, true, false, false, false,
            true, true, false, true, false, false, false, false,
            false, false, false, false, false, true, false, true,
            true, true, true, true, false, false, false, false,
            false, false, true, false, true, true, false, false,
            false, true, true, false, false, false, false, true,
            false, false, true, true, true, true, true, true,
            true, false, false, true, false, false, true, false,
            false, false, false, true, true, false, true, false,
            true, false, false, false, false, true, true, true,
            true, false, false, true, false, false, false, true};

    // Builds a DMR voice header burst, prefixed with the given type byte
    public static byte[] generateVoiceHeaderParameters(byte callType, int destID, information.GROUPPRIVATE groupPrivate) {
        // Integer.parseInt throws NumberFormatException if the configured ID is not a plain
        // integer; only its low 24 bits reach the packet.
        int sourceID = Integer.parseInt(information.getMyDMRID());
        // Starts as the group flag (FLCO 0, group voice; 3 is unit to unit). A null groupPrivate
        // throws NullPointerException at the switch.
        Boolean[] flag = {false, false, false, false, false, false, false, false};
        // Any other enum value keeps the all-false flag; PRIVATE sets the last two of the eight
        // flag bits.
        switch (groupPrivate) {
            case GROUP:
                flag = new Boolean[]{false, false, false, false, false, false, false, false};
                break;
            case PRIVATE:
                flag = new Boolean[]{false, false, false, false, false, false, true, true};
                break;
        }
//Build the RS Codeword
        Boolean[] reservedField = {false, false, false, false, false, false, false, false};
        Boolean[] reserved2Field = {false, false, false, false, false, false, false, false};
        // Each ID is cut into three bytes by shifting, so bits above 24 are dropped: destID
        // 0x123456 gives 0x12, 0x34 and 0x56.
        Boolean[] destIDPart1 = utils.byteToBitsBE((byte) (destID >> 16));
        Boolean[] destIDPart2 = utils.byteToBitsBE((byte) (destID >> 8));
        Boolean[] destIDPart3 = utils.byteToBitsBE((byte) (destID));
        Boolean[] sourceIDPart1 = utils.byteToBitsBE((byte) (sourceID >> 16));
        Boolean[] sourceIDPart2 = utils.byteToBitsBE((byte) (sourceID >> 8));
        Boolean[] sourceIDPart3 = utils.byteToBitsBE((byte) (sourceID));
        // These nine bytes, the flag byte, two zero bytes, three destination bytes and three
        // source bytes, are the 72 bits the Reed-Solomon parity protects.
        byte[] headerBytes = {utils.bitsToByteBE(flag), utils.bitsToByteBE(reservedField), utils.bitsToByteBE(reserved2Field), utils.bitsToByteBE(destIDPart1), utils.bitsToByteBE(destIDPart2), utils.bitsToByteBE(destIDPart3), utils.bitsToByteBE(sourceIDPart1), utils.bitsToByteBE(sourceIDPart2), utils.bitsToByteBE(sourceIDPart3)};
        // Only rs[0] to rs[2] are used below, as the three parity bytes.
        byte[] rs = RS129.Encode_RS129(headerBytes);
// BONUS! XOR with 0x96
        rs[0] ^= (byte) 0x96;
        Boolean[] rs0 = utils.byteToBitsBE(rs[0]);
        rs[1] ^= (byte) 0x96;
        Boolean[] rs1 = utils.byteToBitsBE(rs[1]);
        rs[2] ^= (byte) 0x96;
        Boolean[] rs2 = utils.byteToBitsBE(rs[2]);
//Build the Deinterleave Matrix
        Boolean[] voicehead = new Boolean[196];
        Boolean[] voiceDesin = new Boolean[196];
//Row1
        Boolean[] voiceheader1 = new Boolean[15];
//Row2
        Boolean[] voiceheader2 = new Boolean[15];
//Row3
        Boolean[] voiceheader3 = new Boolean[15];
//Row4
        Boolean[] voiceheader4 = new Boolean[15];
//Row5
        Boolean[] voiceheader5 = new Boolean[15];
//Row6
        Boolean[] voiceheader6 = new Boolean[15];
//Row7
        Boolean[] voiceheader7 = new Boolean[15];
//Row8
        Boolean[] voiceheader8 = new Boolean[15];
//Row9
        Boolean[] voiceheader9 = new Boolean[15];
//Row10
        Boolean[] voiceheader10 = new Boolean[15];
//Row11
        Boolean[] voiceheader11 = new Boolean[15];
//Row12
        Boolean[] voiceheader12 = new Boolean[15];
//Row13
        Boolean[] voiceheader13 = new Boolean[15];
        // Rows 1 to 9 each get 11 data bits in positions 0 to 10, leaving 11 to 14 for row parity:
        // 3 zero bits plus 72 header bits plus 24 parity bits make 99, which is 9 times 11.
        System.arraycopy(new Boolean[]{false, false, false}, 0, voiceheader1, 0, 3);
        System.arraycopy(flag, 0, voiceheader1, 3, 8);
        System.arraycopy(reservedField, 0, voiceheader2, 0, 8);
        System.arraycopy(reserved2Field, 0, voiceheader2, 8, 3);
        System.arraycopy(reserved2Field, 3, voiceheader3, 0, 5);
        System.arraycopy(destIDPart1, 0, voiceheader3, 5, 6);
        System.arraycopy(destIDPart1, 6, voiceheader4, 0, 2);
        System.arraycopy(destIDPart2, 0, voiceheader4, 2, 8);
        System.arraycopy(destIDPart3, 0, voiceheader4, 10, 1);
        System.arraycopy(destIDPart3, 1, voiceheader5, 0, 7);
        System.arraycopy(sourceIDPart1, 0, voiceheader5, 7, 4);
        System.arraycopy(sourceIDPart1, 4, voiceheader6, 0, 4);
        System.arraycopy(sourceIDPart2, 0, voiceheader6, 4, 7);
        System.arraycopy(sourceIDPart2, 7, voiceheader7, 0, 1);
        System.arraycopy(sourceIDPart3, 0, voiceheader7, 1, 8);
        // The parity bytes go in reverse order, rs2 first and rs0 last, so rs0 fills the end of
        // row 9.
        System.arraycopy(rs2, 0, voiceheader7, 9, 2);
        System.arraycopy(rs2, 2, voiceheader8, 0, 6);
        System.arraycopy(rs1, 0, voiceheader8, 6, 5);
        System.arraycopy(rs1, 5, voiceheader9, 0, 3);
        System.arraycopy(rs0, 0, voiceheader9, 3, 8);
// Add A Hamming 15 11 3; now
        voiceheader1 = DecodeDMR.encodehamming15113(voiceheader1);
        voiceheader2 = DecodeDMR.encodehamming15113(voiceheader2);
        voiceheader3 = DecodeDMR.encodehamming15113(voiceheader3);
        voiceheader4 = DecodeDMR.encodehamming15113(voiceheader4);
        voiceheader5 = DecodeDMR.encodehamming15113(voiceheader5);
        voiceheader6 = DecodeDMR.encodehamming15113(voiceheader6);
        voiceheader7 = DecodeDMR.encodehamming15113(voiceheader7);
        voiceheader8 = DecodeDMR.encodehamming15113(voiceheader8);
        voiceheader9 = DecodeDMR.encodehamming15113(voiceheader9);
// Add A Hamming 13 9 3 on the columns 15X
// for 1 -> 15 count in x; rows 10 to 13 take the column parity bits
        for (int counter = 0; counter < 15; counter++) {
            Boolean[] colX = new Boolean[13];
            colX[0] = voiceheader1[counter];
            colX[1] = voiceheader2[counter];
            colX[2] = voiceheader3[counter];
            colX[3] = voiceheader4[counter];
            colX[4] = voiceheader5[counter];
            colX[5] = voiceheader6[counter];
            colX[6] = voiceheader7[counter];
            colX[7] = voiceheader8[counter];
            colX[8] = voiceheader9[counter];
            colX = DecodeDMR.hamming1393(colX);
            voiceheader10[counter] = colX[0];
            voiceheader11[counter] = colX[1];
            voiceheader12[counter] = colX[2];
            voiceheader13[counter] = colX[3];
        }
        // The rows are laid out one after another with row r starting at 1 + 15 × (r − 1), so row
        // 13 starts at 181 and ends at 195.
        System.arraycopy(voiceheader1, 0, voicehead, 1, 15);
        System.arraycopy(voiceheader2, 0, voicehead, 16, 15);
        System.arraycopy(voiceheader3, 0, voicehead, 31, 15);
        System.arraycopy(voiceheader4, 0, voicehead, 46, 15);
        System.arraycopy(voiceheader5, 0, voicehead, 61, 15);
        System.arraycopy(voiceheader6, 0, voicehead, 76, 15);
        System.arraycopy(voiceheader7, 0, voicehead, 91, 15);
        System.arraycopy(voiceheader8, 0, voicehead, 106, 15);
        System.arraycopy(voiceheader9, 0, voicehead, 121, 15);
        System.arraycopy(voiceheader10, 0, voicehead, 136, 15);
        System.arraycopy(voiceheader11, 0, voicehead, 151, 15);
        System.arraycopy(voiceheader12, 0, voicehead, 166, 15);
        System.arraycopy(voiceheader13, 0, voicehead, 181, 15);
// Do the Deinterleave
        for (int a = 0; a < 196; a++) {
            voiceDesin[(a * 181) % 196] = voicehead[a];
        }
// The two 98-bit halves go around the middle bits of the template
        System.arraycopy(voiceDesin, 0, voiceHeader, 0, 98);
        System.arraycopy(voiceDesin, 98, voiceHeader, 166, 98);
        // Slot 0 holds the null that came from voicehead[0], so it is set to false before packing.
        voiceHeader[0] = false;
        // The 264 template bits are cut into 33 slices of 8, with itt advancing by 8 each pass;
        // every byte and bit is logged, which is 297 log lines per call.
        byte[] VoiceHeaderbytes = new byte[33];
        int itt = 0;
        for (int b = 0; b < 33; ++b) {
            Log.d("bits", "33 bytes counter : " + b);
            Boolean[] bittyslice = new Boolean[8];
            System.arraycopy(voiceHeader, itt, bittyslice, 0, 8);
            itt = itt + 8;
            for (int q = 0; q < 8; ++q) {
                Log.d("bits", "bittie : " + q + " Has value  : " + bittyslice[q]);
            }
            VoiceHeaderbytes[b] = utils.bitsToByteBE(bittyslice);
        }
// Now create the actual packet
        byte[] dmrdpacket = new byte[34];
// Add call type
        dmrdpacket[0] = callType;
        System.arraycopy(VoiceHeaderbytes, 0, dmrdpacket, 1, 33);
        return dmrdpacket;
    }
}
