/*
 * Forwards D-STAR data to the modem through MainHandler's MMDVM frame builders. sendEndFrameAMBE
 * uses these same calls to play a whole local transmission: first the receive fields are set, then
 * BOT, then 44 null voice frames, and finally EOT.
 */
package com.norlara.BlueDV;

import android.util.Log;

public class fromInternetHandler {
    private static final String TAG = "fromInternetHandler";
    private static byte smallCounter = 20;


    /**
     * Voice is sent to the modem only when the device is DVMEGARADIO; otherwise it is dropped.
     */
    public static void addDSTAR(byte[] frame) {
        switch (information.m_device) {
            case DVMEGARADIO:
                MainHandler.makeDSTARVoiceMMDVM(frame);
                break;
            default:
                break;
        }
    }

    public static void addDSTAR9BytesVoice(byte[] frame, boolean header) {
        MainHandler.makeDSTARVoiceWithoutDataMMDVM(frame, header);
    }

    public static void BOT() {
        MainHandler.makeDSTARHeaderMMDVM();
    }

    public static void EOT() {
        MainHandler.makeDSTARStopMMDVM();
    }


    public static void sendEndFrameAMBE() {

        Log.d("fromInternetHandler", "[" + MainActivity.DCSinfo.getMy().substring(0, 6) + " " + MainActivity.DCSinfo.getRepeaterModule() + "]");
        Log.d("fromInternetHandler", "[" + MainActivity.DCSinfo.getMy() + "]");

        // RPT2 becomes the first six characters of the own call, a space and the module letter.
        MainActivity.DCSinfo.setRecvRptCall2((MainActivity.DCSinfo.getMy().substring(0, 6)) + " " + MainActivity.DCSinfo.getRepeaterModule());

        MainActivity.DCSinfo.setRecvRptCall1("       G");
        MainActivity.DCSinfo.setRecvYourCall("        ");
        MainActivity.DCSinfo.setRecvMyCall1(MainActivity.DCSinfo.getMy());
        MainActivity.DCSinfo.setRecvMyCall2("    ");

        // The receive fields above are set before BOT runs.
        fromInternetHandler.BOT();
        int frameCounter = 0;

        for (int index = 0; index < 44; index++) {
            // frameCounter cycles through 0..20, so the header flag is true at indexes 0, 21 and
            // 42: three of the 44 frames.
            if (frameCounter == 0) {
                fromInternetHandler.addDSTAR9BytesVoice(dcsInfo.NULL_FRAME_DATA_BYTES_VOICE, true);
            } else {
                fromInternetHandler.addDSTAR9BytesVoice(dcsInfo.NULL_FRAME_DATA_BYTES_VOICE, false);
            }

            frameCounter++;
            Log.d("AMBEplayniet", Integer.toString(frameCounter));
            if (frameCounter == 21) frameCounter = 0;
        }

        fromInternetHandler.EOT();


    }

}
