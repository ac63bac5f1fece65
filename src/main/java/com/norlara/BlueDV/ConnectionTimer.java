/*
 * Watches reflector traffic on a polling thread: callers call resetTime on each bit of traffic,
 * and once more than 20000 ms pass while linked, it disconnects the DCS, REF or XRF reflector and
 * ends. Call resetTime before start, because pingTimer begins at 0 and the first check would
 * otherwise time out at once.
 */
package com.norlara.BlueDV;

import android.util.Log;

/**
 * Thread class that checks the timer and disconnects from the reflector after there hasn't been any traffic for 20 seconds
 *
 */

public class ConnectionTimer extends Thread {
    public static final String TAG = "ConnectionTimer";
    /**
     * Static, so every instance shares one flag: the constructor sets it back to true, and
     * stopRunning on any instance stops them all.
     */
    public static boolean running = true;
    int timeoutTimer = 20000;
    long pingTimer, idleTime;
    public ConnectionTimer() {
        super("ConnectionTimer-Robin-Thread");
        running = true;

    }

    public void stopRunning(){
        running = false;
    }

    public void run() {
        while (running) {
            try {
                sleep(10);
            } catch (InterruptedException ignore) {
            }
            idleTime = System.currentTimeMillis() - pingTimer;

            // While not linked, an overdue timer only keeps the loop polling every 10 ms.
            if(idleTime> timeoutTimer) {
                if (MainActivity.DCSinfo.getLinked()){
                    Log.d(TAG, "Timeout. Sending UDP disconnect to reflectors");
                    if (MainActivity.DCSinfo.getReflectorType().equals("DCS")) {
                        MainActivity.dcs.Disconnect_reflector();
                        MainActivityFragment.disconnectReflector();
                    }
                    if (MainActivity.DCSinfo.getReflectorType().equals("REF")) {
                        MainActivity.dplus.unlink_DPLUS();
                        MainActivity.dplus.kick_DPLUS();
                        MainActivityFragment.disconnectReflector();
                    }
                    if (MainActivity.DCSinfo.getReflectorType().equals("XRF")) {
                        MainActivity.dplus.unlink_DPLUS();
                        MainActivity.dplus.kick_DPLUS();
                        MainActivityFragment.disconnectReflector();
                    }
                    running = false;
                }
            }
        }
    }

    public void resetTime(){
        Log.d(TAG, "reset Timer");
        pingTimer = System.currentTimeMillis();
    }

    public static final int MESSAGE_STATE_CHANGE3 = 3;
}
