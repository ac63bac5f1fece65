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
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Static holder for REF hosts loaded from the "REFHosts" preference set. The constructor must run
 * first, because it sets the preferences used by fill_From_Database.
 */
public class downloadHostsREF {
    //Variables
    static Context context;
    private static SharedPreferences preferences;
    //Member Variables
    //Contact Hosts
    static ArrayList<HashMap<String, String>> mylistNG = new ArrayList<HashMap<String, String>>();
    /**
     * mapNG is never cleared, so each load adds to or overwrites the entries of earlier loads.
     */
    static HashMap<String, String> mapNG = new HashMap<String, String>();
    //Lijst van alle beschikbare REF
    private static Vector<String> refNumbers;

    //Bij initalisatie van object
    public downloadHostsREF(Context baseContext) {
        Log.d("ref2NG","DownloadHostNG constructor");
        //Setting context
        context = baseContext;
        //Creating preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        //Filling from database
        fill_From_Database();
    }

    //Methode om vanuit de opgeslagen database de eigen DB correct te vullen
    public static boolean fill_From_Database() {
        Log.d("ref2NG","Fill from database");
        mylistNG.clear();
        //Vult de Set met alles in de preferences
        Set<String> storedHosts = preferences.getStringSet("REFHosts", new HashSet<String>());
        Log.d("ref2NG","Size Fill from Database - uit preference geladen: " + Integer.toString(storedHosts.size()));
        //Loopt alle groepen af van de preference
        for(String hostLine: storedHosts) {
            if (hostLine.length()>1) {
                try {
                    //Plaatst alles in mapNG
                    mapNG.put(hostLine.split("\\s+")[0].trim(), hostLine.split("\\s+")[1].trim());
                } catch (ArrayIndexOutOfBoundsException e) {
                    //Lijnen zonder hostname worden overgeslagen
                }
            }}
        //Daarna wordt ook de mylist gevuld en kan dit gedeeld worden
        mylistNG.clear();
        // The list always holds this one shared map, and callers read it with get(0).
        mylistNG.add(mapNG);
        return true;
    }

    //Method om de REF terug te geven voor verwerking
    public static ArrayList<HashMap<String, String>> getREFList2 () {
        //bij null pointer exception
        try {
            // A map with one entry or fewer counts as not loaded, so reload once, then fall back
            // to the dummy list.
            if (mylistNG.get(0).size() <=1 ) {
                Log.d("ref2NG","Ophalen van de mylist vanuit resources");
                fill_From_Database();
            }
        } catch (Exception e) {fill_From_Database();}
        if (mylistNG.get(0).size() <= 1) {
            Log.d("ref2NG","myListNG is not filled yet, filling with dummy");
            mylistNG = dummyDatabase();
            return mylistNG;
        } else {
            Log.d("ref2NG", "loading real database");
            Log.d("ref2NG", "mylist2 size : " + Integer.toString(mylistNG.get(0).size()));
            return mylistNG;
        }

    }

    //Methode om de lijst van REF terug te geven
    public static Vector<String> ref_to_string() {
        Log.d("refNG","Starting ref_to_string");
        // The vector is cached once it holds reflectors, so a later reload of the map does not
        // change it; an empty one (hosts not loaded yet) is built again.
        if (refNumbers != null && !refNumbers.isEmpty()) {
            Log.d("refNG","STR is groot : " + Integer.toString(refNumbers.size()));
            return refNumbers;
        } else {
            refNumbers = new Vector<String>();
            //mylist size ophalen
            Log.d("ref2NG",Integer.toString(getREFList2().get(0).size()));
            Set<String> keys;
            for (HashMap map : getREFList2()) {
                keys = map.keySet();
                for (String key : keys) {
                    if (key.startsWith("REF")) {
                        // Takes the three characters after "REF", so "REF001" gives "001". A key
                        // shorter than six characters throws StringIndexOutOfBoundsException.
                        refNumbers.add(key.substring(3, 6));
                    }
                }
            }
            // This is a string sort, so only codes of equal width come out in numeric order.
            Collections.sort(refNumbers);
            Log.d("ref2NG",Arrays.toString(refNumbers.toArray()));
            return refNumbers;
        }
    }

    //Function om een woord te zoeken in de database
    public static String search_REF(String search) {
        for (Map map : getREFList2()) {
            Set<String> keys = map.keySet();
            for (String key : keys) {
                // Matches the full key exactly and case-sensitively, so "REF001" is found but
                // "001" is not. Returns "" when there is no match.
                if (search.equals(key)) {
                    Log.d("REF", "Found : " + key + " / value : " + map.get(key));
                    return (String) map.get(key);
                }
            }
        }
        return "";
    }


    //Methode om een dummy database terug te geven bij falen om de lijst op te vullen
    private static ArrayList<HashMap<String, String>> dummyDatabase()     {
        ArrayList<HashMap<String,String>> myList = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();
        //Add, opvullen van de database
        map.put("000","000.xreflector.org");
        map.put("001","xlx001.xreflector.org");
        // Dummy keys have no "REF" prefix, so ref_to_string yields no entries from this list.
        map.put("002","203.0.113.2");
        //Toevoegen
        myList.add(map);
        //Returnen
        return myList;
    }
}
