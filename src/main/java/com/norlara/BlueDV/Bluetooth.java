package com.norlara.BlueDV;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

/**
 * SPP (RFCOMM) link to the modem (BlueStack, MMDVM_HS, ZUMspot). The modem is the server; this
 * class only connects out. Bytes from the modem go to MainActivity.fromAMBEhandler, frames to the
 * modem come in through write(). State changes and notes go to the fragment's handler.
 * Not a Thread: stop() and int getState() would clash with Thread's final methods.
 */
public class Bluetooth {

    public static final int STATE_NONE = 0;       // not started or stopped
    public static final int STATE_LISTEN = 1;     // started, not connected
    public static final int STATE_CONNECTING = 2; // connect running
    public static final int STATE_CONNECTED = 3;  // connected, reader running

    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";

    private static final String TAG = "Bluetooth";

    // Standard Serial Port Profile UUID
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Handler mHandler;
    private final BluetoothAdapter mAdapter;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private int mState = STATE_NONE;


    public Bluetooth(android.support.v4.app.Fragment fragment, Handler handler) {

        this.mHandler = handler;
        this.mAdapter = BluetoothAdapter.getDefaultAdapter();

    }

    public synchronized int getState() {
        return mState;
    }

    private synchronized void setState(int state) {

        Log.d(TAG, "setState " + mState + " -> " + state);
        mState = state;
        mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();

    }

    /**
     * Idle and ready for connectDevice(). Drops any connection. May be called again.
     */
    public synchronized void start() {

        cancelThreads();
        setState(STATE_LISTEN);

    }

    /**
     * Picks the bonded device named name (exact match first, else the first name containing it)
     * and connects to it in the background. Returns at once.
     */
    public void connectDevice(String name) {

        BluetoothDevice found = null;
        Set<BluetoothDevice> bonded = null;

        try {
            if (mAdapter != null) {
                bonded = mAdapter.getBondedDevices();
            }
        } catch (SecurityException e) {
            Log.e(TAG, "No permission for bonded devices", e);
        }

        if (bonded != null && name != null) {
            for (BluetoothDevice device : bonded) {
                if (name.equals(deviceName(device))) {
                    found = device;
                    break;
                }
            }
            if (found == null) {
                for (BluetoothDevice device : bonded) {
                    if (deviceName(device).contains(name)) {
                        found = device;
                        break;
                    }
                }
            }
        }

        if (found == null) {
            Log.d(TAG, name + " not paired");
            sendToast(name + " not paired");
            setState(STATE_LISTEN);
            return;
        }

        connect(found);
    }

    private synchronized void connect(BluetoothDevice device) {

        cancelThreads();

        BluetoothSocket socket;
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "Socket create failed", e);
            sendToast("Unable to connect device");
            setState(STATE_LISTEN);
            return;
        }

        mConnectThread = new ConnectThread(socket, device);
        setState(STATE_CONNECTING);
        mConnectThread.start();

    }

    /**
     * Called by the ConnectThread once the socket is open. Ignored when that thread was cancelled
     * in the meantime.
     */
    private synchronized void connected(ConnectThread from, BluetoothSocket socket, BluetoothDevice device) {

        if (mConnectThread != from) {
            closeQuietly(socket);
            return;
        }
        mConnectThread = null;

        try {
            mConnectedThread = new ConnectedThread(socket);
        } catch (IOException e) {
            Log.e(TAG, "No streams", e);
            closeQuietly(socket);
            sendToast("Unable to connect device");
            setState(STATE_LISTEN);
            return;
        }
        mConnectedThread.start();

        Message msg = mHandler.obtainMessage(MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(DEVICE_NAME, deviceName(device));
        msg.setData(bundle);
        msg.sendToTarget();

        setState(STATE_CONNECTED);
    }

    private synchronized void connectionFailed(ConnectThread from) {

        if (mConnectThread != from) {
            return; // cancelled by start(), connect() or stop()
        }
        mConnectThread = null;
        sendToast("Unable to connect device");
        setState(STATE_LISTEN);

    }

    private synchronized void connectionLost(ConnectedThread from) {

        if (mConnectedThread != from) {
            return; // cancelled by start(), connect() or stop()
        }
        mConnectedThread = null;
        from.cancel();
        sendToast("Device connection was lost");
        setState(STATE_LISTEN);

    }

    /**
     * Closes the link. Never blocks and never throws, also when nothing was started.
     */
    public synchronized void stop() {

        cancelThreads();
        setState(STATE_NONE);

    }

    /**
     * Sends one complete frame to the modem. Dropped when not connected. Frames from different
     * threads never interleave.
     */
    public void write(byte[] out) {

        ConnectedThread r;
        synchronized (this) {
            if (mState != STATE_CONNECTED) {
                return;
            }
            r = mConnectedThread;
        }
        if (r != null && out != null) {
            r.write(out);
        }
    }

    private void cancelThreads() {

        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    private void sendToast(String text) {

        Message msg = mHandler.obtainMessage(MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString(TOAST, text);
        msg.setData(bundle);
        msg.sendToTarget();

    }

    private static String deviceName(BluetoothDevice device) {

        try {
            String name = device.getName();
            return name != null ? name : "";
        } catch (SecurityException e) {
            return "";
        }
    }

    private static void closeQuietly(BluetoothSocket socket) {

        try {
            socket.close();
        } catch (Exception e) {
            Log.d(TAG, "close failed", e);
        }
    }


    //Opens the socket; connect() blocks until connected or failed
    private class ConnectThread extends Thread {

        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;

        ConnectThread(BluetoothSocket socket, BluetoothDevice device) {
            super("BluetoothConnect");
            setDaemon(true);
            mmSocket = socket;
            mmDevice = device;
        }

        public void run() {

            try {
                mAdapter.cancelDiscovery();
            } catch (Exception e) {
                Log.d(TAG, "cancelDiscovery failed", e);
            }

            try {
                mmSocket.connect();
            } catch (IOException | SecurityException e) {
                Log.e(TAG, "Connect failed", e);
                closeQuietly(mmSocket);
                connectionFailed(this);
                return;
            }

            connected(this, mmSocket, mmDevice);
        }

        void cancel() {
            closeQuietly(mmSocket);
        }
    }


    //Reads the modem's byte stream and owns the output stream
    private class ConnectedThread extends Thread {

        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;
        private volatile boolean cancelled = false;

        ConnectedThread(BluetoothSocket socket) throws IOException {
            super("BluetoothConnected");
            setDaemon(true);
            mmSocket = socket;
            mmInStream = socket.getInputStream();
            mmOutStream = socket.getOutputStream();
        }

        public void run() {

            byte[] buffer = new byte[1024];

            try {
                while (!cancelled) {

                    // Blocks until data arrives. Every byte goes to fromAMBEhandler one at a
                    // time, in the order received (as in ser2net).
                    int rxBytes = mmInStream.read(buffer);

                    //-1: the modem closed the connection
                    if (rxBytes < 0) {
                        break;
                    }

                    fromAMBEHandler handler = MainActivity.fromAMBEhandler;
                    if (handler != null) {
                        try {
                            for (int i = 0; i < rxBytes; i++) {
                                handler.add(buffer[i]);
                            }
                        } catch (RuntimeException e) {
                            Log.e(TAG, "Parser error", e);
                        }
                    }
                }
            } catch (IOException e) {
                if (!cancelled) {
                    Log.e(TAG, "Read failed", e);
                }
            }

            if (!cancelled) {
                connectionLost(this);
            }
        }

        void write(byte[] out) {

            synchronized (mmOutStream) {
                try {
                    mmOutStream.write(out, 0, out.length);
                    mmOutStream.flush();
                } catch (IOException e) {
                    // The reader notices a lost connection
                    Log.e(TAG, "Write failed", e);
                }
            }
        }

        void cancel() {

            cancelled = true;
            closeQuietly(mmSocket);
            interrupt();

        }
    }
}
