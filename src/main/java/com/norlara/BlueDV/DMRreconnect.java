package com.norlara.BlueDV;

import android.util.Log;

import java.util.HashMap;

public class DMRreconnect {

    /**
     * Keys run from 0 in recording order; playDMR reads indices up to size, so a gap in the keys
     * yields a null frame.
     */
    static HashMap<Integer, byte[]> saveVoice = new HashMap<Integer, byte[]>();
    private static int voiceCounter = 0;

    public static void recordDMR(byte[] voiceFrame, byte sourceID) {

        // A frame with 0x41 at offset 3 starts a new recording and clears whatever was kept
        // before; the frames after it are added in order.
        if (voiceFrame[3] == 0x41) { //found the start of a new voice transmission
            saveVoice.clear();
            voiceCounter = 0;

            Log.i("record", "Recording DMR start");
            saveVoice.put(voiceCounter, voiceFrame); //keep the frame for later use
            voiceCounter++;


        } else if (voiceCounter > 0) {
            saveVoice.put(voiceCounter, voiceFrame);
            voiceCounter++;
        }
    }

    public static void playDMR() {
        //re-send all recorded frames in recording order
        Log.i("record", "Recorded voice count : " + Integer.toString(saveVoice.size()));
        for (int i = 0; i < saveVoice.size(); i++) {
            Log.i("record", "Playing DMR");
            byte[] frame = saveVoice.get(i);
            byte[] vcFrame = new byte[33];
            // Resends the 33 bytes after the 4-byte header, with the byte at offset 3 as type; a
            // stored frame shorter than 37 bytes throws here.
            System.arraycopy(frame, 4, vcFrame, 0, 33);

            MainActivity.dmr.makeframe(vcFrame, frame[3]);


        }

    }
}
