/*
 * Connects over TCP to a ser2net server at port 2000 of the configured IP and feeds every received
 * byte, one at a time, into MainActivity.fromAMBEhandler. It reports CONNECTING, CONNECTED,
 * DISCONNECTED or REFUSED to a Handler. sendMessage writes to the same socket from any thread once
 * run has opened the streams. stopClient, or information.m_comm changing away from SER2NET, ends
 * the read loop.
 */
package com.norlara.BlueDV;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

//Thread, die mit dem Ser2Net Client im Netz der Basisstation verbindet
public class ser2net extends Thread {

    /**
     * Fixed port; only the host comes from MainActivity.DCSinfo.
     */
    public static final int SERVER_PORT = 2000;
    public static final int STATUS_CONNECTED = 1;
    public static final int STATUS_DISCONNECTED = 2;
    public static final int STATUS_CONNECTING = 3;
    public static final int STATUS_REFUSED = 4;
    public static final int STATUS_ERROR = 5;
    private OutputStream mBufferOut;
    private InputStream mBufferIn;
    /**
     * True from the start of run until the loop ends; isConnected returns it, so it is already
     * true while the socket is still connecting.
     */
    private boolean mRun = false;
    private String uid;
    private long currentTime = 0;
    private long oldTime = 0;
    private final Handler ser2netHandler;

    private byte[] mServerMessage;



    public ser2net(Handler ser2netHandler) {
        super("ser2net");

        this.ser2netHandler = ser2netHandler;

    }

    //Tx Station
    public void sendMessage(byte[] message) {
        //Prüfen, ob ein Bufferout-Objekt besteht (read once: stopClient may clear it meanwhile)
        OutputStream out = mBufferOut;
        if (out != null) {


            //Daten versenden
            try {
                // A failed write is only logged; the Handler hears nothing about it.
                out.write(message, 0, message.length);
                out.flush();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    //Disconnect
    public void stopClient() {

        mRun = false;

        if (mBufferOut != null) {

            try {
                // Closing a socket's output stream closes the socket as well, which makes the
                // blocked read in run throw and end the loop.
                mBufferOut.flush();
                mBufferOut.close();
            } catch (Exception e) {

            }

        }
        mBufferIn = null;
        mBufferOut = null;
        mServerMessage = null;
    }

    public void run() {

        mRun = true;

        try {
            // A failed lookup here, or a failed socket connect below, lands in the outer catch and
            // is reported as STATUS_REFUSED.
            InetAddress serverAddr = InetAddress.getByName(MainActivity.DCSinfo.getSer2netIP());

            Log.d("ser2net", "C: Connecting...");


            ser2netHandler.obtainMessage(STATUS_CONNECTING, 1, -1).sendToTarget();

            // Blocks until the connection is made or fails.
            Socket socket = new Socket(serverAddr, SERVER_PORT);

            if (socket.isConnected())
            {

                    ser2netHandler.obtainMessage(STATUS_CONNECTED,1, -1).sendToTarget();

            }

            try {
                //Write data to server
                mBufferOut = new BufferedOutputStream(socket.getOutputStream());
                //Get back data
                mBufferIn = new BufferedInputStream(socket.getInputStream());

                //Dauerschleife für den Empfangsthread
                //Schleife wird verlassen, wenn das TCP-RUN=false gesetzt wird
                //oder die Verbinung abbricht


                while (mRun) {

                    byte[] buffer = new byte[1024];
                    int rxBytes = 0;

                    // The flag is cleared here, but the read below still runs once more before the
                    // loop condition is checked again.
                    if (information.m_comm != information.comm.SER2NET)
                    {

                        mRun = false;

                    }



                        // Blocks until data arrives, the peer closes (returns -1) or the socket is
                        // closed.
                        rxBytes = mBufferIn.read(buffer);
                        if (rxBytes > 0) {
                            byte[] result = new byte[rxBytes];
                            System.arraycopy(buffer, 0, result, 0, rxBytes);

                            if (!(rxBytes == 0)) {

                                // Example: a 5-byte read calls fromAMBEhandler.add five times, in
                                // received order.
                                for (int i = 0; i <= rxBytes - 1; i++) {

                                    MainActivity.fromAMBEhandler.add(result[i]);

                                }

                            }

                        }
                    //-1: Gegenstelle hat die Verbindung geschlossen
                    if (rxBytes < 0) {

                        Log.d("ser2net", "DISCONNECTED!!!");

                        ser2netHandler.obtainMessage(STATUS_DISCONNECTED, 1, -1).sendToTarget();
                        mRun = false;
                        socket.close();
                        Thread.currentThread().interrupt();

                    }

                }

            } catch (SocketException ioe) {
                mRun = false;
                Log.d("TCP", "S: Error", ioe);
                ser2netHandler.obtainMessage(STATUS_DISCONNECTED, 1, -1).sendToTarget();
                Thread.currentThread().interrupt();




            } catch (Exception ioe) {

                mRun = false;
                Log.d("TCP", "S: Error", ioe);
                ser2netHandler.obtainMessage(STATUS_DISCONNECTED, 1, -1).sendToTarget();
                socket.close();
                Thread.currentThread().interrupt();

            } finally {

                // finally runs after either catch too, so a disconnect after an exception posts
                // STATUS_DISCONNECTED twice.
                ser2netHandler.obtainMessage(STATUS_DISCONNECTED, 1, -1).sendToTarget();
                mRun = false;
                socket.close();
                // Sets this thread's interrupt flag; run returns right after this block in any
                // case.
                Thread.currentThread().interrupt();

            }

        } catch (Exception e) {

            Log.d("TCP", "C: Error", e);
            mRun = false;
            ser2netHandler.obtainMessage(STATUS_REFUSED, 1, -1).sendToTarget();
            Thread.currentThread().interrupt();


        }
    }

    public boolean isConnected() {
        return mRun;
    }
}
