package com.norlara.BlueDV;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MainActivityFragment extends Fragment {



    Boolean buttonState = false;
    private static Context context;
    private static TextView connectedTo;
    public static TextView myCall;
    public static TextView dynamicHisCall;
    private static TextView dynamicHisRepeater;
    public static TextView dynamicHisInfo;
    private static TextView dynamicMissingFrame;
    private static LinearLayout myInfo;
    private static ImageButton connectButton;
    private static ImageButton disconnectButton;
    private TextView display;
    private SharedPreferences preferences;
    private Intent intent;
    private static TextView debug;
    private static TextView dynamicHFBER;
    private static TextView dynamicPing;
    private static TextView dynamicRXTXStatus;
    private static TextView deviceStatus;
    private static TextView YSFreflectorText;
    private static final int CONNECTION_STATE_CHANGE = 1;

    private SignalStrength signalStrength;
    private static final String LTE_TAG = "LTE_Tag";
    private static final String TAG = "Main";
    private static final String LTE_SIGNAL_STRENGTH = "getLteRsrp";
    private MySerHandler SerialHandler;
    private static VUMeter vu;
    public static ArrayAdapter<String> REFLISTAdapter;
    public static ArrayAdapter<String> DCSLISTAdapter;
    public static ArrayAdapter<String> XRFLISTAdapter;
    public static ArrayAdapter<String> YSFLISTAdapter;


    public static ArrayAdapter<String> david;

    static ArrayList<String> lastHeardArrayList = new ArrayList<String>();
    public static ArrayList YSFlist = new ArrayList<>();
    public static ListView lastHeardView;
    public static APRSclient mTcpClient;

    private static final int MESSAGE_END_QSO = 7;


    private static Spinner spinner0;
    private static Spinner spinner1;

    private static Spinner spinner2;








    public static final Handler dcsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d("Main", "ALEX2: " + msg.arg1);
            switch (msg.what) {
                case DCSconnection.MESSAGE_MISSING_FRAME:
                    if (msg.arg2 == -1) {
                        dynamicMissingFrame.setText("Missing: " + msg.arg1);
                    } else {
                        dynamicMissingFrame.setText("Missing: 0");
                    }
                    break;
                case DCSconnection.MESSAGE_TALK:

                    Log.d("testje", "MESSAGE_STATE_CHANGE_ALEX: " + msg.arg1);
                    debug.setText(MainActivity.DCSinfo.getSettalkOn().replace("Talk ", ""));
                    break;
                case DCSconnection.MESSAGE_UPDATE_SCREEN:
                    Log.d("testje", "MESSAGE_STATE_CHANGE_ALEX: " + msg.arg1);
                    dynamicHisCall.setText(MainActivity.DCSinfo.getRecvMyCall1().trim() + " " + MainActivity.DCSinfo.getRecvMyCall2());
                    dynamicHisInfo.setText(MainActivity.DCSinfo.getRecvInfo());
                    dynamicHisRepeater.setText(MainActivity.DCSinfo.getRecvRptCall1());

                    connectedTo.setText(MainActivity.DCSinfo.getReflector());
                    break;
                case DCSconnection.MESSAGE_STATE_CONNECTED:
                    Log.d("state", "Connected");
                    if (!MainActivity.DCSinfo.isStreamingFromInternet) {
                        playAMBE("!" + MainActivity.DCSinfo.getReflector());
                    }
                    connectButton.setEnabled(false);
                    disconnectButton.setEnabled(true);
                    spinner0.setEnabled(false);
                    setImageButtonEnabled(getAppContext(), true, disconnectButton, android.R.drawable.ic_delete);
                    setImageButtonEnabled(getAppContext(), false, connectButton, android.R.drawable.sym_action_call);
                    connectedTo.setText(MainActivity.DCSinfo.getReflector());
                    debug.setText("");
                    break;
                case DCSconnection.MESSAGE_STATE_DISCONNECTED:
                    Log.d("state", "Disconnected");
                    playAMBE("@");
                    connectButton.setEnabled(true);
                    disconnectButton.setEnabled(false);
                    spinner0.setEnabled(true);
                    setImageButtonEnabled(getAppContext(), false, disconnectButton, android.R.drawable.ic_delete);
                    setImageButtonEnabled(getAppContext(), true, connectButton, android.R.drawable.sym_action_call);


                    connectedTo.setText(R.string.notlinked);
                    dynamicHisCall.setText("");
                    dynamicHisInfo.setText("");
                    dynamicHisRepeater.setText("");
                    break;
                case DCSconnection.MESSAGE_REASON:
                    if (msg.arg2 == 0) {
                        debug.setText(R.string.unabletoresolvehost);
                    }
                    if (msg.arg2 == 1) {
                        debug.setText(R.string.lostconnection);
                    }
                    break;
            }
        }
    };

    private static class MySerHandler extends Handler {
        private final WeakReference<Activity> mActivity;

        public MySerHandler(Activity activity) {
            mActivity = new WeakReference<Activity>(activity);
        }

        // Convert to bytes
        public static byte[] toByteArray(Object obj) throws IOException {
            byte[] bytes = null;
            ByteArrayOutputStream bos = null;
            ObjectOutputStream oos = null;
            try {
                bos = new ByteArrayOutputStream();
                oos = new ObjectOutputStream(bos);
                oos.writeObject(obj);
                oos.flush();
                bytes = bos.toByteArray();
            } finally {
                if (oos != null) {
                    oos.close();
                }
                if (bos != null) {
                    bos.close();
                }
            }
            return bytes;
        }
    }


    private static final Handler networkConnectionTestHandler = new MynetworkConnectionTestHandler();
    private static class MynetworkConnectionTestHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case networkConnectionTest.STATUS_PING:
                    Log.d("pingos", Integer.toString(msg.arg1));
                    dynamicPing.setText("Ping : " + Integer.toString(msg.arg1));
                    break;
                case networkConnectionTest.CLEAR_SCREEN:
                    Log.d("pingos", "Clear screen");
                    dynamicPing.setText("");
                    break;
            }
        }
    }

    private static final Handler ser2netHandler = new myser2netHandler();
    private static class myser2netHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Log.d("Main", "ALEX2: " + msg.arg1);
            switch (msg.what) {
                case ser2net.STATUS_CONNECTED:
                    Log.d("ser2net", "Connected handler");
                    MainActivity.DCSinfo.setDeviceConnected(true);
                    deviceStatus.setText(R.string.ser2netconnected);
                    getInfoFromDevice();
                    connectButton.setEnabled(true);
                    setImageButtonEnabled(getAppContext(), true, connectButton, android.R.drawable.sym_action_call);
                    break;
                case ser2net.STATUS_DISCONNECTED:
                    Log.d("ser2net", "Disconnected handler");
                    deviceStatus.setText(R.string.ser2netdisconnected);
                    connectButton.setEnabled(false);
                    disconnectButton.setEnabled(false);
                    setImageButtonEnabled(getAppContext(), false, disconnectButton, android.R.drawable.ic_delete);
                    setImageButtonEnabled(getAppContext(), false, connectButton, android.R.drawable.sym_action_call);
                    MainActivity.connected = false;
                    MainActivity.DCSinfo.setDeviceConnected(false);
                    break;
                case ser2net.STATUS_CONNECTING:
                    deviceStatus.setText(R.string.ser2netconnecting);
                    Log.d("ser2net", "Connecting Handler");
                    MainActivity.DCSinfo.setDeviceConnected(false);
                    break;
                case ser2net.STATUS_REFUSED:
                    Log.d("ser2net", "Refused handler");
                    deviceStatus.setText(R.string.ser2netconnectionerror);
                    MainActivity.DCSinfo.setDeviceConnected(false);
                    break;

            }
        }
    }

    private static final Handler mHandler = new mymHandler();
    private static class mymHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Log.d("Main", "ALEX1: " + msg.arg1);
            switch (msg.what) {
                case Bluetooth.MESSAGE_STATE_CHANGE:
                    Log.d("Main", "MESSAGE_STATE_CHANGE: " + msg.arg1);

                    switch (msg.arg1) {
                        case Bluetooth.STATE_LISTEN:
                            deviceStatus.setText(R.string.btdisconnected);
                            connectButton.setEnabled(false);
                            disconnectButton.setEnabled(false);
                            setImageButtonEnabled(getAppContext(), false, disconnectButton, android.R.drawable.ic_delete);
                            setImageButtonEnabled(getAppContext(), false, connectButton, android.R.drawable.sym_action_call);
                            MainActivity.connected = false;
                            MainActivity.DCSinfo.setDeviceConnected(false);
                            Log.d("handler", "Dsiconnected from BT");
                            break;
                        case Bluetooth.STATE_CONNECTING:
                            deviceStatus.setText(R.string.btconnecting);
                            MainActivity.DCSinfo.setDeviceConnected(false);
                            break;
                        case Bluetooth.STATE_CONNECTED:
                            MainActivity.DCSinfo.setDeviceConnected(true);
                            deviceStatus.setText(R.string.btconnected);
                            connectButton.setEnabled(true);
                            setImageButtonEnabled(getAppContext(), true, connectButton, android.R.drawable.sym_action_call);
                            getInfoFromDevice();
                            break;
                    }
                    break;
                case 3:
                    Log.d("Main", "MESSAGE_WRITE ");
                    break;
                case 2:
                    Log.d("Main", "MESSAGE_READ ");
                    break;
                case Bluetooth.MESSAGE_DEVICE_NAME:
                    Log.d("Main", "MESSAGE_DEVICE_NAME " + msg);
                    break;
                case Bluetooth.MESSAGE_TOAST:
                    Log.d("Main", "MESSAGE_TOAST " + msg);
                    break;
                case MESSAGE_END_QSO:
                    connectedTo.setText(R.string.disconnecting);
                    dynamicRXTXStatus.setText("");
                    break;
            }
        }
    }


    private static final Handler fromAMBEHandlerTrigger = new myfromAMBEHandlerTrigger();
    private static class myfromAMBEHandlerTrigger extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Log.d("Main", "ALEX2: " + msg.arg1);
            switch (msg.what) {
                case fromAMBEHandler.MESSAGE_INCOMING_QSO_FROM_BT:
                    Log.d("state", "MESSAGE_INCOMING_QSO_FROM_BT");
                    myCall.setText(MainActivity.DCSinfo.getDynamicMy().trim() + " / " + MainActivity.DCSinfo.getDynamicShortText());
                    break;
                case fromAMBEHandler.MESSAGE_STOP_QSO_FROM_BT:
                    Log.d("state", "MESSAGE_INCOMING_QSO_FROM_BT");
                    myCall.setText("");
                    break;
                case fromAMBEHandler.CRC_ERROR_HF:
                    Log.d("CRCcheck", "CRC errors in HF");
                    debug.setText(msg.obj.toString());
                    debug.setTextColor(Color.RED);
                    break;
            }
        }
    }


    private static final Handler fusionHandler = new myfusionHandler();
    private static class myfusionHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Log.d("Main", "ALEX2: " + msg.arg1);
            switch (msg.what) {
                case FCSconnection.MESSAGE_STATE_LINKED:
                    if (information.fusionmodus == information.FUSIONMODUS.FCS) {
                        connectedTo.setText(information.getFusionReflector().substring(0, 6) + " " + information.getFusionReflector().substring(6, 8));
                    }
                    if (information.fusionmodus == information.FUSIONMODUS.YSF) {
                        connectedTo.setText(information.getFusionReflector());
                    }
                    break;
                case FCSconnection.MESSAGE_STATE_CONNECTED:
                    connectButton.setEnabled(false);
                    disconnectButton.setEnabled(true);
                    spinner0.setEnabled(false);
                    setImageButtonEnabled(getAppContext(), true, disconnectButton, android.R.drawable.ic_delete);
                    setImageButtonEnabled(getAppContext(), false, connectButton, android.R.drawable.sym_action_call);

                    break;
                case FCSconnection.MESSAGE_STATE_UPDATE_CALL_INFO:
                    Log.d("state", "UPDATE SCREEN FUSION");
                    if (information.fusionmodus == information.FUSIONMODUS.FCS) {
                        dynamicHisRepeater.setText(MainActivity.DCSinfo.getRecvRptCall1());
                        dynamicHisCall.setText(MainActivity.DCSinfo.getRecvMyCall1().trim() + "    " + MainActivity.DCSinfo.getRecvMyCall2());
                        dynamicHisInfo.setText(MainActivity.DCSinfo.getRecvInfo());
                        connectedTo.setText(information.getFusionReflector().substring(0, 6) + " " + information.getFusionReflector().substring(6, 8));
                    }
                    break;
                case FCSconnection.MESSAGE_STATE_DISCONNECTED:
                    Log.d("state", "Disconnected");
                    connectButton.setEnabled(true);
                    disconnectButton.setEnabled(false);
                    spinner0.setEnabled(true);
                    setImageButtonEnabled(getAppContext(), false, disconnectButton, android.R.drawable.ic_delete);
                    setImageButtonEnabled(getAppContext(), true, connectButton, android.R.drawable.sym_action_call);


                    connectedTo.setText(R.string.notlinked);
                    dynamicHisCall.setText("");
                    dynamicHisInfo.setText("");
                    dynamicHisRepeater.setText("");
                    myCall.setText("");
                    break;
            }
        }
    }


    private static final Handler dplusHandler = new mydplusHandler();
    private static class mydplusHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Log.d("DPLUS", "Dplushandler : " + msg.what);
            switch (msg.what) {
                case DPLUS.MESSAGE_STATE_CONNECTED:
                    Log.d("DPLUS", "Handler connected");
                    connectedTo.setText(MainActivity.DCSinfo.getReflector());
                    connectButton.setEnabled(false);
                    disconnectButton.setEnabled(true);
                    spinner0.setEnabled(false);
                    setImageButtonEnabled(getAppContext(), true, disconnectButton, android.R.drawable.ic_delete);
                    setImageButtonEnabled(getAppContext(), false, connectButton, android.R.drawable.sym_action_call);
                    Log.d("END1", "Is streaming from int: "+Boolean.toString(MainActivity.DCSinfo.isStreamingFromInternet));
                    if (!MainActivity.DCSinfo.isStreamingFromInternet) {
                        playAMBE("!" + MainActivity.DCSinfo.getReflector());
                    }
                    break;

                case DPLUS.MESSAGE_STATE_DISCONNECTED:
                    Log.d("DPLUS", "Handler DISconnected");
                    Log.d("END1", "Is streaming from int: "+Boolean.toString(MainActivity.DCSinfo.isStreamingFromInternet));
                    if (MainActivity.DCSinfo.isDeviceConnected()) {
                        playAMBE("@");


                        connectedTo.setText(R.string.notlinked);
                        connectButton.setEnabled(true);
                        disconnectButton.setEnabled(false);
                        spinner0.setEnabled(true);
                        setImageButtonEnabled(getAppContext(), false, disconnectButton, android.R.drawable.ic_delete);
                        setImageButtonEnabled(getAppContext(), true, connectButton, android.R.drawable.sym_action_call);
                    }
                    connectedTo.setText("NOT LINKED");
                    break;
                case DPLUS.UPDATE_SCREEN:
                    Log.d("DPLUS", "Handler UPDATE SCREEN");
                    dynamicHisCall.setText(MainActivity.DCSinfo.getRecvMyCall1());
                    dynamicHisInfo.setText(MainActivity.DCSinfo.getRecvInfo());
                    dynamicHisRepeater.setText(MainActivity.DCSinfo.getRecvRptCall1());
                    connectedTo.setText(MainActivity.DCSinfo.getReflector());
                    break;
                case 14:
                    Log.d("DPLUS", "Handler RESOLVE");
                    if (msg.arg2 == 0) {
                        debug.setText(R.string.unabletoresolvehost);
                    }
                    if (msg.arg2 == 1) {
                        debug.setText(R.string.lostconnection);
                    }
                    break;
            }
        }
    }


    private static final Handler DMRHandler = new myDMRHandler();
    private static class myDMRHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Log.d("testje", "arg1message " + msg.arg1);
            debug.setText("");
            switch (msg.what) {
                case DMRconnection.MESSAGE_STATE_CONNECTED:
                    Log.d("DMR", "MESSAGE_STATE_CONNECTED : " + msg.arg2);
                    Log.d("state", "Connected");
                    connectButton.setEnabled(false);
                    disconnectButton.setEnabled(true);
                    spinner0.setEnabled(false);
                    setImageButtonEnabled(getAppContext(), true, disconnectButton, android.R.drawable.ic_delete);
                    setImageButtonEnabled(getAppContext(), false, connectButton, android.R.drawable.sym_action_call);
                    break;


                case DMRconnection.MESSAGE_STATE_UPDATESCREEN:
                    Log.d("DMR", "MESSAGE_STATE_UPDATESCREEN : " + msg.arg2);
                    try {
                        dynamicHisCall.setText(MainActivity.DCSinfo.getRecvMyCall1());
                        dynamicHisInfo.setText(MainActivity.DCSinfo.getRecvInfo());
                        dynamicHisRepeater.setText("(" + information.getHisDMRdest() + ")");
                    } catch (StringIndexOutOfBoundsException e) {
                        System.out.println("ArrayIndexOutOfBounds");

                    }

                    if (MainActivity.DCSinfo.isDMRConnected()) {
                        connectButton.setEnabled(false);
                        disconnectButton.setEnabled(true);
                        setImageButtonEnabled(getAppContext(), true, disconnectButton, android.R.drawable.ic_delete);
                        setImageButtonEnabled(getAppContext(), false, connectButton, android.R.drawable.sym_action_call);
                    } else {
                        connectButton.setEnabled(true);
                        disconnectButton.setEnabled(false);
                        setImageButtonEnabled(getAppContext(), false, disconnectButton, android.R.drawable.ic_delete);
                        setImageButtonEnabled(getAppContext(), true, connectButton, android.R.drawable.sym_action_call);
                        connectedTo.setText(R.string.notlinked);

                        dynamicHisCall.setText("");
                        dynamicHisInfo.setText("");
                        dynamicHisRepeater.setText("");
                        debug.setText("");
                    }

                    break;

                case DMRconnection.MESSAGE_STATE_DISCONNECTED:
                    Log.d("DMR", "MESSAGE_STATE_DISCONNECTED : " + msg.arg2);
                    Log.d("state", "Disconnected");
                    if (MainActivity.DCSinfo.isDMRConnected()) {
                        connectButton.setEnabled(false);
                        disconnectButton.setEnabled(true);
                        spinner0.setEnabled(false);
                        spinner0.getSelectedView().setEnabled(false);
                        setImageButtonEnabled(getAppContext(), true, disconnectButton, android.R.drawable.ic_delete);
                        setImageButtonEnabled(getAppContext(), false, connectButton, android.R.drawable.sym_action_call);

                    } else {
                        connectButton.setEnabled(true);
                        disconnectButton.setEnabled(false);
                        spinner0.setEnabled(true);
                        setImageButtonEnabled(getAppContext(), false, disconnectButton, android.R.drawable.ic_delete);
                        setImageButtonEnabled(getAppContext(), true, connectButton, android.R.drawable.sym_action_call);


                        connectedTo.setText(R.string.notconnected);
                        MainActivity.DCSinfo.setRecvDMRdst("");
                        dynamicHisCall.setText("");
                        dynamicHisInfo.setText("");
                        dynamicHisRepeater.setText("");

                    }
                    break;
                case DMRconnection.MESSAGE_STATE_REJECTED:
                    Log.d("DMR", "MESSAGE_STATE_REASON_REJECTED : " + msg.arg2);
                    debug.setText(R.string.rejectfromdmrmaster);
                    break;
                case DMRconnection.MESSAGE_STATE_RECONNECT:
                    Log.d("DMR", "MESSAGE_STATE_RECONNECT : " + msg.arg2);
                    connectedTo.setText(R.string.reconnecting);
                    debug.setText("RECONNECTING...");
                    break;
                case DMRconnection.MESSAGE_STATE_TRYCONNECT:
                    Log.d("DMR", "MESSAGE_STATE_RECONNECT : " + msg.arg2);
                    connectedTo.setText(R.string.tryingtoconnect);
                    break;
                case DMRconnection.MESSAGE_STATE_REASON_DISCONNECT:
                    Log.d("DMR", "MESSAGE_STATE_REASON_DISCONNECT : " + msg.arg2);
                    if (msg.arg2 == 1) {
                        debug.setText(R.string.unabletoresolvehost);
                    }
                    if (msg.arg2 == 2) {
                        debug.setText(R.string.hostdoesnotrespond);
                    }
                    break;
                case DMRconnection.MESSAGE_STATE_LINKED_MASTER:
                    Log.d("DMR", "Linked to master");
                    connectedTo.setText(R.string.ready);
                    break;
                case DMRconnection.MESSAGE_STATE_MISSING_FRAME:
                    Log.d("DMR", "MESSAGE_STATE_MISSING_FRAME : " + msg.arg2);
                    if (msg.arg2 == -1) {
                        dynamicMissingFrame.setText("Missing: " + msg.arg1);
                    } else {
                        dynamicMissingFrame.setText("Missing: 0");
                    }
                    break;
                case DMRconnection.MESSAGE_STATE_UPDATE_VU:
                    vu.setRecorder(rssiToPercent(MainActivity.DCSinfo.getCellularRSSI()));
                    break;

            }
        }

        private Integer rssiToPercent(String signal) {
            int value;
            int rssiData = Integer.parseInt(signal);

            if (rssiData <= -100) {
                value = 0;
            } else if (rssiData >= -50) {
                value = 100;
            } else {
                value = 2 * (100 + rssiData);
            }
            Log.d("rssi", "Quality : " + Integer.toString(value));
            return (value);
        }
    }

    private static final Handler qsoHandler = new myqsoHandler();
    private static class myqsoHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == QsoStatus.MESSAGE_STATE_CHANGE) {

                // RX
                if (msg.arg1 == 1) {
                    dynamicRXTXStatus.setText(R.string.rx);

                    vu.setRecorder(100);
                    Log.d("ttee", "RX");
                    dynamicRXTXStatus.setTextColor(Color.BLACK);
                    if (!information.isEnableRXTXColors()) {
                        dynamicRXTXStatus.setTextColor(Color.GREEN);
                    }

                    if (information.isEnableRXTXColors()) {
                        int paddingBottom = myInfo.getPaddingBottom();
                        int paddingTop = myInfo.getPaddingTop();
                        int paddingRight = myInfo.getPaddingRight();
                        int paddingLeft = myInfo.getPaddingLeft();
                        myInfo.setBackgroundResource(R.drawable.infofield_green);
                        myInfo.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                    }
                    MainActivity.DCSinfo.setRecvMyCall1("");
                    MainActivity.DCSinfo.setRecvMyCall2("");
                    MainActivity.DCSinfo.setRecvInfo("");
                    MainActivity.DCSinfo.setRecvRptCall1("");

                    dynamicHisCall.setText("");
                    dynamicHisRepeater.setText("");
                    dynamicHisInfo.setText("");
                    debug.setText("");

                }

                // TX
                if (msg.arg1 == 2) {
                    dynamicRXTXStatus.setText(R.string.tx);
                    vu.setRecorder(100);
                    Log.d("ttee", "TX");
                    dynamicRXTXStatus.setTextColor(Color.BLACK);
                    if (!information.isEnableRXTXColors()) {
                        dynamicRXTXStatus.setTextColor(Color.RED);
                    }
                    if (information.isEnableRXTXColors()) {
                        int paddingBottom = myInfo.getPaddingBottom();
                        int paddingTop = myInfo.getPaddingTop();
                        int paddingRight = myInfo.getPaddingRight();
                        int paddingLeft = myInfo.getPaddingLeft();
                        myInfo.setBackgroundResource(R.drawable.infofield_red);
                        myInfo.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

                        debug.setText("");
                    }

                }

                // Listening
                if (msg.arg1 == 3) {
                    Log.d("ttee", "Listen");
                    dynamicRXTXStatus.setText(R.string.listening);
                    vu.setRecorder(0);
                    int paddingBottom = myInfo.getPaddingBottom();
                    int paddingTop = myInfo.getPaddingTop();
                    int paddingRight = myInfo.getPaddingRight();
                    int paddingLeft = myInfo.getPaddingLeft();
                    myInfo.setBackgroundResource(R.drawable.infofield);
                    myInfo.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                    dynamicRXTXStatus.setTextColor(Color.BLACK);
                    debug.setTextColor(Color.BLACK);
                    MainActivity.DCSinfo.setRecvMyCall1("");
                    MainActivity.DCSinfo.setRecvMyCall2("");
                    MainActivity.DCSinfo.setRecvInfo("");
                    MainActivity.DCSinfo.setRecvRptCall1("");

                    dynamicHisCall.setText("");
                    dynamicHisRepeater.setText("");
                    dynamicHisInfo.setText("");
                    YSFconnection.lastReceivedCall = "";
                    FCSconnection.lastReceivedCall = "";
                    information.setHisCall("None");
                    information.setDVMEGAbufferFUSION((byte) 7);

                }


            }

        }
    }

    private static final Handler BERHandler = new myBERHandler();
    private static class myBERHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case berCounter.MESSAGE_UPDATE_SCREEN_DMR_BER:
                    dynamicHFBER.setText("BER : " + berCounter.getBER() + "%");
                    break;
                case berCounter.MESSAGE_UPDATE_SCREEN:
                    dynamicMissingFrame.setText("Dropped: " + msg.arg1);
                    break;
                case berCounter.MESSAGE_UPDATE_SCREEN_DMR_BER_CLEAR:
                    dynamicHFBER.setText("");
                    dynamicMissingFrame.setText("");
                    myCall.setText("");
                    connectedTo.setText(R.string.ready);
                    break;
                case berCounter.MESSAGE_UPDATE_SCREEN_DMR_HEADER:
                    myCall.setText(MainActivity.DCSinfo.getDynamicMy().trim());
                    String callType = "(PRIV)";
                    if (msg.arg1 == 1) {
                        callType = "(GRP)";
                    }
                    connectedTo.setText(MainActivity.DCSinfo.getRecvDMRdst() + " " + callType);
                    break;
                case berCounter.MESSAGE_STATE_UPDATE_VU:
                    vu.setRecorder(100 - msg.arg2);
                    Log.d("ttee", "berrrr");
                    break;
            }

        }
    }

    private static final Handler slowDataHandler = new myslowDataHandler();
    private static class myslowDataHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SlowData.MESSAGE_UPDATE_INFO:
                    dynamicHisInfo.setText(MainActivity.DCSinfo.getRecvInfo());
                    break;
            }

        }
    }


    private static final Handler aprsHandler = new myaprsHandler();
    private static class myaprsHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
        }
    }

    private static final Handler JSONHandler = new myJSONHandler();
    private static class myJSONHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case JsonParser.MESSAGE_UPDATE_SCREEN:
                    Log.d("JSON", "HANDLER WERKT!!!");
                    if (information.modus == information.MODUS.FUSION) {
                        dynamicHisCall.setText(information.getHisCall());
                        dynamicHisInfo.setText(information.getHisInfo().toUpperCase());
                        dynamicHisRepeater.setText(information.getHisYSFRepeater());
                    }
                    break;


            }

        }
    }

    public static Context getAppContext() {
        return MainActivityFragment.context;
    }

    public static ArrayAdapter<String> adapter = null;

    private static boolean recordPCM(Context context) throws IOException {

        if (isExternalStorageWritable()) {
            Log.d("file", "writeable");
        } else {
            Log.d("file", "NOT writeable");
        }
        if (isExternalStorageReadable()) {
            Log.d("file", "Readable");
        } else {
            Log.d("file", "NOT Readable");
        }
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Log.d(TAG, "Mounted!");
        } else {
            Log.d(TAG, "NOT Mounted!");
        }

        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "albummm");
        if (!file.mkdirs()) {
            Log.e("file", "Directory not created");
            Toast.makeText(context, "msg msg", Toast.LENGTH_LONG).show();
        }

        String FILENAME = "hello_file";
        String string = "hello world!";

        FileOutputStream fos = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
        fos.write(string.getBytes());
        fos.close();

        return true;

    }


    private static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /* Checks if external storage is available to at least read */
    private static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }




    public static void loginAPRS() {
        mTcpClient = new APRSclient(new APRSclient.onConnected() {
            @Override
            public void connected(boolean connected) {
                Log.d("aprs", Boolean.toString(connected));
                if (!connected) {
                    MainActivity.enableAPRS.booleanValue();
                }
            }

        }, aprsHandler);
        mTcpClient.start();
    }

    public static void disconnectReflector() {
        information.m_dstarmodus = information.DSTARMODUS.NONE;
        // posted before any link is closed, so the link's own "disconnected" comes after it
        mHandler.obtainMessage(MESSAGE_END_QSO, 6, -1, "TX").sendToTarget();

        if (MainActivity.DCSinfo.getReflectorType().equals("DCS")) {
            MainActivity.connected = false;
            if (MainActivity.dcs != null) {
                MainActivity.dcs.unlink_DCS();
            }
        } else if (MainActivity.DCSinfo.getReflectorType().equals("REF")) {
            DPLUS.unlink_DPLUS();
        } else if (MainActivity.DCSinfo.getReflectorType().equals("XRF")) {
            DPLUS.unlink_DPLUS();
        } else if (MainActivity.DCSinfo.getReflectorType().equals("DMR")) {
            MainActivity.dmr.close();
        } else if (MainActivity.DCSinfo.getReflectorType().equals("DM+")) {
            MainActivity.dmrplus.close();
        } else if (MainActivity.DCSinfo.getReflectorType().equals("FCS")) {
            FCSconnection.close();
        } else if (MainActivity.DCSinfo.getReflectorType().equals("YSF")) {
            YSFconnection.close();
        } else {
            DPLUS.unlink_DPLUS();
        }

        if (MainActivity.DCSinfo.getReflectorType().equals("REF")) {
            dplusHandler.obtainMessage(1, 6, -1, "NIETS").sendToTarget();
        }
        if (MainActivity.DCSinfo.getReflectorType().equals("XRF")) {
            dplusHandler.obtainMessage(1, 6, -1, "NIETS").sendToTarget();
        }

        if (MainActivity.ping != null) {
            MainActivity.ping.disconnect();
        }


    }

    public static void connectReflector(String reflector) {
        Log.d("connrefl", "[" + reflector + "]");
        Log.d("connreflcon", "Is already Connected : " + Boolean.toString(MainActivity.connected));
        Log.d("connrefl", "Is already linked : " + Boolean.toString(MainActivity.DCSinfo.getLinked()));


        MainActivity.dcs = null;
        MainActivity.dplus = null;
        MainActivity.dmr = null;
        MainActivity.ping = null;


        if (!MainActivity.DCSinfo.getLinked()) {
            if ((!MainActivity.connected) && (MainActivity.dcs == null) && (MainActivity.dplus == null)) {
                MainActivity.connected = true;
                QsoStatus.running = true;
                ConnectionTimer.running = true;

                MainActivity.DCSinfo.setReflectorType(reflector.substring(0, 3));
                MainActivity.DCSinfo.setReflectorNumber(reflector.substring(3, 6));
                MainActivity.DCSinfo.setReflectorModule(reflector.substring(7, 8));


                Log.d("connrefl1", "[" + reflector.substring(0, 3) + "]");
                Log.d("connrefl1", "[" + reflector.substring(3, 6) + "]");
                Log.d("connrefl1", "[" + reflector.substring(7, 8) + "]");
                Log.d("connrefl2", "[" + MainActivity.DCSinfo.getReflectorHost() + "]");

                MainActivity.DCSinfo.setRpt2(reflector);


                if (MainActivity.DCSinfo.getReflectorType().equals("DCS")) {
                    information.modus = information.MODUS.DSTAR;
                    MainActivity.ping = new networkConnectionTest(networkConnectionTestHandler, downloadHostsDCS.search_DCS(MainActivity.DCSinfo.getReflector().substring(0, 6).trim()));
                    MainActivity.ping.start();
                    Log.d("aaaa", "DCS connect");
                    MainHandler.configTranseiverDSTAR();
                    MainHandler.setMMDVMConfigToDSTAR();
                    MainHandler.setMMDVMmodeToDstar();
                    information.m_dstarmodus = information.DSTARMODUS.DCS;
                    MainActivity.dcs = new DCSconnection("", dcsHandler);
                    MainActivity.dcs.start();
                } else if (MainActivity.DCSinfo.getReflectorType().equals("REF")) {
                    information.modus = information.MODUS.DSTAR;

                    Log.d("DPLUS", "DPLUS connect");
                    MainActivity.ping = new networkConnectionTest(networkConnectionTestHandler, downloadHostsREF.search_REF(MainActivity.DCSinfo.getReflector().substring(0, 6).trim()));
                    MainActivity.ping.start();

                    MainHandler.configTranseiverDSTAR();
                    MainHandler.setMMDVMConfigToDSTAR();
                    MainHandler.setMMDVMmodeToDstar();
                    information.m_dstarmodus = information.DSTARMODUS.REF;

                    MainActivity.dplus = new DPLUS("", dplusHandler);
                    MainActivity.dplus.start();
                } else if (MainActivity.DCSinfo.getReflectorType().equals("XRF")) {
                    information.modus = information.MODUS.DSTAR;
                    Log.d("XRF", "XRF connect");

                    MainActivity.ping = new networkConnectionTest(networkConnectionTestHandler, downloadHostsXRF.search_XRF(MainActivity.DCSinfo.getReflector().substring(0, 6).trim()));
                    MainActivity.ping.start();
                    MainHandler.configTranseiverDSTAR();
                    MainHandler.setMMDVMConfigToDSTAR();
                    MainHandler.setMMDVMmodeToDstar();
                    information.m_dstarmodus = information.DSTARMODUS.XRF;
                    MainActivity.dplus = new DPLUS("", dplusHandler);
                    MainActivity.dplus.start();
                } else if (MainActivity.DCSinfo.getReflectorType().equals("DMR")) {
                    information.modus = information.MODUS.DMR;
                    information.dmrmodus = information.DMRMODUS.BM;
                    information.setMyResDstDMRID("9");

                    MainActivity.ping = new networkConnectionTest(networkConnectionTestHandler, MainActivity.DCSinfo.getDMRMasterServer());
                    MainActivity.ping.start();

                    MainHandler.configTranseiverDMR();
                    MainHandler.setMMDVMConfigToDMR();
                    MainHandler.setMMDVMmodeToDMR();


                    if (MainActivity.DCSinfo.getMyDMRid().equals("9999999")) {
                        Log.d("DMR", "Can not connect. DMRid = 9999999");
                        Toast.makeText(context, "Invalid DMR ID!!!", Toast.LENGTH_LONG).show();
                    } else {
                        MainActivity.enableDVMEGA = false;
                        Log.d("DMR", "DMR connect");

                        MainActivity.dmr = new DMRconnection("", DMRHandler);
                        MainActivity.dmr.start();
                    }
                } else if (MainActivity.DCSinfo.getReflectorType().equals("DM+")) {
                    information.dmrmodus = information.DMRMODUS.DMRPLUS;
                    Log.d("DMR+", "Connecting to DMR++++");
                    information.modus = information.MODUS.DMR;

                    MainHandler.configTranseiverDMR();
                    MainHandler.setMMDVMConfigToDMR();
                    MainHandler.setMMDVMmodeToDMR();

                    MainActivity.enableDVMEGA = false;


                    if (information.enableManualIPSC2) {
                        MainActivity.dmrplus = new DMRPlus(information.IPSC2Host, information.IPSC2Password, information.IPSC2Port, DMRHandler);
                        MainActivity.dmrplus.start();
                    } else {
                        MainActivity.dmrplus = new DMRPlus(information.getDMRplusMasterServer(), "<IPSC2_PASSWORD>", 55555, DMRHandler);
                        MainActivity.dmrplus.start();
                    }
                } else if (MainActivity.DCSinfo.getReflectorType().equals("XLX")) {
                    information.dmrmodus = information.DMRMODUS.DMRPLUS;
                    Log.d("XLX", "Connecting to XLX");
                    information.modus = information.MODUS.DMR;
                    MainHandler.configTranseiverDMR();
                    MainHandler.setMMDVMConfigToDMR();
                    MainHandler.setMMDVMmodeToDMR();
                    MainActivity.enableDVMEGA = false;
                    information.setDMRplusMasterServer("203.0.113.134");

                    MainActivity.dmrplus = new DMRPlus(information.getDMRplusMasterServer(), "<IPSC2_PASSWORD>", 55555, DMRHandler);
                    MainActivity.dmrplus.start();
                } else if (MainActivity.DCSinfo.getReflectorType().equals("FCS")) {
                    information.modus = information.MODUS.FUSION;
                    information.fusionmodus = information.FUSIONMODUS.FCS;
                    Log.d("FCS", "Connecting to " + reflector.replaceAll("\\s+",""));
                    MainActivity.connected = true;
                    MainActivity.DCSinfo.setDeviceConnected(true);
                    FCSconnection.setHandler(fusionHandler);
                    MainHandler.configTranseiverFusion();
                    MainHandler.setMMDVMConfigToFUSION();
                    MainHandler.setMMDVMmodeToFUSION();


                    FCSconnection.connect(reflector.substring(0, 6) + ".xreflector.net", 62500);

                    information.setFusionReflector(reflector.replaceAll("\\s+",""));
                } else if (MainActivity.DCSinfo.getReflectorType().equals("YSF")) {
                    String host = null;
                    try {
                        String[] hostAndPort = information.getYSFReflectors().get(spinner1.getSelectedItem());
                        host = hostAndPort[0];
                    } catch (Exception e) {
                    }

                    if (host != null) {
                        information.modus = information.MODUS.FUSION;
                        information.fusionmodus = information.FUSIONMODUS.YSF;
                        MainActivity.connected = true;

                        MainActivity.DCSinfo.setDeviceConnected(true);
                        YSFconnection.setHandler(fusionHandler);

                        MainHandler.configTranseiverFusion();
                        MainHandler.setMMDVMConfigToFUSION();
                        MainHandler.setMMDVMmodeToFUSION();

                        String[] hostAndPort = information.getYSFReflectors().get(spinner1.getSelectedItem().toString());
                        YSFconnection.connect(hostAndPort[0], Integer.parseInt(hostAndPort[1]));

                        information.setFusionReflector("LINKING TO");

                    } else {
                        MainActivity.connected = false; // nothing to link to: a later connect may try again
                    }


                } else {
                    information.modus = information.MODUS.DSTAR;

                    Log.d("haha", "receiving manual request : " + reflector + " : " + downloadHostsXRF.search_XRF(reflector));
                    MainHandler.configTranseiverDSTAR();
                    MainHandler.setMMDVMConfigToDSTAR();
                    MainHandler.setMMDVMmodeToDstar();

                    MainActivity.dplus = new DPLUS("", dplusHandler);
                    MainActivity.dplus.start();

                }
            }
        }

    }

    public static String xrefLookupold(String key) {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();

        Map<String, String> map = new HashMap<String, String>();

        map.put("XRF001", "203.0.113.1");
        list.add(map);
        map.put("XRF004", "203.0.113.4");
        list.add(map);
        map.put("XRF088", "203.0.113.88");
        list.add(map);
        map.put("XRF089", "172.16.90.101");
        list.add(map);

        for (Map<String, String> a : list) {

            if (a.containsKey(key)) {

                return a.get(key).toString();

            }
        }
        return "";
    }

    private static ArrayList<HashMap<String, String>> xrf2old() {


        ArrayList<HashMap<String, String>> xrf_list = new ArrayList<HashMap<String, String>>();

        HashMap<String, String> map;

        map = new HashMap<String, String>();
        map.put("000", "000.xreflector.org");
        map.put("001", "xlx001.xreflector.org");
        xrf_list.add(map);

        return xrf_list;
    }



    private static String[] xrf_to_stringold() {
        ArrayList<HashMap<String, String>> xrf_list = xrf2old();
        HashMap<String, String> xrf_item = xrf_list.get(0);
        int j = 0;
        Log.d("xrf2", Integer.toString(xrf_item.size()));
        String[] strings = new String[xrf_item.size()];
        for (HashMap<String, String> map : xrf2old()) {
            for (String strval : map.keySet()) {
                strings[j] = strval;
                Log.d("xrf2", strings[j]);
                j++;
            }
        }
        Log.d("xrf", Arrays.toString(strings));
        Arrays.sort(strings);
        return strings;
    }

    public static String search_XRFold(String s) {
        for (Map<String, String> map : xrf2old()) {
            for (String strval : map.keySet()) {
                if (s.equals(strval)) {
                    Log.d("XRF", "Found : " + strval + " / value : " + map.get(strval));
                    return map.get(strval);
                }
            }
        }
        return "";
    }


    private static void playAMBE(final String text) {
        new Thread(new Runnable() {
            public void run() {
                if ((!MainActivity.DCSinfo.isStreamingFromInternet) && (MainActivity.DCSinfo.isDeviceConnected())) {
                    MainActivity.playAmbeFiles.playString(text);
                }
            }
        }).start();


    }

    private static void getInfoFromDevice() {

        MainHandler.getDeviceType();
        MainHandler.getDeviceType();
        MainHandler.getDeviceType();
        MainHandler.getDeviceType();
        MainHandler.getDeviceType();
        MainHandler.getDeviceType();
        MainHandler.getDeviceType();

    }

    private static void setImageButtonEnabled(Context ctx, boolean enabled, ImageButton item, int iconResId) {
        item.setEnabled(enabled);
        Drawable originalIcon = ctx.getResources().getDrawable(iconResId);
        Drawable icon = enabled ? originalIcon : convertDrawableToGrayScale(originalIcon);
        item.setImageDrawable(icon);
    }

    private static Drawable convertDrawableToGrayScale(Drawable drawable) {
        if (drawable == null)
            return null;
        Drawable res = drawable.mutate();
        res.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        return res;
    }


    private void changeTextColor(View v, int mode) {
        connectedTo = (TextView) v.findViewById(R.id.connectedTo);
        myCall = (TextView) v.findViewById(R.id.myCall);
        debug = (TextView) v.findViewById(R.id.DynamicRepeaterInfo);
        dynamicHisCall = (TextView) v.findViewById(R.id.DynamicHisCall);
        dynamicHisInfo = (TextView) v.findViewById(R.id.DynamicHisInfo);
        dynamicHisRepeater = (TextView) v.findViewById(R.id.DynamicHisRepeater);
        dynamicRXTXStatus = (TextView) v.findViewById(R.id.dynamicRXTXStatus);
        dynamicPing = (TextView) v.findViewById(R.id.ping);
        dynamicMissingFrame = (TextView) v.findViewById(R.id.missing);
        dynamicHFBER = (TextView) v.findViewById(R.id.textview_hf_ber);
        TextView deviceStatus = (TextView) v.findViewById(R.id.progressBarTitle);
        TextView staticTo = (TextView) v.findViewById(R.id.staticTo);
        TextView textViewmycall = (TextView) v.findViewById(R.id.staticMyCall);
        TextView staticHisCall = (TextView) v.findViewById(R.id.staticHisCall);
        TextView staticHisInfo = (TextView) v.findViewById(R.id.staticHisInfo);
        TextView staticHisRepeater = (TextView) v.findViewById(R.id.staticHisRepeater);
        TextView staticRepeaterInfo = (TextView) v.findViewById(R.id.staticRepeaterInfo);
        TextView textViewDebug = (TextView) v.findViewById(R.id.debugTest);
        Button btconnect = (Button) v.findViewById(R.id.connectbt);
        Button infoButton = (Button) v.findViewById(R.id.info);
        ToggleButton dim = (ToggleButton) v.findViewById(R.id.dim);
        Button setup = (Button) v.findViewById(R.id.setup);
        Button lastHeard = (Button) v.findViewById(R.id.lastheardbutton);
        spinner0 = (Spinner) v.findViewById(R.id.spinner0);
        spinner1 = (Spinner) v.findViewById(R.id.spinner1);
        spinner2 = (Spinner) v.findViewById(R.id.spinner2);


        dynamicRXTXStatus.setText(R.string.listening);

        switch (mode) {
            case 1:
                connectedTo.setTextColor(Color.WHITE);
                myCall.setTextColor(Color.WHITE);
                debug.setTextColor(Color.WHITE);
                dynamicHisCall.setTextColor(Color.WHITE);
                dynamicHisInfo.setTextColor(Color.WHITE);
                dynamicHisRepeater.setTextColor(Color.WHITE);
                dynamicRXTXStatus.setTextColor(Color.WHITE);
                deviceStatus.setTextColor(Color.WHITE);
                staticTo.setTextColor(Color.WHITE);
                textViewmycall.setTextColor(Color.WHITE);
                staticHisCall.setTextColor(Color.WHITE);
                staticHisInfo.setTextColor(Color.WHITE);
                staticHisRepeater.setTextColor(Color.WHITE);
                staticRepeaterInfo.setTextColor(Color.WHITE);
                textViewDebug.setTextColor(Color.WHITE);
                btconnect.setTextColor(Color.WHITE);
                infoButton.setTextColor(Color.WHITE);
                dim.setTextColor(Color.WHITE);
                setup.setTextColor(Color.WHITE);
                lastHeard.setTextColor(Color.WHITE);

                break;
            case 2:
                connectedTo.setTextColor(Color.BLACK);
                myCall.setTextColor(Color.BLACK);
                debug.setTextColor(Color.BLACK);
                dynamicHisCall.setTextColor(Color.BLACK);
                dynamicHisInfo.setTextColor(Color.BLACK);
                dynamicHisRepeater.setTextColor(Color.BLACK);
                dynamicRXTXStatus.setTextColor(Color.BLACK);
                deviceStatus.setTextColor(Color.BLACK);
                staticTo.setTextColor(Color.BLACK);
                textViewmycall.setTextColor(Color.BLACK);
                staticHisCall.setTextColor(Color.BLACK);
                staticHisInfo.setTextColor(Color.BLACK);
                staticHisRepeater.setTextColor(Color.BLACK);
                staticRepeaterInfo.setTextColor(Color.BLACK);
                textViewDebug.setTextColor(Color.BLACK);
                btconnect.setTextColor(Color.BLACK);
                infoButton.setTextColor(Color.BLACK);
                dim.setTextColor(Color.BLACK);
                setup.setTextColor(Color.BLACK);
                lastHeard.setTextColor(Color.BLACK);
                break;

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {


        final View v = inflater.inflate(R.layout.fragment_main, container, false);

        if (SerialHandler == null) {
            SerialHandler = new MySerHandler(getActivity());
        }
        context = v.getContext();

        MainActivity.DCSinfo.setYour("CQCQCQ  ");
        MainActivity.DCSinfo.setShort_Text("AMBE");
        MainActivity.DCSinfo.setDeviceConnected(false);
        MainActivity.DCSinfo.setCellularRSSI("-1");

        JsonParser.init(JSONHandler);

        Log.d(LTE_TAG, "WIFI  : " + Boolean.toString(Connectivity.isConnectedWifi(context)));
        Log.d(LTE_TAG, "Mobile : " + Boolean.toString(Connectivity.isConnectedMobile(context)));


        MainActivity.SlowDataProc = new SlowData(slowDataHandler);


        if (Connectivity.isConnectedMobile(context) && (Connectivity.isConnected(context))) {
            TelephonyManager mTelephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            // Register the PhoneStateListener to monitor the phones state
            mPhoneStatelistener = new PhoneStateListener() {
                @Override
                public void onSignalStrengthsChanged(SignalStrength ss) {
                    signalStrength = ss;
                    getLTEsignalStrength();
                }
            };
            mTelephonyManager.listen(mPhoneStatelistener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        } else {
            MainActivity.DCSinfo.setCellularRSSI("-1");
        }

        Log.d("proc", "Load hosts ");
        new downloadHostsFilesXRF(getAppContext(), "Download XRF file").execute("http://www.arrg.us/HF/DExtra_Hosts.txt");

        new downloadHostsFilesREF(getAppContext(), "Download XRF file").execute("http://www.arrg.us/HF/DPlus_Hosts.txt");

        new downloadHostsFilesDCS().execute("http://www.arrg.us/HF/DCS_Hosts.txt");


        new YSFJSONParser().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        Log.d("proc", "Einde Load hosts ");
        MainActivity.DCSinfo.setReflectorType("   ");
        MainActivity.DCSinfo.setReflectorHost("       ");
        MainActivity.DCSinfo.setReflectorModule(" ");

        spinner0 = (Spinner) v.findViewById(R.id.spinner0);
        spinner1 = (Spinner) v.findViewById(R.id.spinner1);
        spinner2 = (Spinner) v.findViewById(R.id.spinner2);
        connectedTo = (TextView) v.findViewById(R.id.connectedTo);
        myCall = (TextView) v.findViewById(R.id.myCall);
        debug = (TextView) v.findViewById(R.id.DynamicRepeaterInfo);
        dynamicHisCall = (TextView) v.findViewById(R.id.DynamicHisCall);
        dynamicHisInfo = (TextView) v.findViewById(R.id.DynamicHisInfo);
        dynamicHisRepeater = (TextView) v.findViewById(R.id.DynamicHisRepeater);
        dynamicRXTXStatus = (TextView) v.findViewById(R.id.dynamicRXTXStatus);
        dynamicPing = (TextView) v.findViewById(R.id.ping);
        dynamicMissingFrame = (TextView) v.findViewById(R.id.missing);
        dynamicHFBER = (TextView) v.findViewById(R.id.textview_hf_ber);
        TextView staticTo = (TextView) v.findViewById(R.id.staticTo);
        TextView textViewmycall = (TextView) v.findViewById(R.id.staticMyCall);
        TextView staticHisCall = (TextView) v.findViewById(R.id.staticHisCall);
        TextView staticHisInfo = (TextView) v.findViewById(R.id.staticHisInfo);
        TextView staticHisRepeater = (TextView) v.findViewById(R.id.staticHisRepeater);
        TextView staticRepeaterInfo = (TextView) v.findViewById(R.id.staticRepeaterInfo);
        YSFreflectorText = (TextView) v.findViewById(R.id.spinnerTargetysf);

        TextView textViewDebug = (TextView) v.findViewById(R.id.debugTest);
        deviceStatus = (TextView) v.findViewById(R.id.progressBarTitle);
        connectButton = (ImageButton) v.findViewById(R.id.connect);
        Button btconnect = (Button) v.findViewById(R.id.connectbt);
        Button infoButton = (Button) v.findViewById(R.id.info);
        ToggleButton  dim = (ToggleButton) v.findViewById(R.id.dim);
        disconnectButton = (ImageButton) v.findViewById(R.id.disconnect);
        Button setup = (Button) v.findViewById(R.id.setup);
        Button lastHeard = (Button) v.findViewById(R.id.lastheardbutton);
        myInfo = (LinearLayout) v.findViewById(R.id.myInfo);

        changeTextColor(v, 2);
        vu = (VUMeter) v.findViewById(R.id.uvMeter);


        if (getResources().getBoolean(R.bool.isTablet)) {
            MainActivity.isTablet = true;
            Log.d("tablet", "This is a tablet");
            lastHeard.setVisibility(View.GONE);
            lastHeardView = (ListView) v.findViewById(R.id.lastheard_listView);
            adapter = new ArrayAdapter<String>(getAppContext(), R.layout.lastheardrow, lastHeardArrayList);
            lastHeardView.setAdapter(adapter);


        } else {
            MainActivity.isTablet = false;
            Log.d("tablet", "This is not a tablet");
        }

        // fill all my data

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String mycall = preferences.getString("mycall", "NOCALL");
        MainActivity.DCSinfo.setMy(mycall);
        String myDMRIDtxt = preferences.getString("myDMRid", "9999999");
        information.setMyCall(mycall);
        information.setMyDMRID(myDMRIDtxt);



        MainActivity.enableDVMEGA = preferences.getBoolean("enableDVMEGA", true);


        MainActivity.enableAPRS = preferences.getBoolean("enableAPRS", false);


        boolean ser2netBoolean = preferences.getBoolean("enableSer2net", false);



        if (ser2netBoolean) {
            information.m_comm = information.comm.SER2NET;
        } else {
            information.m_comm = information.comm.BLUETOOTH;
        }

        information.m_device = information.device.DVMEGARADIO;

        String ser2netIP = preferences.getString("ser2netIP", "192.168.1.100");

        MainActivity.DCSinfo.setSer2netIP(ser2netIP);


        MainActivity.fromAMBEhandler = new fromAMBEHandler("", fromAMBEHandlerTrigger);



        String qthlocator = preferences.getString("QTHLocator", "JO22MB");
        Log.i("QTH", qthlocator);
        information.setMyQTHlocation(qthlocator);


        MainActivity.qso = new QsoStatus(qsoHandler);
        MainActivity.qso.start();

        MainActivity.ber = new berCounter(BERHandler);



        // bepaalt DVMEGA of MMHs
        String radiotype = preferences.getString("radioType", "DVMEGA");

        switch (radiotype) {
            case "DVMEGA":
                information.m_bluetoothDevice = information.bluetoothDevice.BLUESTACK;
                break;
            case "MMDVM_HS":
                information.m_bluetoothDevice = information.bluetoothDevice.MMDVM_HS;
                break;
            case "ZUMSPOT":
                information.m_bluetoothDevice = information.bluetoothDevice.ZUMSPOT;
                break;
        }



        String lang = Locale.getDefault().getLanguage();
        if (!lang.equals("ja")) {
            Typeface tf = Typeface.createFromAsset(context.getAssets(), "digital.ttf");
            connectedTo.setTypeface(tf);
            myCall.setTypeface(tf);
            textViewmycall.setTypeface(tf);
            staticTo.setTypeface(tf);
            staticHisCall.setTypeface(tf);
            staticHisInfo.setTypeface(tf);
            staticHisRepeater.setTypeface(tf);
            staticRepeaterInfo.setTypeface(tf);
            dynamicHisCall.setTypeface(tf);
            dynamicHisInfo.setTypeface(tf);
            dynamicHisRepeater.setTypeface(tf);
            deviceStatus.setTypeface(tf);
            textViewDebug.setTypeface(tf);
            debug.setTypeface(tf);
        }

        // ***************
        // AMBE FILES
        // ***************

        Log.d("proc", "Load AMBE file ");
        MainActivity.playAmbeFiles.ambeTalk(v);
        Log.d("proc", "Stopped AMBE file ");


        MainActivity.DCSinfo.setLinked(false);
        setImageButtonEnabled(v.getContext(), false, connectButton, android.R.drawable.sym_action_call);
        setImageButtonEnabled(v.getContext(), false, disconnectButton, android.R.drawable.ic_delete);

        int typeSelection = preferences.getInt("dcsTypeSelection", 3);
        if (typeSelection > 3) {
            typeSelection = 3;
        }

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.type_Arrays, R.layout.rowlayout);
        spinner0.setAdapter(adapter);
        spinner0.setSelection(typeSelection, true);


        switch (typeSelection) {

            case 0:
                Log.d("TEST", "Selection 0");
                Log.d("spinner", "SPinner voor select DCS");
                spinner1.setEnabled(true);
                spinner2.setEnabled(true);
                spinner1.setVisibility(View.VISIBLE);
                spinner2.setVisibility(View.VISIBLE);

                String[] numbers_text = {"000", "001", "002", "003", "004", "005", "006", "007", "008"};
                DCSLISTAdapter = new ArrayAdapter<String>(getActivity(), R.layout.rowlayout, R.id.spinnerTarget, numbers_text);


                Log.d("spinner", "Alex Adapter gemaakt");
                numbers_text = downloadHostsDCS.dcs_to_string().toArray(new String[downloadHostsDCS.dcs_to_string().size()]);
                DCSLISTAdapter = new ArrayAdapter<String>(getActivity(), R.layout.rowlayout, R.id.spinnerTarget, numbers_text);
                DCSLISTAdapter.notifyDataSetChanged();
                spinner1.setAdapter(DCSLISTAdapter);
                Log.d("spinner", "Alex Adapter push");
                ArrayAdapter<CharSequence> adapterModuledcs = ArrayAdapter.createFromResource(getActivity(), R.array.dcs_Module, R.layout.rowlayout);
                spinner2.setAdapter(adapterModuledcs);

                spinner1.setSelection(getIndex(spinner1, preferences.getString("dcsNumberSelectionString", "001")));
                String moduleselect = preferences.getString("dcsNumberSelectionModuleString", "A");
                spinner2.setSelection(getIndex(spinner2, moduleselect));

                break;
            case 1:
                Log.d("TEST", "Selection 1");
                Log.d("spinner", "SPinner voor select REF");
                spinner1.setEnabled(true);
                spinner2.setEnabled(true);
                spinner1.setVisibility(View.VISIBLE);
                spinner2.setVisibility(View.VISIBLE);

                numbers_text = new String[]{"000", "001", "002", "003", "004", "005", "006", "007", "008"};
                REFLISTAdapter = new ArrayAdapter<String>(getActivity(), R.layout.rowlayout, R.id.spinnerTarget, numbers_text);

                Log.d("spinner", "Alex Adapter gemaakt");

                numbers_text = downloadHostsREF.ref_to_string().toArray(new String[downloadHostsREF.ref_to_string().size()]);
                REFLISTAdapter = new ArrayAdapter<String>(getActivity(), R.layout.rowlayout, R.id.spinnerTarget, numbers_text);
                REFLISTAdapter.notifyDataSetChanged();
                spinner1.setAdapter(REFLISTAdapter);

                Log.d("spinner", "Alex Adapter push");
                ArrayAdapter<CharSequence> adapterModuleref = ArrayAdapter.createFromResource(getActivity(), R.array.ref_Module, R.layout.rowlayout);
                spinner2.setAdapter(adapterModuleref);

                spinner1.setSelection(getIndex(spinner1, preferences.getString("refNumberSelectionString", "001")));
                moduleselect = preferences.getString("refNumberSelectionModuleString", "A");
                spinner2.setSelection(getIndex(spinner2, moduleselect));

                break;
            case 2:
                Log.d("spinner", "SPinner voor select XRF");
                spinner1.setEnabled(true);
                spinner2.setEnabled(true);
                spinner1.setVisibility(View.VISIBLE);
                spinner2.setVisibility(View.VISIBLE);

                numbers_text = new String[]{"000", "001", "002", "003", "004", "005", "006", "007", "008"};
                XRFLISTAdapter = new ArrayAdapter<String>(getActivity(), R.layout.rowlayout, R.id.spinnerTarget, numbers_text);

                Log.d("spinner", "Alex Adapter gemaakt");

                numbers_text = downloadHostsXRF.xrf_to_string().toArray(new String[downloadHostsXRF.xrf_to_string().size()]);
                XRFLISTAdapter = new ArrayAdapter<String>(getActivity(), R.layout.rowlayout, R.id.spinnerTarget, numbers_text);
                XRFLISTAdapter.notifyDataSetChanged();
                spinner1.setAdapter(XRFLISTAdapter);

                Log.d("spinner", "Alex Adapter push");
                ArrayAdapter<CharSequence> adapterModulexrf = ArrayAdapter.createFromResource(getActivity(), R.array.ref_Module, R.layout.rowlayout);
                spinner2.setAdapter(adapterModulexrf);

                spinner1.setSelection(getIndex(spinner1, preferences.getString("xrfNumberSelectionString", "001")));
                moduleselect = preferences.getString("xrfNumberSelectionModuleString", "A");
                spinner2.setSelection(getIndex(spinner2, moduleselect));
                break;
            case 3:

                spinner1.setEnabled(false);
                spinner2.setEnabled(false);
                spinner1.setVisibility(View.INVISIBLE);
                spinner2.setVisibility(View.INVISIBLE);
                spinner1.setVisibility(View.GONE);
                spinner2.setVisibility(View.GONE);
                break;

            case 4:

                spinner1.setEnabled(true);
                spinner2.setEnabled(true);
                spinner1.setVisibility(View.VISIBLE);
                spinner2.setVisibility(View.VISIBLE);

                numbers_text = new String[]{"001", "002", "003", "004", "005", "222", "224", "232"};
                XRFLISTAdapter = new ArrayAdapter<String>(getActivity(), R.layout.rowlayout, R.id.spinnerTarget, numbers_text);
                spinner1.setAdapter(XRFLISTAdapter);

                numbers_text = new String[100];
                for (int i = 0; i < 100; i++) {
                    numbers_text[i] = String.format("%02d", i);
                }

                ArrayAdapter<String> adapterNumbers = new ArrayAdapter<String>(getActivity(), R.layout.rowlayout, R.id.spinnerTarget, numbers_text);
                spinner2.setAdapter(adapterNumbers);
                break;

            case 5: // YSF
                spinner1.setEnabled(true);
                spinner2.setEnabled(false);
                spinner1.setVisibility(View.VISIBLE);
                spinner2.setVisibility(View.GONE);


                YSFLISTAdapter = new ArrayAdapter<String>(getActivity(), R.layout.rowlayout_ysf, R.id.spinnerTargetysf, YSFlist);

                spinner1.setAdapter(YSFLISTAdapter);
                break;
            case 6:

                spinner1.setEnabled(false);
                spinner2.setEnabled(false);
                spinner1.setVisibility(View.INVISIBLE);
                spinner2.setVisibility(View.INVISIBLE);
                spinner1.setVisibility(View.GONE);
                spinner2.setVisibility(View.GONE);
                break;

            default:
                break;
        }
        spinner0.setSelection(typeSelection, true);

        spinner0.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    spinner1.setEnabled(true);
                    spinner2.setEnabled(true);
                    spinner1.setVisibility(View.VISIBLE);
                    spinner2.setVisibility(View.VISIBLE);

                    String[] numbers_text = {"000", "001", "002", "003", "004", "005", "006", "007", "008"};
                    DCSLISTAdapter = new ArrayAdapter<String>(getActivity(), R.layout.rowlayout, R.id.spinnerTarget, numbers_text);

                    Log.d("spinnert", "Alex Adapter gemaakt");
                    numbers_text = downloadHostsDCS.dcs_to_string().toArray(new String[downloadHostsDCS.dcs_to_string().size()]);
                    DCSLISTAdapter = new ArrayAdapter<String>(getActivity(), R.layout.rowlayout, R.id.spinnerTarget, numbers_text);
                    DCSLISTAdapter.notifyDataSetChanged();
                    spinner1.setAdapter(DCSLISTAdapter);

                    Log.d("spinnert", "Alex Adapter push");
                    ArrayAdapter<CharSequence> adapterModuledcs = ArrayAdapter.createFromResource(getActivity(), R.array.dcs_Module, R.layout.rowlayout);
                    spinner2.setAdapter(adapterModuledcs);
                }
                if (position == 1) {
                    spinner1.setEnabled(true);
                    spinner2.setEnabled(true);
                    spinner1.setVisibility(View.VISIBLE);
                    spinner2.setVisibility(View.VISIBLE);

                    String[] numbers_text = {"000", "001", "002", "003", "004", "005", "006", "007", "008"};
                    REFLISTAdapter = new ArrayAdapter<String>(getActivity(), R.layout.rowlayout, R.id.spinnerTarget, numbers_text);

                    Log.d("spinnert", "Alex Adapter gemaakt");
                    numbers_text = downloadHostsREF.ref_to_string().toArray(new String[downloadHostsREF.ref_to_string().size()]);
                    REFLISTAdapter = new ArrayAdapter<String>(getActivity(), R.layout.rowlayout, R.id.spinnerTarget, numbers_text);
                    REFLISTAdapter.notifyDataSetChanged();
                    spinner1.setAdapter(REFLISTAdapter);

                    Log.d("spinnert", "Alex Adapter push");
                    ArrayAdapter<CharSequence> adapterModuledcs = ArrayAdapter.createFromResource(getActivity(), R.array.ref_Module, R.layout.rowlayout);
                    spinner2.setAdapter(adapterModuledcs);


                }
                if (position == 2) {
                    Log.d("spinnert", "Spinner on XRF selection");
                    spinner1.setEnabled(true);
                    spinner2.setEnabled(true);
                    spinner1.setVisibility(View.VISIBLE);
                    spinner2.setVisibility(View.VISIBLE);

                    String[] numbers_text = {"000", "001", "002", "003", "004", "005", "006", "007", "008"};
                    XRFLISTAdapter = new ArrayAdapter<String>(getActivity(), R.layout.rowlayout, R.id.spinnerTarget, numbers_text);

                    Log.d("spinnert", "Alex Adapter gemaakt");
                    numbers_text = downloadHostsXRF.xrf_to_string().toArray(new String[downloadHostsXRF.xrf_to_string().size()]);
                    XRFLISTAdapter = new ArrayAdapter<String>(getActivity(), R.layout.rowlayout, R.id.spinnerTarget, numbers_text);
                    XRFLISTAdapter.notifyDataSetChanged();
                    spinner1.setAdapter(XRFLISTAdapter);
                    XRFLISTAdapter.notifyDataSetChanged();

                    Log.d("spinner", "Alex Adapter push");
                    ArrayAdapter<CharSequence> adapterModuledcs = ArrayAdapter.createFromResource(getActivity(), R.array.ref_Module, R.layout.rowlayout);
                    spinner2.setAdapter(adapterModuledcs);

                }
                if (position == 3) {
                    spinner1.setEnabled(false);
                    spinner2.setEnabled(false);
                    spinner1.setVisibility(View.GONE);
                    spinner2.setVisibility(View.GONE);
                    dynamicPing.setVisibility(View.VISIBLE);
                    dynamicMissingFrame.setVisibility(View.VISIBLE);
                    dynamicHFBER.setVisibility(View.VISIBLE);

                }
                if (position == 4) {
                    spinner1.setEnabled(true);
                    spinner2.setEnabled(true);
                    spinner1.setVisibility(View.VISIBLE);
                    spinner2.setVisibility(View.VISIBLE);

                    String[] numbers_text = new String[]{"001", "002", "003", "004", "005", "222", "224", "232"};
                    XRFLISTAdapter = new ArrayAdapter<String>(getActivity(), R.layout.rowlayout, R.id.spinnerTarget, numbers_text);
                    spinner1.setAdapter(XRFLISTAdapter);

                    numbers_text = new String[100];
                    for (int i = 0; i < 100; i++) {
                        numbers_text[i] = String.format("%02d", i);
                    }

                    ArrayAdapter<String> adapterNumbers = new ArrayAdapter<String>(getActivity(), R.layout.rowlayout, R.id.spinnerTarget, numbers_text);
                    spinner2.setAdapter(adapterNumbers);
                }
                if (position == 5) { // YSF
                    spinner1.setEnabled(true);
                    spinner2.setEnabled(false);
                    spinner1.setVisibility(View.VISIBLE);
                    spinner2.setVisibility(View.GONE);

                    dynamicPing.setVisibility(View.GONE);
                    dynamicMissingFrame.setVisibility(View.GONE);
                    dynamicHFBER.setVisibility(View.GONE);

                    YSFLISTAdapter = new ArrayAdapter<>(getActivity(), R.layout.rowlayout_ysf, R.id.spinnerTargetysf, YSFlist);
                    spinner1.setAdapter(YSFLISTAdapter);


                }
                if (position == 6) {
                    spinner1.setEnabled(false);
                    spinner2.setEnabled(false);
                    spinner1.setVisibility(View.GONE);
                    spinner2.setVisibility(View.GONE);
                    dynamicPing.setVisibility(View.VISIBLE);
                    dynamicMissingFrame.setVisibility(View.VISIBLE);
                    dynamicHFBER.setVisibility(View.VISIBLE);
                }

                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("dcsTypeSelection", position);
                editor.apply();

                switch (spinner0.getSelectedItem().toString()) {
                    case "DCS":
                        spinner1.setSelection(getIndex(spinner1, preferences.getString("dcsNumberSelectionString", "001")));
                        spinner2.setSelection(getIndex(spinner2, preferences.getString("dcsNumberSelectionModuleString", "A")));
                        break;
                    case "REF":
                        spinner1.setSelection(getIndex(spinner1, preferences.getString("refNumberSelectionString", "001")));
                        spinner2.setSelection(getIndex(spinner2, preferences.getString("refNumberSelectionModuleString", "A")));
                        break;
                    case "XRF":
                        spinner1.setSelection(getIndex(spinner1, preferences.getString("xrfNumberSelectionString", "001")));
                        spinner2.setSelection(getIndex(spinner2, preferences.getString("xrfNumberSelectionModuleString", "A")));
                        break;


                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SharedPreferences.Editor editor = preferences.edit();
                Log.d("SELECT", Integer.toString(position));
                Log.d("SELECT2", spinner0.getSelectedItem().toString());


                switch (spinner0.getSelectedItem().toString()) {
                    case "DCS":
                        Log.d("SELECT DCS", Integer.toString(position));
                        editor.putString("dcsNumberSelectionString", spinner1.getSelectedItem().toString());
                        break;
                    case "REF":
                        Log.d("SELECT REF", Integer.toString(position));
                        editor.putString("refNumberSelectionString", spinner1.getSelectedItem().toString());
                        break;
                    case "XRF":
                        Log.d("SELECT XRF", Integer.toString(position));
                        editor.putString("xrfNumberSelectionString", spinner1.getSelectedItem().toString());
                        break;
                    default:
                        Log.d("SELECT OTHER", Integer.toString(position));
                        break;

                }
                editor.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SharedPreferences.Editor editor = preferences.edit();

                switch (spinner0.getSelectedItem().toString()) {
                    case "DCS":
                        Log.d("SELECT DCS", Integer.toString(position));
                        editor.putString("dcsNumberSelectionModuleString", spinner2.getSelectedItem().toString());
                        break;
                    case "REF":
                        Log.d("SELECT REF", Integer.toString(position));
                        editor.putString("refNumberSelectionModuleString", spinner2.getSelectedItem().toString());
                        break;
                    case "XRF":
                        Log.d("SELECT XRF", Integer.toString(position));
                        editor.putString("xrfNumberSelectionModuleString", spinner2.getSelectedItem().toString());
                        break;
                    default:
                        Log.d("SELECT OTHER", Integer.toString(position));
                        break;

                }

                editor.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        switch (information.m_comm) {
            case BLUETOOTH:
                // Using the Bluetooth device
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // Is Bluetooth supported on this device?
                if (mBluetoothAdapter != null) {
                    // Is Bluetooth turned on?
                    if (mBluetoothAdapter.isEnabled()) {
                        connectService();
                    } else {
                        Log.d("BT", "BT not enabled ");
                    }
                } else {
                    Log.d("BT", "BT not supported ");
                }
                break;
            case SER2NET:
                connectService();
                break;
            case OTG:
                connectService();
                break;
        }

        connectedTo.setText(R.string.notconnected);

        MainActivity.connected = false;
        myCall = (TextView) v.findViewById(R.id.myCall);
        btconnect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                connectService();
            }
        });

        setup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (MainActivity.connected == false) {
                    setupDialog();
                    MainActivity.enableDVMEGA = preferences.getBoolean("enableDVMEGA", true);
                } else {
                    Toast.makeText(context, R.string.pleasedisconnectrefl, Toast.LENGTH_SHORT).show();
                }
            }
        });
        lastHeard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d("LH", "Click dialog");
                if(LastHeardDialog.isFilled()) {
                    Log.d("LH", "Opening dialog");
                    showLastheardDialog();
                }
            }
        });
        infoButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showDebugDialog();

                return false;
            }
        });
        myInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


            }
        });

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (MainActivity.DCSinfo.getMyDMRid().equals("9999999")) {
                    Log.d("DMR", "Can not connect. DMRid = 9999999");
                    Toast.makeText(context, "Invalid DMR ID!!!", Toast.LENGTH_LONG).show();
                } else {
                    Log.d("staaf", "[" + spinner0.getSelectedItem() + spinner1.getSelectedItem() + " " + spinner2.getSelectedItem() + "]");
                    Log.d("staaf", "KLLLLIKK");
                    connectedTo.setText(R.string.tryingtoconnect);
                    connectReflector(spinner0.getSelectedItem() + "" + spinner1.getSelectedItem() + " " + spinner2.getSelectedItem());
                }
            }
        });



        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                disconnectReflector();


            }
        });

        // MAKE POPUP
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater layoutInflater
                        = (LayoutInflater) v.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                View popupView = layoutInflater.inflate(R.layout.info_screen, null);
                final PopupWindow popupWindow = new PopupWindow(
                        popupView,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                TextView info = (TextView) popupView.findViewById(R.id.dynamicAMBEversion);
                info.setText(MainActivity.DCSinfo.getAMBEversion());
                TextView versie = (TextView) popupView.findViewById(R.id.dynamicSoftwareVersion);
                versie.setText(MainActivity.DCSinfo.getAppVersion());
                popupWindow.setFocusable(true);
                popupWindow.setBackgroundDrawable(new ColorDrawable());

                int location[] = new int[2];
                v.getLocationOnScreen(location);
                popupWindow.showAsDropDown(connectedTo, 50, -30);


            }
        });

        // **************
        // DIMM BOX
        // **************
        dim.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean      isChecked) {
                WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                if (isChecked) {
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    lp.screenBrightness = 0.1f;
                } else {
                    lp.screenBrightness = -1f;
                }
                getActivity().getWindow().setAttributes(lp);
            }
        });
        dim.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (longPress) {
                    v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    longPress = false;
                } else {
                    longPress = true;
                }
                return true;

            }
        });

        setFilters();
        return v;
    }

    boolean longPress = false;

    private int getIndex(Spinner spinner, String myString) {

        int index = 0;

        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(myString)) {
                index = i;
                break;
            }
        }
        return index;
    }


    private void setFilters() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);

        getActivity().registerReceiver(myRssiChangeReceiver, filter);

    }


    // RSSI
    private static BroadcastReceiver myRssiChangeReceiver = new BroadcastReceiver() {
        public void onReceive(Context cntx, Intent intent) {
            Log.d("RSSI", "YO :" + intent.toString());


            if (intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION)) {

                int rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0);
                Log.d("RSSI", String.valueOf(rssi));
                MainActivity.DCSinfo.setCellularRSSI(Integer.toString(rssi));

            } else {
                updateUI(intent);
            }
        }
    };

    private static void updateUI(Intent intent) {
        String counter = intent.getStringExtra("counter");
        String time = intent.getStringExtra("time");
    }

    // ***************************
    // HIER GAAT LTE SIGNAAL INFO
    // ***************************
    private void getLTEsignalStrength() {
        try {
            // Get LTE RSRP through reflection
            for (Method method : SignalStrength.class.getMethods()) {
                if (method.getName().equals(LTE_SIGNAL_STRENGTH)) {
                    int lteSignalStrength = (int) method.invoke(signalStrength);
                    Log.d(LTE_TAG, "signalStrength = " + lteSignalStrength);

                    if (lteSignalStrength > 1000) {
                        MainActivity.DCSinfo.setCellularRSSI("-1");
                    } else {
                        MainActivity.DCSinfo.setCellularRSSI(Integer.toString(lteSignalStrength));
                    }
                    return;
                }
            }

        } catch (Exception e) {
            Log.e(LTE_TAG, "Exception: " + e.toString());
        }
    }

    private byte[] toBytes(char[] chars) {
        CharBuffer charBuffer = CharBuffer.wrap(chars);
        ByteBuffer byteBuffer = Charset.forName("UTF-8").encode(charBuffer);
        byte[] bytes = Arrays.copyOfRange(byteBuffer.array(),
                byteBuffer.position(), byteBuffer.limit());
        Arrays.fill(charBuffer.array(), '\u0000'); // clear sensitive data
        Arrays.fill(byteBuffer.array(), (byte) 0); // clear sensitive data
        return bytes;
    }

    private void setupDialog() {
        // Create an instance of the dialog fragment and show it
        FragmentManager fragmentManager = getFragmentManager();
        SetupDialog setupDialog = SetupDialog.newInstance("SETUP");
        setupDialog.show(fragmentManager, "fragment_edit_name");
    }

    private void showDebugDialog() {
        // Create an instance of the dialog fragment and show it
        FragmentManager fragmentManager = getFragmentManager();
        DebugDialog debugDialog = DebugDialog.newInstance("Debug info");
        debugDialog.show(fragmentManager, "fragment_edit_names");
    }

    private void showLastheardDialog() {
        // Create an instance of the dialog fragment and show it
        FragmentManager fragmentManager = getFragmentManager();
        LastHeardDialog lastHeardDialog = LastHeardDialog.newInstance("Lastheard");
        lastHeardDialog.show(fragmentManager, "LastHeard");
    }

    private void connectService() {


        switch (information.m_comm) {
            case BLUETOOTH:
                // Using the Bluetooth device
                try {
                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    // Is Bluetooth turned on?
                    if (mBluetoothAdapter.isEnabled()) {
                        if (MainActivity.bt != null) {
                            Log.d("BT", "stopping BT");
                            MainActivity.bt.stop();
                            MainActivity.bt = null;
                        } else {

                            MainActivity.bt = new Bluetooth(this, mHandler);
                            Log.d("BT", "Starting BT");
                            MainActivity.bt.start();
                            switch (information.m_bluetoothDevice) {
                                case BLUESTACK:
                                    Log.d("BT", "connecting bluestack");
                                    MainActivity.bt.connectDevice("BlueStack");
                                    break;
                                case MMDVM_HS:
                                    Log.d("BT", "connecting MMDVM_HS");
                                    MainActivity.bt.connectDevice("MMDVM_HS");
                                    break;
                                case ZUMSPOT:
                                    Log.d("BT", "connecting ZUMspot");
                                    MainActivity.bt.connectDevice("ZUMspot");
                                    break;
                            }
                            Log.d(TAG, "Btservice started - listening");
                        }
                    } else {
                        Log.w(TAG, "Btservice started - bluetooth is not enabled");
                        deviceStatus.setText("Bluetooth Not enabled");
                    }
                } catch (Exception e) {
                    deviceStatus.setText("Unable to connect " + e);
                    Log.e(TAG, "Unable to start bt ", e);
                }
                break;
            case SER2NET:

                if (MainActivity.ser2netClient != null) {
                    Log.d("ser2net", "Trying to stop ser2net");
                    MainActivity.ser2netClient.stopClient();
                    MainActivity.ser2netClient = null;
                }

                MainActivity.ser2netClient = new ser2net(ser2netHandler);
                MainActivity.ser2netClient.start();
                break;
            case OTG:
                if (MainActivity.ser2netClient != null) {
                    Log.d("otg", "Trying to stop ser2net");
                    MainActivity.ser2netClient.stopClient();
                    MainActivity.ser2netClient = null;
                }

                Log.d("otg", "Starting OTG");
                setFilters();
                break;
        }

    }




    @Override
    public void onPause() {
        Log.d("life", "pause3");
        super.onPause();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        Log.d("life", this + ": onCreate()");
        setRetainInstance(true);


    }





    @Override
    public void onResume() {
        Log.d("life", "resume3");
        super.onResume();

        if (information.m_comm == information.comm.BLUETOOTH) {
            if (MainActivity.bt != null) {
                Log.d("life", "BT != null");
                // Only if the state is STATE_NONE, do we know that we haven't started already
                if (MainActivity.bt.getState() == Bluetooth.STATE_NONE) {
                    Log.d("life", "state Bluetooth.STATE_NONE");
                    MainActivity.bt.start();
                }
            }
        }


    }


    @Override
    public void onStop() {
        super.onStop();
        Log.d("life", "Stop3");
    }

    public static void killApp() {
        Activity activity = (Activity) context;

        if (myRssiChangeReceiver != null) {
            activity.unregisterReceiver(myRssiChangeReceiver);
            myRssiChangeReceiver = null;
        }
        MainActivity.connected = false;
        QsoStatus.running = false;
        networkConnectionTest.killme();
        if (MainActivity.dcs != null) {
            MainActivity.dcs = null;
        }
        if (MainActivity.dplus != null) {
            MainActivity.dplus = null;
        }
        if (MainActivity.dmr != null) {
            MainActivity.dmr = null;
        }
        if (MainActivity.dmrplus != null) {
            MainActivity.dmrplus = null;
        }

        if (MainActivity.bt != null) {
            MainActivity.bt.stop();
            MainActivity.bt = null;
        }
        if (MainActivity.ser2netClient != null) {
            Log.d("ser2net", "Trying to stop ser2net");
            MainActivity.ser2netClient.stopClient();
            MainActivity.ser2netClient = null;
        }
        if (mTcpClient != null) {
            APRSclient.stopClient();
        }
    }

    private PhoneStateListener mPhoneStatelistener;

    @Override
    public void onDestroy() {
        Log.d("life", "destroy");
        // what the view's creation registered with this activity is released with it
        if (mPhoneStatelistener != null) {
            ((TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStatelistener, PhoneStateListener.LISTEN_NONE);
        }
        if (myRssiChangeReceiver != null) {
            getActivity().unregisterReceiver(myRssiChangeReceiver);
        }
        super.onDestroy();
    }

    private void startService(Class<?> name, ServiceConnection s, Bundle bundle) {

    }

}
