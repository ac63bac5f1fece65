package com.norlara.BlueDV;

/**
 * DMR Reed-Solomon (12,9) code over GF(2^8), field polynomial 0x11D, generator
 * g(x) = (x+a)(x+a^2)(x+a^3) = x^3 + 0x0E x^2 + 0x38 x + 0x40. The nine data bytes are the
 * coefficients of x^11 down to x^3, byte 0 highest. No data-type mask is applied here; the callers
 * XOR the parity with 0x96 themselves.
 */
public class RS129 {

    private static final int G2 = 0x0E;
    private static final int G1 = 0x38;
    private static final int G0 = 0x40;

    /**
     * Returns a fresh array of three parity bytes: [0] is the x^0 coefficient (sent last), [1] the
     * x^1 and [2] the x^2 coefficient (sent first). Only the first nine input bytes are read.
     */
    public static byte[] Encode_RS129(byte[] data) {
        int[] p = parity(data);
        return new byte[]{(byte) p[0], (byte) p[1], (byte) p[2]};
    }

    /**
     * True when bytes 9, 10 and 11 (x^2, x^1, x^0, mask already removed) are the parity of bytes
     * 0 to 8. Nothing is corrected and the buffer is not changed.
     */
    public static boolean check(byte[] codeword) {
        int[] p = parity(codeword);
        return (codeword[9] & 0xFF) == p[2]
                && (codeword[10] & 0xFF) == p[1]
                && (codeword[11] & 0xFF) == p[0];
    }

    // Remainder of data(x) * x^3 divided by g(x); index i holds the x^i coefficient.
    private static int[] parity(byte[] data) {
        int r2 = 0, r1 = 0, r0 = 0;
        for (int i = 0; i < 9; i++) {
            int feedback = (data[i] & 0xFF) ^ r2;
            r2 = r1 ^ gfMul(feedback, G2);
            r1 = r0 ^ gfMul(feedback, G1);
            r0 = gfMul(feedback, G0);
        }
        return new int[]{r0, r1, r2};
    }

    // Multiplication in GF(2^8) modulo x^8 + x^4 + x^3 + x^2 + 1.
    private static int gfMul(int a, int b) {
        int result = 0;
        while (b != 0) {
            if ((b & 1) != 0) {
                result ^= a;
            }
            a <<= 1;
            if ((a & 0x100) != 0) {
                a ^= 0x11D;
            }
            b >>= 1;
        }
        return result;
    }
}
