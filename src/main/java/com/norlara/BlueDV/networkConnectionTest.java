/*
 * Runs a background thread that pings one host again and again with the system ping tool. It sends
 * the average round-trip time, in whole milliseconds, to a Handler as STATUS_PING. Each cycle runs
 * a ten-packet ping, waits for it to exit, parses the summary line and pauses one second. The
 * static mRun flag, cleared by killme or disconnect, ends the loop after the current cycle.
 */
package com.norlara.BlueDV;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class networkConnectionTest extends Thread {

    private final Handler networkConnectionTestHandler;
    public static final int CLEAR_SCREEN                = 6;
    public static final int STATUS_PING                 = 1;
    public static final int STATUS_CONNECTED            = 2;
    public static final int STATUS_DISCONNECTED         = 3;
    public static final int STATUS_REFUSED              = 4;
    public static final int STATUS_ERROR                = 5;
    private String hostName;


    /**
     * Static, so one flag covers every instance: killme, or disconnect on any instance, stops all
     * running ping threads.
     */
    public static Boolean mRun = true;

    public networkConnectionTest(Handler networkConnectionTestHandler, String hostName) {

        super("ping");
        this.networkConnectionTestHandler = networkConnectionTestHandler;
        this.hostName = hostName;

    }

    @Override
    public void run(){

        // Set again when the thread starts, so a killme issued before that point is overwritten.
        mRun = true;


        while(mRun) {

            String pingResponseLine;
            int status = -1;

            Runtime runtime = Runtime.getRuntime();
            try {

                Process mIpAddrProcess = runtime.exec("/system/bin/ping -c 10 " + hostName);
                synchronized (mIpAddrProcess) {
                    Thread.sleep(1000);
                }

                // Blocks until the ping command finishes. A nonzero exit skips parsing, so nothing
                // is sent for that cycle.
                int mExitValue = mIpAddrProcess.waitFor();
                System.out.println(" mExitValue " + mExitValue);

                if (mExitValue == 0) {
                    InputStreamReader mInputStreamReader = new InputStreamReader(mIpAddrProcess.getInputStream());
                    BufferedReader mBufferedReader = new BufferedReader(mInputStreamReader);

                    while ((pingResponseLine = mBufferedReader.readLine()) != null) {

                        // summary line "rtt min/avg/max/mdev = a/b/c/d ms": report the average
                        if(pingResponseLine.startsWith("rtt")) {
                            Log.d("ping2","["+pingResponseLine.split("=")[1].split("/")[1].trim()+"]");

                            try {

                                // Example: for "rtt min/avg/max/mdev = 12.3/45.6/78.9/4.5 ms", the
                                // text after '=' is split on '/'; index 1 is "45.6", which is
                                // parsed and truncated to 45 and sent as arg1.
                                status = safeLongToInt(((long) Double.parseDouble(pingResponseLine.split("=")[1].split("/")[1]
                                        .trim())));
                                networkConnectionTestHandler.obtainMessage(STATUS_PING, status, -1).sendToTarget();


                            } catch (NumberFormatException error) {
                                Log.d("ping", "Parse error"+error);

                            }
                        }

                    }

                } else {
                    Log.d("ping", "Ping to hostname lost");
                }
                mIpAddrProcess.destroy(); // ended; frees its streams

                sleep(1000);

                // disconnect has already posted CLEAR_SCREEN, so a stop through disconnect
                // produces the message twice.
                if (!mRun) {
                    networkConnectionTestHandler.obtainMessage(CLEAR_SCREEN, -1, -1).sendToTarget();

                }

            } catch (InterruptedException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();

            }

        }

    }



    public static void killme() {

        mRun=false;
    }

    public void disconnect() {
        mRun = false;
        networkConnectionTestHandler.obtainMessage(CLEAR_SCREEN, -1, -1).sendToTarget();
    }

    /**
     * Returns 0 rather than a wrapped value when l is outside int range. For example, 3000000000L
     * casts to -1294967296, which differs from l, so the method returns 0.
     */
    public static int safeLongToInt(long l) {
        int i = (int)l;
        if ((long)i != l) {
            return 0;
        }

        return i;
    }

}
