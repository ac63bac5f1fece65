/*
 * Loads saved hotspot, radio and network settings from the default SharedPreferences into a setup
 * dialog's text fields, switches and spinners, and writes them back when the user submits.
 * Everything happens in onCreateView: it reads preferences, fills the widgets, builds the two
 * master-server lists from maps held by MainActivity.DCSinfo, attaches listeners, and finally
 * calls loadConfig so the IPSC2 values in information match what is stored. The switch and spinner
 * listeners write straight into shared static state (information, MainActivity, DCSinfo) as soon
 * as they change, and cancel does not roll those back. Submit drops any live reflector connection,
 * saves every value, re-reads several of them from preferences into the shared state, and closes
 * the dialog.
 */
package com.norlara.BlueDV;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Dialog fragment whose widgets are bound in onCreateView; the fields below let the anonymous
 * listeners reach widgets and values after that method returns.
 */
public class SetupDialog extends DialogFragment {

    EditText setup_my_call, setup_my_text, DVMEGAfreqDSTAR ;
    EditText DVMEGAfreqFUSION;
    EditText DVMEGAfreqDMR ;
    EditText QTHLocator;
    EditText EditTextDMRMasterPassword;
    EditText EditTextIPSC2Port, EditTextIPSC2Password, EditTextIPSC2Host;
    EditText ser2netIP, setupDMRid, setupDefaultReflector;

    /**
     * l_DMRQRG and radioType are set only by their spinner listeners and are read by the submit
     * handler.
     */
    String l_DMRQRG, my_DMRid, DMRMasterPassword;
    String radioType;
    String DVMEGAfreqDSTARVar, DVMEGAfreqDMRVar, QTHLocatorVar, DVMEGAfreqFUSIONVar;
    /**
     * Values loaded from preferences when the view is created; enableAPRS2 is read again from
     * preferences after submit has saved the APRS flag.
     */
    Boolean enableAPRS2, enableRPT12, enableRXTXColors2, enableSer2net2, NoInbandData2, manualIPSC2;

    int IPSC2Port2;
    int defaultReflector;
    String ser2netIP2;
    /**
     * Saved unchanged under the DVMEGApower key on submit.
     */
    int progress = 0;
    SharedPreferences preferences;
    /**
     * Hotspot spinner position from 0 to 4, turned back into a module letter from A to E on
     * submit.
     */
    int hotspotModuleIntSet = 0;
    /**
     * Entries have the form "id country", built from the BM masters map; the selection listener
     * matches on the first four characters.
     */
    List<String> list;
    List<String> dmrplusmasterlist;

    /**
     * Puts the title into the arguments bundle, which onCreateView requires, so the dialog should
     * be created through this factory.
     */
    public static SetupDialog newInstance(String title) {
        SetupDialog frag = new SetupDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setup, container);

        final Button submitButton = (Button) view.findViewById(R.id.submit);
        final Button cancelButton = (Button) view.findViewById(R.id.cancel);
        setup_my_call = (EditText) view.findViewById(R.id.setup_my_call);
        setup_my_text = (EditText) view.findViewById(R.id.setup_my_text);
        final Spinner hotspotSpinner = (Spinner) view.findViewById(R.id.hotspotSpinner);

        final Spinner DVMEGADMRSelectMaster = (Spinner) view.findViewById(R.id.DVMEGADMRSelectMaster);
        final Spinner DVMEGADMRplusSelectMaster = (Spinner) view.findViewById(R.id.DVMEGADMRplusSelectMaster);
        final Spinner DVMEGADMRQRG = (Spinner) view.findViewById(R.id.DVMEGADMRQRG);
        final Spinner RadioTypeSelectionSpinner = (Spinner) view.findViewById(R.id.RadioTypeSelectionSpinner);


        // getArguments() is not null-checked here, so the fragment must have been given arguments;
        // "Enter Name" is used only when the title key is absent.
        String title = getArguments().getString("title", "Enter Name");
        DVMEGAfreqDSTAR = (EditText) view.findViewById(R.id.DVMEGAfreqDSTAR);
        DVMEGAfreqDMR = (EditText) view.findViewById(R.id.DVMEGAfreqDMR);
        QTHLocator = (EditText) view.findViewById(R.id.QTHLocator);
        DVMEGAfreqFUSION = (EditText) view.findViewById(R.id.DVMEGAfreqFUSION);
        EditTextDMRMasterPassword = (EditText) view.findViewById(R.id.EditTextDMRMasterPassword);
        EditTextIPSC2Host = (EditText) view.findViewById(R.id.EditTextIPSC2Host);
        EditTextIPSC2Password = (EditText) view.findViewById(R.id.EditTextIPSC2Password);
        EditTextIPSC2Port = (EditText) view.findViewById(R.id.EditTextIPSC2Port);
        ser2netIP = (EditText) view.findViewById(R.id.ser2netIP);

        setupDMRid = (EditText) view.findViewById(R.id.DMRid);
        setupDefaultReflector = (EditText) view.findViewById(R.id.setup_my_defaultReflector);

        final Switch aprsSwitch = (Switch) view.findViewById(R.id.aprsSwitch);
        final Switch enableRPT1Switch = (Switch) view.findViewById(R.id.RPT1Switch);
        final Switch enableRXTXColorsSwitch = (Switch) view.findViewById(R.id.rxtxcolorsSwitch);
        final Switch enableSer2netSwitch = (Switch) view.findViewById(R.id.enableSer2net);
        final Switch noInbandDataSwitch = (Switch) view.findViewById(R.id.NoInbandData);
        final Switch manualIPSCSwitch = (Switch) view.findViewById(R.id.manualIPSC2);


        getDialog().setTitle(title);

        // Kept in a field so the submit handler reads and writes the same preference store.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Defaults when nothing is stored: APRS on, the other switches off, and a reflector of
        // 4400 read as an int.
        enableAPRS2 = preferences.getBoolean("enableAPRS", true);
        enableRPT12 = preferences.getBoolean("enableRPT1", false);
        enableRXTXColors2 = preferences.getBoolean("enableRXTXColors", false);
        my_DMRid = preferences.getString("myDMRid", "2040000");
        DVMEGAfreqDSTARVar = preferences.getString("DVMEGAfreqDSTAR", "434600000");
        DVMEGAfreqDMRVar = preferences.getString("DVMEGAfreqDMR", "434300000");
        DVMEGAfreqFUSIONVar = preferences.getString("DVMEGAfreqFUSION", "434000000");
        QTHLocatorVar = preferences.getString("QTHLocator", "JO22MB");
        enableSer2net2 = preferences.getBoolean("enableSer2net", false);
        NoInbandData2 = preferences.getBoolean("NoInbandData", false);
        manualIPSC2 = preferences.getBoolean("enableManualIPSC2", false);
        ser2netIP2 = preferences.getString("ser2netIP", "192.168.1.100");
        defaultReflector = preferences.getInt("defaultReflector", 4400);



        // The widgets are filled before any listener is attached, so these setText and setChecked
        // calls do not trigger the switch listeners further down.
        DVMEGAfreqDSTAR.setText(DVMEGAfreqDSTARVar);
        DVMEGAfreqDMR.setText(DVMEGAfreqDMRVar);
        QTHLocator.setText(QTHLocatorVar);
        DVMEGAfreqFUSION.setText(DVMEGAfreqFUSIONVar);
        setupDMRid.setText(my_DMRid);
        setupDefaultReflector.setText(Integer.toString(defaultReflector));
        aprsSwitch.setChecked(enableAPRS2);
        enableRPT1Switch.setChecked(enableRPT12);
        enableRXTXColorsSwitch.setChecked(enableRXTXColors2);
        enableSer2netSwitch.setChecked(enableSer2net2);
        noInbandDataSwitch.setChecked(NoInbandData2);
        manualIPSCSwitch.setChecked(manualIPSC2);

        String my_call = preferences.getString("mycall", "NOCALL");
        String my_text = preferences.getString("mytext", "BlueDV by AB1CDE");

        String hotspotModule = preferences.getString("hotspotModule", "D");

        // Unknown modules fall back to the first entry ("A")
        int hotspotPosition = 0;
        // Inverse of the letter mapping in the submit handler, for example "D" gives position 3
        // and "C" gives 2.
        if (hotspotModule.equals("B")) {
            hotspotPosition = 1;
        }
        if (hotspotModule.equals("C")) {
            hotspotPosition = 2;
        }
        if (hotspotModule.equals("D")) {
            hotspotPosition = 3;
        }
        if (hotspotModule.equals("E")) {
            hotspotPosition = 4;
        }
        hotspotSpinner.setSelection(hotspotPosition);

        // Applies the saved transport to information.m_comm right away, before the user submits,
        // and enables the IP field only for ser2net.
        if (enableSer2net2){
            ser2netIP.setEnabled(true);
            information.m_comm = information.comm.SER2NET;

        } else {
            ser2netIP.setEnabled(false);
            information.m_comm = information.comm.BLUETOOTH;
        }

        if (NoInbandData2){

            information.setNoInbandData(true);

        } else {
            information.setNoInbandData(false);
        }

        // In manual IPSC2 mode the DMR+ master spinner is disabled and the host, password and port
        // fields are enabled; otherwise the reverse.
        if (manualIPSC2){

            information.enableManualIPSC2 = true;
            DVMEGADMRplusSelectMaster.setEnabled(false);
            EditTextIPSC2Host.setEnabled(true);
            EditTextIPSC2Password.setEnabled(true);
            EditTextIPSC2Port.setEnabled(true);

        } else {
            information.enableManualIPSC2 = true;
            DVMEGADMRplusSelectMaster.setEnabled(true);
            EditTextIPSC2Host.setEnabled(false);
            EditTextIPSC2Password.setEnabled(false);
            EditTextIPSC2Port.setEnabled(false);
        }

        setup_my_call.setText(my_call);
        setup_my_text.setText(my_text);

        ser2netIP.setText(ser2netIP2);


        preferences.edit();

        // Only flags the field when it loses or gains focus; for example "204000" is six
        // characters after trimming and shows the error. Submit applies its own check of seven or
        // more characters.
        setupDMRid.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (setupDMRid.getText().toString().trim().length() <= 6){
                    setupDMRid.setError("Use 7 digits");
                } else {
                    setupDMRid.setError(null);
                }
            }
        });


          // Only the position is recorded here; the letter is worked out on submit.
          hotspotSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

              @Override
              public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                  hotspotModuleIntSet = position;

              }


              @Override
              public void onNothingSelected(AdapterView<?> parent) {

              }
          });

        // Each key of the BM masters map is a server address and its value array holds the id at
        // index 0 and the country at index 1. Any exception is printed and leaves the list with
        // whatever was added before it.
        try {
            list = new ArrayList<String>();

            //Iterate over the hashmaps keys and print all id's and country i.e Canada,Eire, UK-United Kingdom, USA
            for (String key : MainActivity.DCSinfo.getBMMastersList().keySet()) {
                String id = MainActivity.DCSinfo.getBMMastersList().get(key)[0];
                String country = MainActivity.DCSinfo.getBMMastersList().get(key)[1];

                Log.i("setup", "Ip address  : " + key);
                Log.i("setup", "ID          : " + MainActivity.DCSinfo.getBMMastersList().get(key)[0]);
                Log.i("setup", "Country     : " + MainActivity.DCSinfo.getBMMastersList().get(key)[1]);

                list.add(id+" "+country);

            }

        } catch (Exception e) {

            e.printStackTrace();
        }

        // The DMR+ list shows only index 1 of each value array, with the server address as the map
        // key.
        try {
            dmrplusmasterlist = new ArrayList<String>();

            //Iterate over the DMR+ masters and print all id's
            for (String key : MainActivity.DCSinfo.getDMRplusMastersList().keySet()) {
                String id = MainActivity.DCSinfo.getDMRplusMastersList().get(key)[1];

                Log.i("setup+", "Ip address  : " + key);
                Log.i("setup+", "ID          : " + MainActivity.DCSinfo.getDMRplusMastersList().get(key)[1]);

                dmrplusmasterlist.add(id);

            }

        } catch (Exception e) {

            e.printStackTrace();
        }

        // The stored password is pushed into DCSinfo straight away, and the field is then filled
        // from DCSinfo.
        DMRMasterPassword = preferences.getString("DMRMasterPassword", "passw0rd");
        MainActivity.DCSinfo.setDMRMasterPassword(DMRMasterPassword);
        Log.i("setup2", "From pref passwd loaded");
        EditTextDMRMasterPassword.setText(MainActivity.DCSinfo.getDMRMasterPassword());
        EditTextIPSC2Host.setText(preferences.getString("IPSC2Host", "ipsc2.example"));
        EditTextIPSC2Password.setText(preferences.getString("IPSC2Password", "passw0rd"));
        EditTextIPSC2Port.setText(preferences.getString("IPSC2Port", "62031"));
        // The saved BM server address is pushed into DCSinfo before the spinner is built, so
        // DCSinfo keeps it unless the user picks another entry.
        String server = preferences.getString("DMRMasterServer", "213.222.29.197");
        MainActivity.DCSinfo.setDMRMasterServer(server);
        Log.i("setup2", "From pref : " + MainActivity.DCSinfo.getDMRMasterServer());
        final ArrayAdapter<String> DVMEGADMRAdapter = new ArrayAdapter<String>(view.getContext(),
                android.R.layout.simple_spinner_dropdown_item, list);
        DVMEGADMRSelectMaster.setAdapter(DVMEGADMRAdapter);

        // Rebuilds the "id country" text for the saved server key to find its position; if that
        // key is not in the map, get returns null, the exception is printed and the spinner stays
        // on its default entry.
        try {
            DVMEGADMRSelectMaster.setSelection(DVMEGADMRAdapter.getPosition(MainActivity.DCSinfo.getBMMastersList().get(server)[0] + " " + MainActivity.DCSinfo.getBMMastersList().get(server)[1]));
        } catch (Exception e){
            e.printStackTrace();
        }

        // Compares only the first four characters of the chosen item with each entry's id, for
        // example "2041 Netherlands" gives "2041". Each match sets DMRMasterServer to that entry's
        // key, so if several match, the last one in iteration order wins.
        DVMEGADMRSelectMaster.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.i("setup", DVMEGADMRAdapter.getItem(position));
                for (Map.Entry entry : MainActivity.DCSinfo.getBMMastersList().entrySet()) {
                    Log.i("setup", ((String[]) entry.getValue())[0]);
                    Log.i("setup", "[" + DVMEGADMRAdapter.getItem(position).substring(0, 4) + "]");
                    if (((String[]) entry.getValue())[0].equals(DVMEGADMRAdapter.getItem(position).substring(0, 4))) {

                        Log.i("setup2", (String) entry.getKey());
                        MainActivity.DCSinfo.setDMRMasterServer((String) entry.getKey());
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // DMR+ masters
        String dmrplusServer = preferences.getString("DMRplusMasterServer", "109.69.105.88");
        // The saved DMR+ server goes into information before the spinner exists, so it stays there
        // unless the user selects another master.
        information.setDMRplusMasterServer(dmrplusServer);
        Log.i("setup2", "From pref : " + information.getDMRplusMasterServer());
        final ArrayAdapter<String> DVMEGADMRplusAdapter = new ArrayAdapter<String>(view.getContext(),  android.R.layout.simple_spinner_dropdown_item, dmrplusmasterlist);
        DVMEGADMRplusSelectMaster.setAdapter(DVMEGADMRplusAdapter);

        try {
            // Looks up the display id of the saved DMR+ server key; an unknown key throws here, is
            // printed, and leaves the default selection.
            DVMEGADMRplusSelectMaster.setSelection(DVMEGADMRplusAdapter.getPosition(MainActivity.DCSinfo.getDMRplusMastersList().get(dmrplusServer)[1]));
        } catch (Exception e){
            e.printStackTrace();
        }

        // The whole item text is compared with index 1 of each value, and every matching key
        // becomes the DMR+ master server in information.
        DVMEGADMRplusSelectMaster.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.i("setup", DVMEGADMRplusAdapter.getItem(position));
                for (Map.Entry entry : MainActivity.DCSinfo.getDMRplusMastersList().entrySet()) {
                    Log.i("setup", ((String[]) entry.getValue())[1]);
                    Log.i("setup", "[" + DVMEGADMRplusAdapter.getItem(position) + "]");
                    if (((String[]) entry.getValue())[1].equals(DVMEGADMRplusAdapter.getItem(position))) {

                        String key_value = (String) entry.getKey();


                        Log.i("setupKEY", key_value);
                        information.setDMRplusMasterServer((String) entry.getKey());
                    }

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Stored as an int, for example -50, and turned into text so it can be matched against the
        // strings of R.array.QRG.
        int DMRQRG = preferences.getInt("DMRQRG", -50);


        final ArrayAdapter<String> DVMEGADMRQRGAdapter = new ArrayAdapter<String>(view.getContext(),
                android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.QRG));
        DVMEGADMRQRG.setAdapter(DVMEGADMRQRGAdapter);
        DVMEGADMRQRG.setSelection(DVMEGADMRQRGAdapter.getPosition(Integer.toString(DMRQRG)));

        // Keeps the chosen text, which submit parses with Integer.parseInt before saving it as an
        // int.
        DVMEGADMRQRG.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.i("setup", DVMEGADMRQRGAdapter.getItem(position));
                l_DMRQRG = DVMEGADMRQRGAdapter.getItem(position);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The saved radio type is matched by its text against R.array.radioType to pick the
        // initial entry.
        String rType = preferences.getString("radioType", "DVMEGA");

        Log.d("setup", "Saves radio : " + rType);

        final ArrayAdapter<String> DVMEGARadioTypeAdapter = new ArrayAdapter<String>(view.getContext(),
                android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.radioType));
        RadioTypeSelectionSpinner.setAdapter(DVMEGARadioTypeAdapter);
        RadioTypeSelectionSpinner.setSelection(DVMEGARadioTypeAdapter.getPosition(rType));

        // radioType holds the chosen text, and submit maps it to a bluetooth device type.
        RadioTypeSelectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.i("setup", DVMEGARadioTypeAdapter.getItem(position));
                radioType = DVMEGARadioTypeAdapter.getItem(position);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Changes MainActivity.enableAPRS as soon as the switch is toggled; submit then saves that
        // static flag rather than the switch state.
        aprsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    MainActivity.enableAPRS = true;
                } else {
                    MainActivity.enableAPRS = false;
                }
            }
        });

        // The RPT1 and RX/TX colour switches write straight into information, and submit reads
        // their values back from there.
        enableRPT1Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    information.setEnableRPT1(true);

                } else {
                    information.setEnableRPT1(false);
                }
            }
        });

        enableRXTXColorsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    information.setEnableRXTXColors(true);
                } else {
                    information.setEnableRXTXColors(false);
                }
            }
        });

        // Switches the transport in information.m_comm immediately and enables the IP field only
        // for ser2net; submit later uses m_comm to decide which connection to shut down.
        enableSer2netSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    information.m_comm = information.comm.SER2NET;
                    ser2netIP.setEnabled(true);
                } else {
                    information.m_comm = information.comm.BLUETOOTH;
                    ser2netIP.setEnabled(false);
                }
            }
        });

        // The no-inband-data setting goes straight into information, and submit saves whatever
        // information holds at that moment.
        noInbandDataSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    information.setNoInbandData(true);
                } else {
                    information.setNoInbandData(false);
                }
            }
        });

        // Same enabling rules as the initial setup above, and this also clears the manual IPSC2
        // flag when the switch is turned off.
        manualIPSCSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    information.enableManualIPSC2 = true;
                    DVMEGADMRplusSelectMaster.setEnabled(false);
                    EditTextIPSC2Host.setEnabled(true);
                    EditTextIPSC2Password.setEnabled(true);
                    EditTextIPSC2Port.setEnabled(true);
                } else {
                    information.enableManualIPSC2 = false;
                    DVMEGADMRplusSelectMaster.setEnabled(true);
                    EditTextIPSC2Host.setEnabled(false);
                    EditTextIPSC2Password.setEnabled(false);
                    EditTextIPSC2Port.setEnabled(false);
                }
            }
        });

        // Submit button clicked, store all settings
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An active reflector connection is dropped before any setting is changed.
                Log.i("setup", "Is connected ?  " + Boolean.toString(MainActivity.DCSinfo.getDcsConnected()));

                if (MainActivity.DCSinfo.getDcsConnected()) {

                    MainActivityFragment.disconnectReflector();

                }

                String newMydata = setup_my_call.getText().toString();
                Log.i("setup", ":" + fixedLengthString(newMydata, 6) + ":");

                // One editor collects most changes. Each apply() updates the in-memory preferences
                // at once, so the later preferences.get calls in this handler see the new values.
                SharedPreferences.Editor editor = preferences.edit();
                // The call is padded with spaces to six characters, for example "ABC" becomes "ABC
                // ". Longer input is kept whole, and information receives the unpadded text.
                editor.putString("mycall", fixedLengthString(newMydata, 6));
                editor.apply();
                information.setMyCall(newMydata);

                newMydata = setup_my_text.getText().toString();
                // The text is padded to twenty characters the same way, and longer text is not
                // cut.
                editor.putString("mytext", fixedLengthString(newMydata, 20));
                editor.apply();

                // Only the three listed radio types change the bluetooth device; any other text
                // leaves the current device as it is.
                switch (radioType) {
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

                // The QRG text chosen in the spinner, for example "-50", is saved as an int.
                editor.putInt("DMRQRG", Integer.parseInt(l_DMRQRG));
                editor.putString("radioType", radioType);
                editor.apply();

                editor.putString("DMRMasterServer", MainActivity.DCSinfo.getDMRMasterServer());
                editor.apply();

                editor.putString("DMRplusMasterServer", information.getDMRplusMasterServer());
                Log.d("setKEY", information.getDMRplusMasterServer());
                editor.apply();

                // A frequency is saved only when it has more than eight characters and is padded
                // to nine. For example "434600000" (nine characters) is saved, while "43460000"
                // (eight) is ignored and the old stored value stays.
                String newData = DVMEGAfreqDSTAR.getText().toString();
                if (newData.length() > 8) {
                    editor.putString("DVMEGAfreqDSTAR", fixedLengthString(newData, 9));
                    editor.apply();
                }

                newData = DVMEGAfreqDMR.getText().toString();
                if (newData.length() > 8) {
                    editor.putString("DVMEGAfreqDMR", fixedLengthString(newData, 9));
                    editor.apply();
                }

                newData = DVMEGAfreqFUSION.getText().toString();
                if (newData.length() > 8) {
                    editor.putString("DVMEGAfreqFUSION", fixedLengthString(newData, 9));
                    editor.apply();
                    information.setMyFREQFUSION(newData);
                }

                // The locator needs at least six characters; shorter input keeps the stored value.
                newData = QTHLocator.getText().toString();
                if (newData.length() > 5) {
                    editor.putString("QTHLocator", fixedLengthString(newData, 6));
                    editor.apply();
                    information.setMyQTHlocation(newData);
                }

                editor.putInt("DVMEGApower", progress);
                editor.apply();

                // Reads back the padded call just saved, so DCSinfo gets the six-character form.
                String mycall = preferences.getString("mycall", "NOCALL");
                MainActivity.DCSinfo.setMy(mycall);

                editor.putString("DMRMasterPassword", EditTextDMRMasterPassword.getText().toString());
                MainActivity.DCSinfo.setDMRMasterPassword(EditTextDMRMasterPassword.getText().toString());
                editor.putString("IPSC2Host", EditTextIPSC2Host.getText().toString());
                editor.putString("IPSC2Port", EditTextIPSC2Port.getText().toString());
                editor.putString("IPSC2Password", EditTextIPSC2Password.getText().toString());

                editor.apply();

                editor.putBoolean("enableAPRS", MainActivity.enableAPRS);
                editor.putBoolean("enableRPT1", information.getEnableRPT1());
                editor.putBoolean("enableRXTXColors", information.isEnableRXTXColors());
                editor.apply();
                // Re-read after apply(), so it now holds the APRS flag that was just saved from
                // MainActivity.enableAPRS.
                enableAPRS2 = preferences.getBoolean("enableAPRS", true);

                MainActivity.DCSinfo.setSer2netIP(ser2netIP.getText().toString());
                editor.putString("ser2netIP", ser2netIP.getText().toString());
                editor.apply();


                // The DMR id is saved only when it has seven or more characters after trimming,
                // but the untrimmed text is what gets stored.
                if (setupDMRid.getText().toString().trim().length() >= 7) {

                    SharedPreferences.Editor editorDMRid = preferences.edit();
                    editorDMRid.putString("myDMRid", setupDMRid.getText().toString());
                    editorDMRid.apply();
                    MainActivity.DCSinfo.setMyDMRid(setupDMRid.getText().toString());
                }

                // A reflector needs at least four characters. If parsing fails, nothing is saved,
                // yet information still receives the fallback of 4400; for example "44a0" gives
                // 4400.
                if (setupDefaultReflector.getText().toString().trim().length() >= 4) {
                    int defaultDMRPlusReflector = 4400;
                    SharedPreferences.Editor editorDMRid = preferences.edit();

                    try {
                        defaultDMRPlusReflector = Integer.parseInt(setupDefaultReflector.getText().toString());
                        editorDMRid.putInt("defaultReflector", defaultDMRPlusReflector);
                        editorDMRid.apply();
                    } catch (Exception e){

                    }

                    information.setMyDMRPlusDefaultReflector(defaultDMRPlusReflector);
                }


                // Saves the transport chosen in m_comm and stops the other transport's client,
                // clearing its static reference so it is not reused.
                switch (information.m_comm) {

                    case BLUETOOTH:
                        editor.putBoolean("enableSer2net", false);
                        information.m_comm = information.comm.BLUETOOTH;
                        ser2netIP.setEnabled(false);
                        if (MainActivity.ser2netClient!=null) {
                            MainActivity.ser2netClient.stopClient();
                            MainActivity.ser2netClient = null;
                        }
                        break;
                    case SER2NET:
                        editor.putBoolean("enableSer2net", true);
                        information.m_comm = information.comm.SER2NET;
                        ser2netIP.setEnabled(true);
                        if (MainActivity.bt!=null) {
                            MainActivity.bt.stop();
                            MainActivity.bt = null;
                        }
                        break;
                }

                // These two flags are saved from the values held in information, which the switch
                // listeners have already set.
                if (information.isNoInbandData()) {
                    editor.putBoolean("NoInbandData", true);
                } else {
                    editor.putBoolean("NoInbandData", false);
                }

                if (information.enableManualIPSC2) {
                    editor.putBoolean("enableManualIPSC2", true);
                } else {
                    editor.putBoolean("enableManualIPSC2", false);
                }


                // mycall is padded to six characters, and "NOCALL" already has six, so the default
                // still counts as no call. APRS login starts only if the client is not running
                // already; otherwise APRS is switched off and its client stopped.
                if (enableAPRS2 == true && (!mycall.equals("NOCALL"))) {
                    MainActivity.enableAPRS = true;
                    if (APRSclient.mRun == false) {
                        MainActivityFragment.loginAPRS();
                    }
                } else {
                    MainActivity.enableAPRS = false;
                    APRSclient.stopClient();
                }

                // Values are pushed from preferences rather than from the fields, so input
                // rejected by the length checks above falls back to the stored value.
                newMydata = preferences.getString("mytext", "BlueDV DVMEGA");
                MainActivity.DCSinfo.setmyText(newMydata);


                newMydata = preferences.getString("DVMEGAfreqDSTAR", "434600000");
                MainActivity.DCSinfo.setDVMEGAfreqDSTAR(newMydata);

                newMydata = preferences.getString("DVMEGAfreqDMR", "434300000");
                MainActivity.DCSinfo.setDVMEGAfreqDMR(newMydata);

                newMydata = preferences.getString("DVMEGAfreqFUSION", "434000000");
                information.setMyFREQFUSION(newMydata);

                newMydata = preferences.getString("QTHLocator", "JO22MB");
                information.setMyQTHlocation(newMydata);


                // Maps spinner positions 0 to 4 to the letters A to E, for example position 2
                // gives "C"; any other position keeps the default "D".
                String repeaterModule = "D";
                if (hotspotModuleIntSet == 0) {
                    repeaterModule = "A";
                }

                if (hotspotModuleIntSet == 1) {
                    repeaterModule = "B";
                }
                if (hotspotModuleIntSet == 2) {
                    repeaterModule = "C";
                }
                if (hotspotModuleIntSet == 3) {
                    repeaterModule = "D";
                }
                if (hotspotModuleIntSet == 4) {
                    repeaterModule = "E";
                }
                // Padding to length one leaves a single letter unchanged.
                editor.putString("hotspotModule", fixedLengthString(repeaterModule, 1));
                editor.apply();

                newMydata = preferences.getString("hotspotModule", "D");
                MainActivity.DCSinfo.setRepeaterModule(newMydata);

                // Updates the call shown on the main screen with the padded call.
                MainActivityFragment.myCall.setText(mycall);

                // Closes the dialog only after every value has been saved and applied.
                getDialog().cancel();
            }
        });

        // Closes the dialog without saving, although changes the switch and spinner listeners
        // already made to shared state remain.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().cancel();
            }
        });

        // Runs after all widgets are set up, so the IPSC2 values in information come from
        // preferences rather than from the fields.
        loadConfig(getActivity());
        // Asks for the soft keyboard to be shown when the dialog window appears.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return view;

    }


    /**
     * Left-justifies the text and pads it with spaces to at least the given length using a "%-Ns"
     * format. It never truncates, so "ABC" with 6 gives "ABC   " and "ABCDEFG" with 6 stays as it
     * is; a null argument is formatted as "null".
     */
    public static String fixedLengthString(String string, int length) {
        return String.format("%1$-" + length + "s", string);

    }

    /**
     * Copies the IPSC2 settings from preferences into information. The port is stored as a string
     * and parsed here, so "62031" gives 62031 and text that is not a number falls back to 55555.
     */
    public static void loadConfig(Activity a) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(a);
        information.enableManualIPSC2 = preferences.getBoolean("enableManualIPSC2", false);
        information.IPSC2Host = preferences.getString("IPSC2Host", "ipsc2.example");
        int port;
        try{
            port = Integer.parseInt(preferences.getString("IPSC2Port", "62031"));
        } catch (NumberFormatException e) {
            port = 55555;
        }
        information.IPSC2Port = port;
        information.IPSC2Password = preferences.getString("IPSC2Password", "passw0rd");

    }

}
