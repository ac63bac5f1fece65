/*
 * Static helpers turn numbers given as decimal strings into hex strings and byte arrays, decode
 * little- and big-endian byte arrays into numbers, pad strings, split bytes into bit arrays and
 * compute a 16-bit CRC. The one piece of shared state is the session id: session_id_byte returns
 * zero bytes until increment_session_id has stored a random value.
 */
package com.norlara.BlueDV;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

public class utils {

    private static int POLYNOMIAL = 0x8408;
    private static int PRESET_VALUE = 0xFFFF;
    /**
     * Holds the last random session value in 0..39999, so it always fits in two bytes; it stays 0
     * until increment_session_id runs.
     */
    static private int session_id_int;

    public static short[] byteArrayToShort(byte[] b) {
        short[] s = new short[b.length / 2];
        // length/2 rounds down, so an odd final byte is dropped; for example {0x34,0x12} gives
        // 0x1234.
        ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
        return s;
    }

    public static int byteArrayToInt(byte[] b) {
        // Reads only the first two bytes, low byte first; masking each byte keeps the result
        // unsigned in 0..65535.
        return 	(b[0] & 0xFF) | ((b[1] & 0xFF) << 8);
    }
    public static long byteArrayToLong(byte[] b)
    {
        byte[] buffer = new byte[4];
        int i=0;
        for (int a = 0; a < 4; a++) {
            buffer[i]=b[a];
            i++;
        }
        long l = 0;
        // Builds an unsigned little-endian 32-bit value from the four copied bytes; for example
        // {1,0,0,0} gives 1. The input needs at least four bytes.
        for (int j = 0; j < 32; j+=8) {
            l |= ((long) (buffer[j/8] & 0xff)) << j;
        }
        return l;
    }

    public static String DMRidtoHEXxxx(String dmrid) {
        Log.d("DMR","DMR id string : " + dmrid);
        // Non-numeric input throws NumberFormatException; for example "255" becomes "FF", and the
        // %02d of 0 prefixes "00", giving "00FF".
        String HEXid = Integer.toHexString(Integer.parseInt(dmrid)).toUpperCase();
        dmrid = String.format("%02d%s", 0, HEXid);
        Log.d("DMR","IDDDD : " + dmrid);
        return dmrid;
    }

    public static String DMRidtoHEX(String dmrid) {
        Log.d("DMR","DMR id string : " + dmrid);
        // Returned unchanged when the input cannot be parsed.
        String HEXid = "001F2CA2";
        try {
            int intid = Integer.parseInt(dmrid);
            HEXid = Integer.toHexString(intid).toUpperCase();
            // Pads to eight uppercase hex digits, so "255" gives "000000FF".
            dmrid = String.format("%08X", intid);
            Log.d("DMR","IDDDD : " + dmrid);
        }
        catch (NumberFormatException e) {return HEXid;}

        return dmrid;
    }

    public static byte[] DMRidtoHEXbyte(String dmrid, int bitcount) {
        int id = Integer.parseInt(dmrid);
        byte[] bid = new byte[3];
        // Keeps only the low 24 bits, most significant byte first; higher bits are dropped.
        bid[0] = (byte)(id>>>16);
        bid[1] = (byte)(id>>>8);
        bid[2] = (byte)id;
        return bid;
    }

    public static byte[] DMRidtoHEXbyte4(String dmrid, int bitcount) {
        int id = Integer.parseInt(dmrid);
        byte[] bid = new byte[4];
        bid[0] = (byte)(id>>>24);
        bid[1] = (byte)(id>>>16);
        bid[2] = (byte)(id>>>8);
        bid[3] = (byte)id;
        return bid;
    }

    public static String HEXtoDMRid(String HEXdmrid) {
        int id = Integer.parseInt(HEXdmrid, 16);
        String trailing = Integer.toString(id);
        // Always prefixes a single "0"; for example "FF" parses to 255 and returns "0255".
        String front = String.format("%01d", 0);
        return front + trailing;
    }

    public static String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for (byte b : a)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    public static long byte2longMS(byte[] array) {
        long value = 0;
        for (int i = 0; i < array.length; i++) {
            // Big-endian: each byte shifts earlier bytes left, so input longer than eight bytes
            // loses its leading bytes.
            value = (value << 8) + (array[i] & 0xff);
        }
        return value;
    }

    public static long byte2longLS(byte[] value) {
        long sum = 0;
        int shift = 0;
        for (byte b : value) {
            // Little-endian: byte i lands at bit 8*i, and the 0xFFL mask stops sign extension.
            sum += (b & 0xFFL) << shift;
            shift += Byte.SIZE;
        }
        return sum;
    }

    public static String padRight(String s, int n) {
        return String.format("%1$-" + n + "s", s);
    }
    public static String padLeft(String s, int n) {
        return String.format("%1$" + n + "s", s);
    }

    public static void increment_session_id(){
        Random r = new Random();
        // Creates a new Random on every call; the bound 40000 keeps the value under 65536 for the
        // two-byte form.
        session_id_int = r.nextInt(40000);
    }

    public static byte[] session_id_byte() {
        // Low byte first, then high byte.
        byte b0 = (byte)(session_id_int & 0x000000ff);
        byte b1 = (byte)((session_id_int >> 8 ) & 0x000000ff);
        return new byte[]{b0,b1};
    }

    public static byte bitsToByteBE(Boolean[] aBoolArray) {
        Log.d("bits","Bitties : " + aBoolArray[0]);
        // Element 0 becomes the most significant bit; the array needs eight non-null elements,
        // since a null fails on unboxing.
        return (byte) ( (aBoolArray[0]  ? 0x80 : 0x00) |
                (aBoolArray[1]  ? 0x40 : 0x00) |
                (aBoolArray[2]  ? 0x20 : 0x00) |
                (aBoolArray[3]  ? 0x10 : 0x00) |
                (aBoolArray[4]  ? 0x08 : 0x00) |
                (aBoolArray[5]  ? 0x04 : 0x00) |
                (aBoolArray[6]  ? 0x02 : 0x00) |
                (aBoolArray[7]  ? 0x01 : 0x00)
        );
    }
    public static Boolean[] byteToBitsBE(byte x) {
        return new Boolean[] {
                (x & 0x80) == 0x80,
                (x & 0x40) == 0x40,
                (x & 0x20) == 0x20,
                (x & 0x10) == 0x10,
                (x & 0x08) == 0x08,
                (x & 0x04) == 0x04,
                (x & 0x02) == 0x02,
                (x & 0x01) == 0x01
        };
    }
    // Reflected CRC-16 over the first length bytes, result inverted
    public static int crc16DSTAR(byte[] bytes, int length) {
        // Each input byte is XORed into the low bits, then shifted out one bit at a time, applying
        // POLYNOMIAL whenever a 1 bit leaves.
        int crc = PRESET_VALUE;
        for (int i = 0; i < length; i++) {
            crc ^= bytes[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x0001) != 0)
                    crc = crc >> 1 ^ POLYNOMIAL;
                else
                    crc = crc >> 1;
            }
        }
        // The mask drops the high bits that ~ sets on the int, leaving 0..65535.
        return (~crc) & 0xFFFF;
    }

    private static byte[] intToByteArray(int value) {
        byte[] b = new byte[4];
        // Little-endian: the least significant byte goes first.
        b[0] = (byte) (value & 0xFF);
        b[1] = (byte) ((value >> 8) & 0xFF);
        b[2] = (byte) ((value >> 16) & 0xFF);
        b[3] = (byte) ((value >> 24) & 0xFF);
        return b;
    }

    public static byte[] shortToByteArray(short value) {
        byte[] ret = new byte[2];
        ret[0] = (byte)( value     & 0xff);
        // The >>> on a short works on its sign-extended int, so the mask is needed to keep just
        // the high byte.
        ret[1] = (byte)((value>>>8)& 0xff);
        return ret;
    }

}
