/*
 * Keeps a list of heard stations and shows it in a dialog. add stamps each line with the time and
 * appends it to one of two lists: on phones the static list of this class, which the dialog's
 * adapter wraps, and on tablets the list of MainActivityFragment. Both lists are trimmed to the
 * newest 200 entries. The phone adapter is notified only while the dialog is on screen, tracked by
 * screenActive, which onCreateView sets and onDismiss clears.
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
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.internal.zzir;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LastHeardDialog extends DialogFragment {
    static ArrayList<String> lastHeardArrayList = new ArrayList<>();
    static ArrayAdapter<String> adapter = null;
    static ListView lastHeardView;
    private EditText mEditText;
    static View view;
    static boolean screenActive = false;
    SharedPreferences preferences;


    /**
     * The title travels in the arguments bundle; onCreateView falls back to LastHeard when it is
     * absent.
     */
    public static LastHeardDialog newInstance(String title) {
        LastHeardDialog frag = new LastHeardDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.lastheardlayout, container);
        lastHeardView = (ListView) view.findViewById(R.id.lastheard_listView);
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        String title = getArguments().getString("title",
                "LastHeard");
        getDialog().setTitle(title);
        // The adapter is set before screenActive becomes true, so add never notifies an adapter
        // that was not yet created by this dialog.
        fill("sample");
        screenActive = true;
        return view;
    }

    /**
     * The keyword is not used. The adapter wraps the live static list, not a copy, so entries
     * added while the dialog is hidden appear when it opens again.
     */
    private void fill(String keyword) {

        adapter = new ArrayAdapter<String>(getActivity(), R.layout.lastheardrow, lastHeardArrayList);
        lastHeardView.setAdapter(adapter);
    }


    public static void add(final String newLine) {
        // KK gives hours 0 to 11 with an AM/PM marker, so 13:05:09 prints as 01:05:09 PM and noon
        // as 00:00:00 PM.
        final String dateString = new SimpleDateFormat("KK:mm:ss a").format(new Date());
        Log.i("debug", "De volgende naam wordt toegevoegd : " + newLine);

        // Each branch changes its list and notifies its adapter inside one Runnable handed to
        // zzir.runOnUiThread, so the two steps stay together.
        if (!MainActivity.isTablet) {
            zzir.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    lastHeardArrayList.add(dateString + " " + newLine);
                    // Removes from the front, so the oldest entries go first.
                    while (lastHeardArrayList.size() > 200) {
                        lastHeardArrayList.remove(0);
                    }
                    if (screenActive) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });

        } else { // if tablet
            zzir.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivityFragment.lastHeardArrayList.add(dateString + " " + newLine);
                    while (MainActivityFragment.lastHeardArrayList.size() > 200) {
                        MainActivityFragment.lastHeardArrayList.remove(0);
                    }
                    // The tablet branch notifies every time, so MainActivityFragment.adapter must
                    // exist before the first add.
                    MainActivityFragment.adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Reports only the phone list.
     */
    public static boolean isFilled() {
        return !lastHeardArrayList.isEmpty();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        screenActive = false;
    }
}
