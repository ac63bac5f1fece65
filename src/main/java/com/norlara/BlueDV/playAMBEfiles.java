/*
 * Speaks a text string as D-STAR voice. It cuts nine-byte AMBE frames out of a raw resource and
 * queues them through fromInternetHandler at a 20 ms pace. ambeTalk loads the resource into music;
 * playString then frames the transmission with a header, BOT and EOT, and sends each character
 * through lookupAMBE to play. play indexes into music, so ambeTalk has to run before playString.
 */
package com.norlara.BlueDV;

import android.content.res.Resources;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

    public class playAMBEfiles {

        /**
         * Whole raw resource after ambeTalk; null before that.
         */
        byte[] music;
        /**
         * Counts frames queued in the current playString; it is only logged and is reset at both
         * ends of playString.
         */
        int session_counter = 0;
        /**
         * Position within a 21-frame group; play passes true to addDSTAR9BytesVoice when it is 0.
         */
        int small_counter = 0;

    public void ambeTalk(View v) {


        Resources res = v.getResources();
        InputStream in_s = res.openRawResource(R.raw.en_us);

        try {
            Log.d("AMBEspeak", Integer.toString(in_s.available()));

            // The buffer is sized from available() and the read loop reads into it directly, so
            // play sees the resource bytes in music.
            music = new byte[in_s.available()];
            ByteArrayOutputStream out = new ByteArrayOutputStream();


            try {
                int n = 0;
                while ((n = in_s.read(music)) != -1)
                {

                    out.write(music, 0, n);
                    Log.d("ambetalk",Integer.toString(n));


                }

                out.close();
                in_s.close();
            }
            catch (IOException e){
                Log.d("error", "Exception error");
            }

            StringBuilder sb = new StringBuilder();

            // Builds a space-separated hex dump of every byte, for the log only.
            for (byte b : music)
            {
                sb.append(String.format("%02X ", b));


            }


            Log.d("ambetalk", sb.toString());

        } catch (IOException e) {
            e.printStackTrace();
        }


    }



    public void playString(String text) {

        SystemClock.sleep(1000);

        // header of the spoken transmission: own repeater, CQ, own call
        MainActivity.DCSinfo.setRecvRptCall2(MainActivity.DCSinfo.getMy().substring(0,7)+"G");
        // getMy() must be at least seven characters or substring throws. RPT2 is the first seven
        // characters plus "G"; RPT1 is the same seven plus the repeater module.
        MainActivity.DCSinfo.setRecvRptCall1(MainActivity.DCSinfo.getMy().substring(0, 7)
                + MainActivity.DCSinfo.getRepeaterModule());
        MainActivity.DCSinfo.setRecvYourCall("CQCQCQ  ");
        MainActivity.DCSinfo.setRecvMyCall1(MainActivity.DCSinfo.getMy());
        MainActivity.DCSinfo.setRecvMyCall2("    ");

        Log.d("playAMBE", MainActivity.DCSinfo.getMy().substring(0,7)+MainActivity.DCSinfo.getRepeaterModule());
        session_counter = 0;
        small_counter = 0;

        // Nothing is sent while internet audio is streaming or while no device is connected; the
        // counters are still reset below.
        if (!MainActivity.DCSinfo.isStreamingFromInternet && MainActivity.DCSinfo.isDeviceConnected()) {

            fromInternetHandler.BOT();

            // Characters play in order, and small_counter is not reset between them, so the
            // 21-frame grouping runs across the whole string.
            for (int i = 0; i <= text.length() - 1; i++) {

                lookupAMBE(text.charAt(i));


            }



            Log.d("playAMBEString",text);

            fromInternetHandler.EOT();


        }

        session_counter = 0;
        small_counter = 0;
    }


    public void lookupAMBE(char ch) {

        Log.d("playAMBEchar",String.valueOf(ch));


        // Each case gives a start frame and a length for play. Any character without a case, such
        // as a lowercase letter or a space, plays nothing.
        switch (ch) {
            case '0':
                play(89, 20);
                break;
            case '1':
                play(146, 20);
                break;
            case '2':
                play(202, 20);
                break;
            case '3':
                play(246, 20);
                break;
            case '4':
                play(294, 20);
                break;
            case '5':
                play(345, 20);
                break;
            case '6':
                play(409, 20);
                break;
            case '7':
                play(466, 20);
                break;
            case '8':
                play(521, 20);
                break;
            case '9':
                play(568, 20);
                break;
            case 'A':
                play(833, 15);
                break;
            case 'B':
                play(870, 17);
                break;
            case 'C':
                play(938, 17);
                break;
            case 'D':
                play(1009, 17);
                break;
            case 'E':
                play(1076, 17);
                break;
            case 'F':
                play(1148, 17);
                break;
            case 'G':
                play(1221, 17);
                break;
            case 'H':
                play(1290, 17);
                break;
            case 'I':
                play(1363, 17);
                break;
            case 'J':
                play(1432, 17);
                break;
            case 'K':
                play(1510, 17);
                break;
            case 'L':
                play(1578, 17);
                break;
            case 'M':
                play(1644, 17);
                break;
            case 'N':
                play(1715, 17);
                break;
            case 'O':
                play(1785, 17);
                break;
            case 'P':
                play(1858, 17);
                break;
            case 'Q':
                play(1927, 17);
                break;
            case 'R':
                play(1993, 17);
                break;
            case 'S':
                play(2063, 17);
                break;
            case 'T':
                play(2139, 18);
                break;
            case 'U':
                play(2208, 17);
                break;
            case 'V':
                play(2273, 17);
                break;
            case 'W':
                play(2344, 17);
                break;
            case 'X':
                play(2421, 17);
                break;
            case 'Y':
                play(2489, 17);
                break;
            case 'Z':
                play(2561, 17);
                break;
            case '@':
                play(2710, 25);
                break;
            case '#':
                play(2779, 18);
                break;
            case '$':
                play(2872, 30);
                break;
            case '!':
                play(2637, 14);
                break;

        }

    }


    public void play(int startpos, int length){



        Log.d("playAMBE","Startpos : " + Integer.toString(startpos) + ": length : " + Integer.toString(length));



        // The whole character is skipped while the QSO is receiving.
        if (MainActivity.qso.qsostatus() != QsoStatus.QSOSTATUS.RX) {

        // The bound is inclusive, so play sends length*2+1 frames; length 20 gives 41.
        for (int b = 0; b <= ((length*2)); b++) {

            byte[] salida = new byte[9];


            // 9-byte AMBE frames after a 4-byte file header
            int start = (startpos * 9) + 4 + (b * 9);
            Log.d("playAMBE",Integer.toString(start));

            salida[0] = music[start];
            salida[1] = music[start+1];
            salida[2] = music[start+2];
            salida[3] = music[start+3];
            salida[4] = music[start+4];
            salida[5] = music[start+5];
            salida[6] = music[start+6];
            salida[7] = music[start+7];
            salida[8] = music[start+8];



                //Add to buffer

                if (small_counter == 0) {

                    fromInternetHandler.addDSTAR9BytesVoice(salida, true);

                } else {

                    fromInternetHandler.addDSTAR9BytesVoice(salida, false);

                }



            // If internet streaming starts, the method returns after queueing the current frame,
            // before the counters advance.
            if (MainActivity.DCSinfo.isStreamingFromInternet) {

                Log.d("playambe", "Is STREAMING from internet");
                return;
            }

                Log.d("playambe","Session counter : " + session_counter);

                // 20 ms between frames sets the playback pace.
                SystemClock.sleep(20);
                session_counter = session_counter + 1;
                Log.d("AMBEplayniet", Integer.toString(++small_counter));
                // Wraps the counter after 21 frames, so frames 0, 21, 42 and so on are queued with
                // true.
                if (small_counter == 21) {
                    small_counter = 0;

            }
        }

        }

    }


    }
