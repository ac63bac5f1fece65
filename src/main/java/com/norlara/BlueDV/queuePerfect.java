/*
 * Wraps a bounded byte-array queue and a worker thread that runs while the running flag is set.
 * The worker blocks until the first array arrives. It then loops, moving timeOld forward each time
 * at least 19 ms (D-STAR) or 59 ms (DMR, Fusion) have passed, depending on information.modus.
 * start and stop control the worker through the flag.
 */
package com.norlara.BlueDV;

import android.util.Log;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class queuePerfect implements Runnable{

    private Thread t;
    private String threadName;
    private long timeNow = 0;
    private long timeOld = 0;
    private volatile boolean running = true;

    //Create	a	queue	on	construction
    protected BlockingQueue<byte[]> queue = new ArrayBlockingQueue<byte[]>(1024);

    queuePerfect(String name) {

        threadName = name;
        Log.d("LLL","Running " );

    }

    /**
     * ArrayBlockingQueue.add throws IllegalStateException when all 1024 slots are full, rather
     * than waiting.
     */
    public void add(byte[] data){

        queue.add(data);

    }



    public void run() {

        byte[] rawData = null;
        try {

            // wait for the first element
            rawData = queue.take();

        } catch (InterruptedException e) {

            e.printStackTrace();

        }

        //Repeat until stopped
        while (running) {

            timeNow = System.currentTimeMillis();

            switch (information.modus) {
                case DSTAR:

                    // The loop re-reads the clock without blocking, so timeOld advances on the
                    // first pass after each interval ends.
                    if ((timeNow-timeOld) >= 19) {

                        timeOld = timeNow;
                    }

                    break;
                case DMR:

                    if (timeNow-timeOld >=  59) {

                        timeOld = timeNow;
                    }

                    break;
                case FUSION:

                    if (timeNow-timeOld >=  59) {

                        timeOld = timeNow;
                    }

                    break;


            }
        }

    }



    /**
     * (Re)start the queue; a new thread is created when none is running
     */
    public void start() {
        running=true;
        // A thread that is still alive is reused, so start twice in a row creates only one worker.
        if (t == null || !t.isAlive()) {
            t = new Thread(this, threadName);
            t.start();
        }
    }


    /**
     * Stop the queue
     */
    public void stop() {
        // running is volatile, so the worker sees this on its next check; if the worker is still
        // waiting for the first element, it keeps waiting.
        this.running=false;
    }

}
