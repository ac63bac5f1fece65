package com.norlara.BlueDV;

import android.util.Log;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Sends the frames queued with add_prio2 to the modem at once, in FIFO order. All live traffic
 * takes this path; it already arrives at network pace.
 */
public class toBluetoothHandlerPrio extends Thread {

    private static final String TAG = "toBluetoothHandlerPrio";

    private final BlockingQueue<byte[]> queue;


    public toBluetoothHandlerPrio(ArrayBlockingQueue<byte[]> queue) {
        super("toBluetoothHandlerPrio");

        this.queue = queue;
        setDaemon(true);

    }

    /**
     * Never blocks and never throws: a full queue drops the frame, null is ignored.
     */
    public void add_prio2(byte[] data) {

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
                pace();
                send(data);
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                Log.e(TAG, "Send failed", e);
            }
        }
    }

    /**
     * Waits before a frame is sent; the priority queue sends at once.
     */
    void pace() throws InterruptedException {
    }

    /**
     * Writes one whole frame to the device chosen by information.m_comm.
     */
    static void send(byte[] data) {

        switch (information.m_comm) {
            case BLUETOOTH:
                Bluetooth b = MainActivity.bt;
                if (b != null) {
                    b.write(data);
                }
                break;
            case SER2NET:
                ser2net s = MainActivity.ser2netClient;
                if (s != null) {
                    s.sendMessage(data);
                }
                break;
            case OTG:
                // no OTG sender, dropped
                break;
        }
    }
}
