/*
 * Runs a background thread that turns the times of the last receive and transmit updates into an
 * RX, TX or LISTENING state. Other code calls rxUpdate and txUpdate to stamp the current time.
 * Every 20 ms the loop compares the stamps with a 500 ms timeout and posts a message to the given
 * Handler only when the state changes. The current state is static and read through qsostatus().
 */
package com.norlara.BlueDV;

import android.os.Handler;
import android.util.Log;

public class QsoStatus extends Thread {
    static final int MESSAGE_STATE_CHANGE = 1;
    /**
     * Setting this false ends the loop on its next check. The constructor resets it to true, so a
     * new instance re-enables it.
     */
    public static volatile boolean running = true; // kill switch
    /**
     * Static, so qsostatus() on any instance returns the state last computed by a running loop.
     */
    private static QSOSTATUS m_qsostatus = QSOSTATUS.LISTENING;

    private static QSOSTATUS m_lastqsostatus = QSOSTATUS.NONE;
    private final Handler QsoStatusHandler;
    private boolean listening = true;
    /**
     * Both start at 0, so the first pass sees both as expired and reports LISTENING.
     */
    private volatile long rxTimeMillis = 0;
    private volatile long txTimeMillis = 0;

    private boolean dynRX = false;
    private boolean dynTX = false;
    boolean dynListing = false;

    private long TIMEOUT = 500;
    public static enum QSOSTATUS {RX, TX, LISTENING, NONE}

    public QsoStatus(Handler handler) {
        super("qsostatus");
        Log.d("qsostatus", "Starting qso status");
        QsoStatusHandler = handler;
        running = true;
    }

    public QSOSTATUS qsostatus() {
        return m_qsostatus;
    }

    /**
     * Stamps the instance held in MainActivity.qso, not necessarily this one. The loop only sees
     * the stamp when that field refers to the running thread. txUpdate works the same way.
     */
    public void rxUpdate() {
        MainActivity.qso.rxTimeMillis = System.currentTimeMillis();
    }

    public void txUpdate() {
        MainActivity.qso.txTimeMillis = System.currentTimeMillis();
    }

    public void run() {
        Thread.currentThread().setName("QSOstatus");

        while (running) {
            if (!running) return; //kill switch

            try {
                // An interrupt is swallowed and the loop goes on, so only running stops the
                // thread.
                Thread.sleep(20);
            } catch (InterruptedException e) {

            }

            final long currentTimeMillis = System.currentTimeMillis();
            // TX is checked after RX, so when both are recent TX wins.
            if (currentTimeMillis - rxTimeMillis < TIMEOUT) {
                m_qsostatus = QSOSTATUS.RX;
            }
            if (currentTimeMillis - txTimeMillis < TIMEOUT) {
                m_qsostatus = QSOSTATUS.TX;
            }
            // At exactly 500 ms of age neither branch matches, so the previous state is kept for
            // that pass.
            if (currentTimeMillis - txTimeMillis > TIMEOUT && currentTimeMillis - rxTimeMillis > TIMEOUT) {
                m_qsostatus = QSOSTATUS.LISTENING;
            }

            // m_lastqsostatus starts as NONE, so the first pass always posts a message. After
            // that, only changes are posted, with arg1 1 for RX, 2 for TX, and 3 or 4 for idle.
            if (m_lastqsostatus != m_qsostatus) {
                switch (m_qsostatus) {
                    case RX:
                        QsoStatusHandler.obtainMessage(MESSAGE_STATE_CHANGE, 1, -1, "").sendToTarget();
                        break;

                    case TX:
                        QsoStatusHandler.obtainMessage(MESSAGE_STATE_CHANGE, 2, -1, "").sendToTarget();
                        break;

                    case LISTENING:
                        // After an active DMR stream, the idle message uses arg1 4 once and clears
                        // streamStarted, so later idle transitions report 3.
                        if (DMRconnection.streamStarted && MainActivity.DCSinfo.DMRConnected) {
                            QsoStatusHandler.obtainMessage(MESSAGE_STATE_CHANGE, 4, -1, "").sendToTarget();
                            DMRconnection.streamStarted = false;
                        } else
                            QsoStatusHandler.obtainMessage(MESSAGE_STATE_CHANGE, 3, -1, "Listening").sendToTarget();

                        break;
                }
                m_lastqsostatus = m_qsostatus;
            }

        }
    }
}
