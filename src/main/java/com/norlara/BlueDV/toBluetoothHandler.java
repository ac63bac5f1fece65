package com.norlara.BlueDV;

import android.util.Log;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Sends the frames queued with add to the modem, paced like queuePerfect: at least 19 ms (DSTAR)
 * or 59 ms (DMR, FUSION) after the previous frame. The first frame goes at once.
 */
public class toBluetoothHandler extends Thread {

    private static final String TAG = "toBluetoothHandler";

    private final BlockingQueue<byte[]> queue;
    private long timeOld = 0;


    public toBluetoothHandler(ArrayBlockingQueue<byte[]> queue) {
        super("toBluetoothHandler");

        this.queue = queue;
        setDaemon(true);

    }

    /**
     * Never blocks and never throws: a full queue drops the frame, null is ignored.
     */
    public void add(byte[] data) {

        if (data != null && !queue.offer(data)) {
            Log.w(TAG, "Queue full, frame dropped");
        }
    }

    public void run() {

        while (true) {

            byte[] data;
            try {
                data = queue.take();
            } catch (InterruptedException e) {
                return;
            }

            // Zero-length frames are placeholders: not sent and no pacing slot used
            if (data.length == 0) {
                continue;
            }

            try {
                // Read on every frame, so a mode change takes effect at once
                long gap = (information.modus == information.MODUS.DSTAR) ? 19 : 59;
                long elapsed = now() - timeOld;
                if (timeOld != 0 && elapsed < gap) {
                    Thread.sleep(gap - elapsed);
                }
                timeOld = now();

                toBluetoothHandlerPrio.send(data);

            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                Log.e(TAG, "Send failed", e);
            }
        }
    }

    private static long now() {
        return System.nanoTime() / 1000000L;
    }
}
