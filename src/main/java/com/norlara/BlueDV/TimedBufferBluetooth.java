package com.norlara.BlueDV;

/**
 * Placeholder for the modem's timed buffer. It does no I/O: it idles until runServices() starts
 * a newer instance, then ends. The constructor has no side effects.
 */
public class TimedBufferBluetooth extends Thread {

    public TimedBufferBluetooth() {
        super("TimedBufferBluetooth");

        setDaemon(true);

    }

    public void run() {

        // A superseded instance exits
        while (MainActivity.TimedBufferBT == this) {
            try {
                sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
