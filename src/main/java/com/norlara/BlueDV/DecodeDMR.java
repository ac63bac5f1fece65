package com.norlara.BlueDV;

/**
 * Bit-level parity helpers working on Boolean arrays. Every element read must be non-null, or
 * unboxing throws NullPointerException.
 */
public class DecodeDMR {

    //Add A Hamming 15 11 3;
    //P(0) = C(0) + C(1) + C(2) + C(3) + C(5) + C(7) + C(8)
    //P(1) = C(1) + C(2) + C(3) + C(4) + C(6) + C(8) + C(9)
    //P(2) = C(2) + C(3) + C(4) + C(5) + C(7) + C(9) + C(10)
    //P(3) = C(0) + C(1) + C(2) + C(4) + C(6) + C(7) + C(10)
    public static Boolean[] encodehamming15113(Boolean[] input) {
        // Writes the four parity bits into input[11] to input[14] and returns the same array.
        // Needs length 15 with indices 0 to 10 set.
        input[11] = input[0] ^ input[1] ^ input[2] ^ input[3] ^ input[5] ^ input[7] ^ input[8];
        input[12] = input[1] ^ input[2] ^ input[3] ^ input[4] ^ input[6] ^ input[8] ^ input[9];
        input[13] = input[2] ^ input[3] ^ input[4] ^ input[5] ^ input[7] ^ input[9] ^ input[10];
        input[14] = input[0] ^ input[1] ^ input[2] ^ input[4] ^ input[6] ^ input[7] ^ input[10];
        return input;
    }

    // Hamming 13,9,3 parity bits of the first 9 input bits
    public static Boolean[] hamming1393(Boolean[] input) {
        // Returns only the 4 parity bits, not the 13-bit word. Reads input[0] to input[8].
        Boolean[] output = new Boolean[4];
        output[0] = input[0] ^ input[1] ^ input[3] ^ input[5] ^ input[6];
        output[1] = input[0] ^ input[1] ^ input[2] ^ input[4] ^ input[6] ^ input[7];
        output[2] = input[0] ^ input[1] ^ input[2] ^ input[3] ^ input[5] ^ input[7] ^ input[8];
        output[3] = input[0] ^ input[2] ^ input[4] ^ input[5] ^ input[8];
        return output;
    }

}
