/*
 * A dialog that shows a rolling, timestamped debug log and can capture byte arrays for later hex
 * dumping. All data lives in static fields, so any code can call add() or voiceRecorder() whether
 * or not the dialog is open. add() hands its work to zzir.runOnUiThread, keeps the newest 200
 * lines, and refreshes the list only while screenActive is set. The record buttons toggle capture
 * and reset it, and the play button writes each captured array to the log.
 */
package com.norlara.BlueDV;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.internal.zzir;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class DebugDialog extends DialogFragment {
    /**
     * This static list backs the adapter, so entries persist across dialog instances and appear as
     * soon as a new adapter wraps it.
     */
    static ArrayList<String> debugArrayList = new ArrayList<String>();
    private EditText mEditText;
    SharedPreferences preferences;

    static View view;
    static Button startRecordingButton;
    static Button stopRecordingButton;
    static Button playRecordingButton;

    static ListView debugView = null;
    static ArrayAdapter<String> adapter = null;

    static TextView recordStatusTextView;

    /**
     * This flag is true only from the end of onCreateView until onDismiss; add() checks it so it
     * never touches the adapter before the first show.
     */
    static boolean screenActive = false;

    /**
     * Keys run from 0 to voiceCounter − 1 without gaps, which the play loop relies on when it
     * looks up entries by index.
     */
    static HashMap<Integer, byte[]> saveVoice = new HashMap<>();
    static boolean recording = false;
    static int voiceCounter = 0;

    public DebugDialog() {

    }

    public static DebugDialog newInstance(String title) {
        DebugDialog frag = new DebugDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.debuglayout, container);
        debugView = (ListView) view.findViewById(R.id.debug_listView);
        startRecordingButton = (Button) view.findViewById(R.id.recordbutton);
        stopRecordingButton = (Button) view.findViewById(R.id.stoprecordbutton);
        playRecordingButton = (Button) view.findViewById(R.id.playbutton);
        recordStatusTextView = (TextView) view.findViewById(R.id.recordstatustextview);

        // The title comes from the bundle filled by newInstance, and "DEBUG" is used if no title
        // was stored.
        String title = getArguments().getString("title", "DEBUG");
        getDialog().setTitle(title);

        startRecordingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the map and resetting the counter makes the keys of a new capture start
                // again at 0.
                saveVoice.clear();
                voiceCounter = 0;
                recordStatusTextView.setText("Recording DMR");
                recording = true;
            }
        });

        stopRecordingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordStatusTextView.setText("Stopped recording");
                recording = false;
            }
        });

        playRecordingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("jdoe", Integer.toString(saveVoice.size()));
                // Each stored array is logged as one line of two-digit hex values separated by
                // spaces; for example, byte 0x96 prints as "96 ".
                for(int a=0; a<saveVoice.size(); a++){
                    byte[] data = saveVoice.get(a);
                    StringBuilder sb = new StringBuilder();
                    for (byte b : data) {
                        sb.append(String.format("%02X ", b));
                    }
                    Log.d("createdpackets", sb.toString());
                }

            }
        });
        // Fill the ListView
        fill("jdoe");
        screenActive = true;
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return view;
    }

    /**
     * The adapter wraps the shared static list directly, so later changes from add() show up once
     * notifyDataSetChanged runs.
     */
    private void fill(String keyword) {
        //Initialize the debug screen
        adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, debugArrayList);
        debugView.setAdapter(adapter);
    }

    public static void add(final String input) {
        zzir.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each line gets a millisecond timestamp, for example "14:03:07.250 text".
                String currentDateTimeString = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
                debugArrayList.add(currentDateTimeString + " " + input);
                // The oldest entries are removed until at most 200 remain.
                while (debugArrayList.size() > 200) {
                    debugArrayList.remove(0);
                }
                if (screenActive) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    public static void voiceRecorder(byte[] voice) {
        // Calls made while not recording are ignored; while recording, each array is stored under
        // the next counter value.
        if(recording) {
            saveVoice.put(voiceCounter, voice);
            voiceCounter++;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Clearing the flag stops add() from notifying the adapter of a dialog that is no longer
        // shown.
        screenActive = false;
    }

}
