/*
 * Keeps a table of names mapped to host names in static fields, loaded from the "DCSHosts" string
 * set that downloadHostsFilesDCS stores in the default shared preferences. fill_From_Database
 * splits each stored line on whitespace into a key and a host, puts them into the shared mapNG,
 * and makes that map the single entry of mylistNG. getDCSList2 reloads when the table has at most
 * one entry and otherwise falls back to a small built-in table; dcs_to_string and search_DCS read
 * through it. The constructor must run before any other call, because only it sets pref and does
 * the first fill.
 */
package com.norlara.BlueDV;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class downloadHostsDCS {

    static Context context;
    private static Vector<String> dcsNumbers;
    private static SharedPreferences pref;
    static ArrayList<HashMap<String, String>> mylistNG = new ArrayList<>();

    static HashMap<String, String> mapNG = new HashMap<>();

    public downloadHostsDCS(Context baseContext) {
        Log.d("dcs2NG", "DownloadHostNG constructor");
        context = baseContext;
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        fill_From_Database();
    }

    /**
     * A line such as "DCS001 host.example" gives key "DCS001" and value "host.example". Lines with
     * one token are skipped by the catch, and lines shorter than two characters by the length
     * test. mapNG is never cleared, so entries from earlier loads stay. Always returns true.
     */
    public static boolean fill_From_Database() {
        Log.d("dcs2NG", "Fill from database DCS");
        mylistNG.clear();
        Set<String> storedHosts = pref.getStringSet("DCSHosts", new HashSet<String>());
        Log.d("dcs2NG", "Size Fill from Database - uit preference geladen: " + Integer.toString(storedHosts.size()));
        for (String currentStringNG : storedHosts) {
            if (currentStringNG.length()>1) {
                try {
                    mapNG.put(currentStringNG.split("\\s+")[0].trim(), currentStringNG.split("\\s+")[1].trim());
                    Log.d("dcs2NG","From Storage : " + currentStringNG.split("\\s+")[0].trim() + " Hostname : " + currentStringNG.split("\\s+")[1].trim());
                } catch (ArrayIndexOutOfBoundsException e) {
                }
            }
        }
        mylistNG.clear();
        mylistNG.add (mapNG);
        return true;
    }

    public static ArrayList<HashMap<String, String>> getDCSList2() {
        // get(0) needs mylistNG to hold a map, which the constructor's fill ensures. A table of
        // zero or one entries counts as not loaded, so the preferences are read again first.
        if (mylistNG.get(0).size() <= 1){ //dit is de eerste keer geladen van de String
            Log.d("dcs2NG", "Ophalen van de mylist vanuit resources");
            fill_From_Database();
        }
        if (mylistNG.get(0).size() <= 1) { //dit is geladen maar is nog steeds te klein
            Log.d("dcs2NG", "myListNG is not filled yet, filling with dummy");
            // The built-in keys have no "DCS" prefix. With this table, dcs_to_string finds no
            // numbers and search_DCS matches only "000", "002" or "003".
            mylistNG = downloadHostsDCS.dummyDatabase();
            return mylistNG;
        } else {
            Log.d("dcs2NG", "loading real database");
            Log.d("dcs2NG", "mylist2 size : " + Integer.toString(mylistNG.get(0).size()));
            return mylistNG;
        }
    }

    /**
     * The Vector is built on the first call that finds reflectors and cached in the private dcsNumbers.
     * Later calls return the same Vector and only notify the adapter; an empty one (hosts not
     * loaded yet) is built again.
     */
    public static Vector<String> dcs_to_string (){
        Log.d("dcs2NG", "Starting dcs_to_string");
        if (dcsNumbers != null && !dcsNumbers.isEmpty()) {
            Log.d("dcs2NG", "STR is groot : " + Integer.toString(dcsNumbers.size()));
            MainActivityFragment.DCSLISTAdapter.notifyDataSetChanged();
            return dcsNumbers;
        } else {
            dcsNumbers = new Vector<>();
        }
        Log.d("dcs2NG", Integer.toString(getDCSList2().get(0).size()));
        for ( HashMap<String,String> itmsNG : getDCSList2()) {
            for (String mapKeyNG : itmsNG.keySet()) {

                if (mapKeyNG.startsWith("DCS")) {
                    // Keys are full names such as "DCS001", and characters 3 to 5 give "001". A
                    // key that starts with "DCS" but is shorter than six characters makes
                    // substring throw.
                    dcsNumbers.add(mapKeyNG.substring(3, 6));
                }
            }
        }
        Collections.sort(dcsNumbers);
        Log.d("dcs2NG",Arrays.toString(dcsNumbers.toArray()));
        return dcsNumbers;
    }

    /**
     * Compares against the full stored keys, so "DCS001" matches a key stored as "DCS001", while
     * the bare "001" from dcs_to_string does not. Returns the empty string when nothing matches.
     */
    public static String search_DCS(String roomname) {
        for ( HashMap<String,String> map : getDCSList2()) {
            for ( String mapKey : map.keySet() ) {

                if (roomname.equals(mapKey)) {
                    String waardeInhoudMapKey = map.get(mapKey);
                    Log.d("DCS","Found : " + mapKey +" / value : "+ waardeInhoudMapKey );
                    return waardeInhoudMapKey;
                }
            }
        }
        return "";
    }

    private static ArrayList<HashMap<String, String>> dummyDatabase() {
        /*The start of a dummy database*/
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        HashMap<String, String> map = new HashMap<>();
        map.put("000","dcs000.node.example");
        map.put("002","dcs002.node.example");
        map.put("003","dcs003.node.example");


        list.add(map);
        return list;
    }
}
