/*
 * Watches voice frames for DTMF key tones and turns a finished key sequence into a reflector
 * connect or disconnect. add copies nine bytes of each frame into AMBE and passes them to testme.
 * testme checks a fixed bit signature, decodes the key from four symbol bits and debounces it into
 * m_data. After 100 non-tone frames, or when asked to end, testme hands the buffered keys to
 * process_DTMF, which builds a DCS or REF name and calls MainActivityFragment. All of this state
 * lives in instance fields, so frames must reach one instance in order.
 */
package com.norlara.BlueDV;

import android.util.Log;

public class DTMF {

    /**
     * Scratch buffer reused and overwritten by every add call.
     */
    byte[] AMBE = new byte[9];

    int zeroCounter = 0;
    int oneCounter = 0;
    int twoCounter = 0;

    /**
     * Keys accepted since the last flush; process_DTMF reads it and it is then emptied.
     */
    StringBuilder m_data = new StringBuilder();
    /**
     * Passed by add as testme's newst; when true, testme skips detection and flushes m_data.
     */
    boolean endFrame = false;
    boolean m_pressed; //!< true if in middle of pressing a button
    int m_pressCount; //!< Counts number of times current character has been detected
    int m_lastChar; //!< Last character detected
    int m_releaseCount; //!< Counter for delaying release time


    // A frame carries a DTMF tone when its bits under DTMF_MASK equal DTMF_SIG

    byte[] DTMF_MASK = {(byte) 0x82, 0x08, 0x20, (byte) 0x82, 0x00, 0x00, (byte) 0x82, 0x00, 0x00};
    /**
     * The signature equals the mask except at byte 6, where the 0x82 bits must be clear while they
     * must be set in bytes 0 and 3.
     */
    byte[] DTMF_SIG = {(byte) 0x82, 0x08, 0x20, (byte) 0x82, 0x00, 0x00, 0x00, 0x00, 0x00};


    /**
     * The four mask bytes apply to frame bytes 4, 5, 7 and 8 in that order; each key is the set of
     * these bits that are on.
     */
    byte[] DTMF_SYM_MASK = {0x10, 0x40, 0x08, 0x20}; //!<  DTMF code mask
    byte[] DTMF_SYM0 = {0x00, 0x40, 0x08, 0x20}; //!< 0
    byte[] DTMF_SYM1 = {0x00, 0x00, 0x00, 0x00}; //!< 1
    byte[] DTMF_SYM2 = {0x00, 0x40, 0x00, 0x00}; //!< 2
    byte[] DTMF_SYM3 = {0x10, 0x00, 0x00, 0x00}; //!< 3
    byte[] DTMF_SYM4 = {0x00, 0x00, 0x00, 0x20}; //!< 4
    byte[] DTMF_SYM5 = {0x00, 0x40, 0x00, 0x20}; //!< 5
    byte[] DTMF_SYM6 = {0x10, 0x00, 0x00, 0x20}; //!< 6
    byte[] DTMF_SYM7 = {0x00, 0x00, 0x08, 0x00}; //!< 7
    byte[] DTMF_SYM8 = {0x00, 0x40, 0x08, 0x00}; //!< 8
    byte[] DTMF_SYM9 = {0x10, 0x00, 0x08, 0x00}; //!< 9
    byte[] DTMF_SYMA = {0x10, 0x40, 0x00, 0x00}; //!< A
    byte[] DTMF_SYMB = {0x10, 0x40, 0x00, 0x20}; //!< B
    byte[] DTMF_SYMC = {0x10, 0x40, 0x08, 0x00}; //!< C
    byte[] DTMF_SYMD = {0x10, 0x40, 0x08, 0x20}; //!< D
    byte[] DTMF_SYMS = {0x00, 0x00, 0x08, 0x20}; //!< *
    byte[] DTMF_SYMH = {0x10, 0x00, 0x08, 0x20}; //!< #

    /**
     * The last character selects the form: A to D means a letter module, anything else means a
     * two-digit module. Callers ignore the returned string; the eight spaces mark rejected input.
     */
    private String process_DTMF(String DTMF_code_input) {
        int DTMF_length = DTMF_code_input.trim().length();
        char DTMF_Letter = DTMF_code_input.charAt(DTMF_length - 1);
        int DTMF_NUMBER = 0;
        Log.i("dtmfdecode", Character.toString(DTMF_Letter));

        String CALLING_SIGN = null;

        // A lone '#' disconnects. It then reaches the numeric branch, where substring(1, -1)
        // throws IndexOutOfBounds and the method returns "".
        if (DTMF_length == 1) {
            if (DTMF_code_input.charAt(0) == '#') {
                MainActivityFragment.disconnectReflector();
            }
        }

        //if last letter is A B C D -- process as direct reflector and module


        if (DTMF_Letter == 'A' || DTMF_Letter == 'B' || DTMF_Letter == 'C' || DTMF_Letter == 'D') {

            // For "*A" the middle substring is empty and parseInt rejects it, so only three or
            // four characters connect. For example, "D12B" gives "DCS012 B".
            if (DTMF_length < 2) {
                return "        ";
            } else if (DTMF_length > 4) {
                return "        ";
            }


            Log.i("dtmfdecode", DTMF_code_input.substring(1, DTMF_length - 1));

            try {
                DTMF_NUMBER = Integer.parseInt(DTMF_code_input.substring(1, DTMF_length - 1));
            } catch (NumberFormatException e) {
                return "        ";
            }


            // Only a leading 'D' or '*' connects. The unspaced name is only logged;
            // connectReflector gets the name with a space before the module.
            if (DTMF_code_input.charAt(0) == 'D') {
                String dverson10 = "DCS" + String.format("%03d", DTMF_NUMBER) + DTMF_code_input.substring(DTMF_length - 1, DTMF_length);
                Log.i("dtmfdecoded1", dverson10);

                String dverson = "DCS" + String.format("%03d", DTMF_NUMBER) + " " + DTMF_code_input.substring(DTMF_length - 1, DTMF_length);
                Log.i("DTMFje", dverson);

                Log.i("dtmfdecoded", "Sending connect to : " + dverson);

                MainActivityFragment.connectReflector(dverson);


            }
            if (DTMF_code_input.charAt(0) == '*') {
                String dverson10 = "REF" + String.format("%03d", DTMF_NUMBER) + DTMF_code_input.substring(DTMF_length - 1, DTMF_length);
                Log.i("dtmfdecoded1", dverson10);

                String dverson = "REF" + String.format("%03d", DTMF_NUMBER) + " " + DTMF_code_input.substring(DTMF_length - 1, DTMF_length);
                Log.i("dtmfdecoded", "Sending connect to : " + dverson);

                MainActivityFragment.connectReflector(dverson);

            }


        } else {

            int DTMF_MODULE;
            try {
                // Numeric form: the last two characters are the module number and the digits
                // between them and the first character are the reflector, so "*01202" gives
                // "REF012 B". A module that is not two digits, or above 25, connects nothing.
                DTMF_NUMBER = Integer.parseInt(DTMF_code_input.substring(1, DTMF_length - 2));
                // "*1201" gives number 12 and module 1, so "REF012 A". "*12" leaves an empty
                // number and returns spaces. Two parsed digits cannot be negative, so
                // getCharForNumber only sees 0 to 99.
                DTMF_MODULE = Integer.parseInt(DTMF_code_input.substring(DTMF_length - 2, DTMF_length));
                if (getCharForNumber(DTMF_MODULE) == null) return "        ";
            } catch (NumberFormatException e) {
                return "        ";
            } catch (IndexOutOfBoundsException e) {
                return "";
            }

            if (DTMF_code_input.charAt(0) == 'D') {
                // 0 maps to X and 1 to A.
                String dverson10 = "DCS" + String.format("%03d", DTMF_NUMBER) + this.getCharForNumber(DTMF_MODULE);
                Log.i("dtmfdecoded2", dverson10);

                String dverson = "DCS" + String.format("%03d", DTMF_NUMBER) + " " + this.getCharForNumber(DTMF_MODULE);
                Log.i("DTMFje2", dverson);

                Log.i("dtmfdecoded", "Sending connect to : " + dverson);

                MainActivityFragment.connectReflector(dverson);
            }
            if (DTMF_code_input.charAt(0) == '*') {
                String dverson10 = "REF" + String.format("%03d", DTMF_NUMBER) + this.getCharForNumber(DTMF_MODULE);
                Log.i("dtmfdecoded2", dverson10);

                String dverson = "REF" + String.format("%03d", DTMF_NUMBER) + " " + this.getCharForNumber(DTMF_MODULE);
                Log.i("dtmfdecoded", "Sending connect to : " + dverson);

                MainActivityFragment.connectReflector(dverson);
            }


            // Pads the whole key string on the right to eight characters; it is only logged.
            CALLING_SIGN = String.format("%1$-8s", DTMF_code_input);
            Log.i("CCS", "DTMF code2 found :" + CALLING_SIGN + ":");


            Log.i("CCS", "DTMF code found : " + CALLING_SIGN);
        }
        return "";
    }

    /**
     * Values 1 to 25 give A to Y, 0 gives X, and anything above 25 gives null, which callers treat
     * as rejected.
     */
    private String getCharForNumber(int i) {

        char[] alphabet = "XABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

        if (i > 25) {
            return null;
        }
        return Character.toString(alphabet[i]);
    }


    /**
     * aframe needs at least 17 bytes; bytes 8 to 16 become the nine AMBE bytes.
     */
    public void add(byte[] aframe) {

        AMBE[0] = aframe[8];
        AMBE[1] = aframe[9];
        AMBE[2] = aframe[10];
        AMBE[3] = aframe[11];
        AMBE[4] = aframe[12];
        AMBE[5] = aframe[13];
        AMBE[6] = aframe[14];
        AMBE[7] = aframe[15];
        AMBE[8] = aframe[16];
        testme(AMBE, endFrame);

    }


    /**
     * Returns true only for a signature frame whose symbol bits match a key. Tone frames return
     * early, so only non-tone frames, or newst, reach the flush and release code below.
     */
    public boolean testme(byte[] frame, boolean newst) {

        if (!newst) {
            if ((frame[0] & DTMF_MASK[0]) == DTMF_SIG[0] && (frame[1] & DTMF_MASK[1]) == DTMF_SIG[1] &&
                    (frame[2] & DTMF_MASK[2]) == DTMF_SIG[2] && (frame[3] & DTMF_MASK[3]) == DTMF_SIG[3] &&
                    (frame[4] & DTMF_MASK[4]) == DTMF_SIG[4] && (frame[5] & DTMF_MASK[5]) == DTMF_SIG[5] &&
                    (frame[6] & DTMF_MASK[6]) == DTMF_SIG[6] && (frame[7] & DTMF_MASK[7]) == DTMF_SIG[7] &&
                    (frame[8] & DTMF_MASK[8]) == DTMF_SIG[8]) {

                // the four symbol bits select the pressed key
                int sym0 = frame[4] & DTMF_SYM_MASK[0];
                int sym1 = frame[5] & DTMF_SYM_MASK[1];
                int sym2 = frame[7] & DTMF_SYM_MASK[2];
                int sym3 = frame[8] & DTMF_SYM_MASK[3];

                int current_DTMF_Character;

                // Bits 0x10, 0x00, 0x08, 0x20 give '#'. A signature frame matching none of the
                // sixteen patterns yields a space, meaning no key.
                if (sym0 == DTMF_SYM0[0] && sym1 == DTMF_SYM0[1] && sym2 == DTMF_SYM0[2] && sym3 == DTMF_SYM0[3]) {
                    current_DTMF_Character = 0x30;
                } else if (sym0 == DTMF_SYM1[0] && sym1 == DTMF_SYM1[1] && sym2 == DTMF_SYM1[2] && sym3 == DTMF_SYM1[3]) {
                    current_DTMF_Character = 0x31;
                } else if (sym0 == DTMF_SYM2[0] && sym1 == DTMF_SYM2[1] && sym2 == DTMF_SYM2[2] && sym3 == DTMF_SYM2[3]) {
                    current_DTMF_Character = 0x32;
                } else if (sym0 == DTMF_SYM3[0] && sym1 == DTMF_SYM3[1] && sym2 == DTMF_SYM3[2] && sym3 == DTMF_SYM3[3]) {
                    current_DTMF_Character = 0x33;
                } else if (sym0 == DTMF_SYM4[0] && sym1 == DTMF_SYM4[1] && sym2 == DTMF_SYM4[2] && sym3 == DTMF_SYM4[3]) {
                    current_DTMF_Character = 0x34;
                } else if (sym0 == DTMF_SYM5[0] && sym1 == DTMF_SYM5[1] && sym2 == DTMF_SYM5[2] && sym3 == DTMF_SYM5[3]) {
                    current_DTMF_Character = 0x35;
                } else if (sym0 == DTMF_SYM6[0] && sym1 == DTMF_SYM6[1] && sym2 == DTMF_SYM6[2] && sym3 == DTMF_SYM6[3]) {
                    current_DTMF_Character = 0x36;
                } else if (sym0 == DTMF_SYM7[0] && sym1 == DTMF_SYM7[1] && sym2 == DTMF_SYM7[2] && sym3 == DTMF_SYM7[3]) {
                    current_DTMF_Character = 0x37;
                } else if (sym0 == DTMF_SYM8[0] && sym1 == DTMF_SYM8[1] && sym2 == DTMF_SYM8[2] && sym3 == DTMF_SYM8[3]) {
                    current_DTMF_Character = 0x38;
                } else if (sym0 == DTMF_SYM9[0] && sym1 == DTMF_SYM9[1] && sym2 == DTMF_SYM9[2] && sym3 == DTMF_SYM9[3]) {
                    current_DTMF_Character = 0x39;
                } else if (sym0 == DTMF_SYMA[0] && sym1 == DTMF_SYMA[1] && sym2 == DTMF_SYMA[2] && sym3 == DTMF_SYMA[3]) {
                    current_DTMF_Character = 0x41;
                } else if (sym0 == DTMF_SYMB[0] && sym1 == DTMF_SYMB[1] && sym2 == DTMF_SYMB[2] && sym3 == DTMF_SYMB[3]) {
                    current_DTMF_Character = 0x42;
                } else if (sym0 == DTMF_SYMC[0] && sym1 == DTMF_SYMC[1] && sym2 == DTMF_SYMC[2] && sym3 == DTMF_SYMC[3]) {
                    current_DTMF_Character = 0x43;
                } else if (sym0 == DTMF_SYMD[0] && sym1 == DTMF_SYMD[1] && sym2 == DTMF_SYMD[2] && sym3 == DTMF_SYMD[3]) {
                    current_DTMF_Character = 0x44;
                } else if (sym0 == DTMF_SYMS[0] && sym1 == DTMF_SYMS[1] && sym2 == DTMF_SYMS[2] && sym3 == DTMF_SYMS[3]) {
                    current_DTMF_Character = 0x2a;
                } else if (sym0 == DTMF_SYMH[0] && sym1 == DTMF_SYMH[1] && sym2 == DTMF_SYMH[2] && sym3 == DTMF_SYMH[3]) {
                    current_DTMF_Character = 0x23;
                } else {
                    current_DTMF_Character = 0x20;
                }

                // a character is only taken after it was seen in several frames in a row

                if (current_DTMF_Character == m_lastChar) {                                 // detects unique chars and buffers same characters
                    // A new character starts at count 0, so it is accepted on its fourth identical
                    // frame in a row.
                    m_pressCount++;                                                            // if same as last add to count
                } else {
                    m_lastChar = current_DTMF_Character;
                    m_pressCount = 0;                                                            // set zero if changed
                }


                // m_pressed blocks repeats while a key is held. Only a non-tone frame reaching the
                // bottom clears it, so a held key adds one character.
                if ((current_DTMF_Character != 0x20) && (!m_pressed)) {
                    if (m_pressCount >= 3) {                                                     // wait until we have 3 characters the same

                        m_data.append((char) current_DTMF_Character);                            // before we process it
                        // Restarts the 100-frame timeout from the accepted key.
                        m_releaseCount = 0;
                        m_pressed = true;
                        Log.i("DTMF20", String.valueOf((char) current_DTMF_Character));


                    }
                }

                return current_DTMF_Character != 0x20;
            }
        }

//*** timeout to send the complete string. After 100 frame loops all characters are sent
        if (newst || m_releaseCount >= 100) {
            // When m_data is empty the counter keeps climbing, and it restarts only when the next
            // key is accepted. For example, "*01202" followed by 100 silent frames connects to
            // REF012 B.
            if (m_data.length() > 0) {
                Log.i("DTMF20", m_data.toString());

                process_DTMF(m_data.toString());
                //*** process complete string
                m_data.setLength(0);
                m_releaseCount = 0;
            }
        }

//*** run release counter
        m_pressed = false;

//*** no tone: set presscount 0, last character space, wait until next character pressed
        m_releaseCount++;
        m_pressCount = 0;
        // Because a key frame never equals the space, the next key frame always restarts the press
        // count at 0.
        m_lastChar = 0x20;


        return false;

    }
}
