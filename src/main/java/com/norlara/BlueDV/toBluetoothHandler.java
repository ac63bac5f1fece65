package com.norlara.BlueDV;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * Sends the frames queued with add to the modem, paced like queuePerfect: at least 19 ms (DSTAR)
 * or 59 ms (DMR, FUSION) after the previous frame. The first frame goes at once.
 */
public class toBluetoothHandler extends toBluetoothHandlerPrio {

    private long timeOld = 0;


    public toBluetoothHandler(ArrayBlockingQueue<byte[]> queue) {
        super(queue);
        setName("toBluetoothHandler");
    }

    public void add(byte[] data) {
        add_prio2(data);
    }

    @Override
    void pace() throws InterruptedException {
        // Read on every frame, so a mode change takes effect at once
        long gap = (information.modus == information.MODUS.DSTAR) ? 19 : 59;
        long elapsed = now() - timeOld;
        if (timeOld != 0 && elapsed < gap) {
            Thread.sleep(gap - elapsed);
        }
        timeOld = now();
    }

    private static long now() {
        return System.nanoTime() / 1000000L;
    }
}
