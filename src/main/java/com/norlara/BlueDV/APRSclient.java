package com.norlara.BlueDV;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

/**
 * This Class runs in a thread.
 *
 */
public class APRSclient extends Thread {

    public static final int NEW_MESSAGE = 0;

    public static final String SERVERIP = "euro.aprs2.net";
    public static final int SERVERPORT = 14580;
    BufferedReader in;
    PrintWriter out;
    /**
     * Static, so every instance shares it; stopClient ends whichever loop is running, but only
     * after the blocked readLine returns a line or end of stream.
     */
    public static boolean mRun;
    private onConnected mConnectedListener = null;
    private String serverMessage;
    private final Handler aprsHandler;


    public APRSclient(onConnected listener, Handler handler) {
        mConnectedListener = listener;
        aprsHandler = handler;
    }


    /**
     * Sends the message entered by client to the server
     *
     * @param message text entered by client
     */
    public void sendMessage(String message) {
        // Does nothing before run() has opened the socket, or once the writer has hit an error.
        if (out != null && !out.checkError()) {
            out.println(message);
            out.flush();

        }
    }

    public static void stopClient() {
        mRun = false;
    }

    /**
     * Computes the APRS-IS passcode for a callsign (SSID stripped).
     */
    public static int doHash(String baseCall) {
        String call;

        // The SSID is cut only when '-' comes after the first character, so "AB-5" hashes the same
        // as "AB".
        if (baseCall.indexOf('-') > 0)
            call = baseCall.substring(0, baseCall.indexOf('-'));
        else
            call = baseCall;

        call = call.toUpperCase();
        int hash = 0x73e2;
        int len = call.length();

        // Characters are XORed in pairs, the first into the high byte; an odd last character only
        // touches the high byte. Example: "AB" gives 0x73e2 ^ 0x4100 ^ 0x42 = 0x32a0 = 12960.
        for (short i = 0; i < len; i += 2) {
            hash ^= call.charAt(i) << 8;
            if (i + 1 < len)
                hash ^= call.charAt(i + 1);
        }
        // Keeps the passcode within 0 to 32767.
        hash &= 0x7fff;

        return hash;
    }

    @Override
    public void run() {
        mRun = true;
        try {
            InetAddress serverAddr = InetAddress.getByName(SERVERIP);

            Log.e("TCP Client", "C: Connecting...");
            //create a socket to make the connection with the server
            Socket socket = new Socket(serverAddr, SERVERPORT);
            mConnectedListener.connected(true);
            try {
                out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
                Log.e("TCP Client", "C: Sent.");
                Log.e("TCP Client", "C: Done.");
                //receives the message which the server sends back
                in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                Log.i("aprs", "Make login : [user N0CALL-G pass ***** vers ircDDBGateway.]");
                Log.i("aprs", "Make login : [user " + MainActivity.DCSinfo.getMy().trim()  + "-G pass ***** vers BlueDV]");

                // The passcode is hashed from the bare call, while "-G" is appended only to the
                // login name.
                sendMessage("user " + MainActivity.DCSinfo.getMy().trim()  + "-G pass " + doHash(MainActivity.DCSinfo.getMy().trim()) + " vers BlueDV Android");

                //in this while the client listens for the messages sent by the server
                while (mRun) {

                    // A null here means the server closed the stream.
                    serverMessage = in.readLine();
                    Log.i("aprs", "returned : " + serverMessage);
                    if (serverMessage != null) {
                        Log.i("aprs", serverMessage);
                        // Only a message (three colons or more) is shown; a position report
                        // or other packet without them is passed over.
                        if (serverMessage.contains(">AP") && serverMessage.split(":").length > 3) {
                            Log.i("aprs", "Message from : " + serverMessage.split(">")[0]);
                            Log.i("aprs", serverMessage.split(":")[3]);
                            Message msg = new Message();
                            Bundle b = new Bundle();
                            b.putString("KEY", "Incoming message [" + serverMessage.split(">")[0] + "] " + serverMessage.split(":")[3]);
                            msg.setData(b);
                            aprsHandler.sendMessage(msg);
                        }
                    } else {
                        mRun = false;
                        Log.i("aprs", "Connection closed");
                        mConnectedListener.connected(false);
                        MainActivityFragment.loginAPRS();
                    }

                }

                serverMessage = null;

            } catch (Exception e) {

                Log.e("TCP", "S: Error", e);
                mConnectedListener.connected(false);
                // as when the server closes the stream: log in again
                MainActivityFragment.loginAPRS();
            } finally {
                //the socket must be closed. It is not possible to reconnect to this socket
                // after it is closed, which means a new socket instance has to be created.
                mConnectedListener.connected(false);
                // Runs after the catch as well, so the listener can receive false more than once.
                socket.close();
            }

        } catch (Exception e) {
            // Reached when resolving or connecting fails; waits 10 seconds before logging in
            // again.
            mConnectedListener.connected(false);
            Log.e("TCP", "C: Error", e);
            try {
                sleep(10000);
            } catch (InterruptedException ex) {
            }
            MainActivityFragment.loginAPRS();
        }

    }

    public interface onConnected {
        void connected(boolean state);
    }
}
