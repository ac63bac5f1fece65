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
 * Static holder for XRF hosts from the "XRFHosts" set, which downloadHostsFilesXRF stores. The
 * constructor must run first to set the preferences.
 */
public class downloadHostsXRF  {
    //Variables
    static Context context;
    private static SharedPreferences preferences;
    //Member Variables
    //Contact Hosts
    static ArrayList<HashMap<String, String>> mylistNG = new ArrayList<HashMap<String, String>>();
    /**
     * Never cleared, so reloads add to or overwrite entries from earlier loads.
     */
    static HashMap<String, String> mapNG = new HashMap<String, String>();
    //Lijst van alle beschikbare XRF
    private static Vector<String> xrfNumbers;

    //Bij initalisatie van object
    public downloadHostsXRF(Context baseContext) {
        Log.d("xrf2NG","DownloadHostNG constructor");
        //Setting context
        context = baseContext;
        //Creating preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        //Filling from database
        fill_From_Database();
    }

    //Methode om vanuit de opgeslagen database de eigen DB correct te vullen
    public static boolean fill_From_Database() {
        Log.d("xrf2NG","Fill from database");
        mylistNG.clear();
        //Vult de Set met alles in de preferences
        Set<String> storedHosts = preferences.getStringSet("XRFHosts", new HashSet<String>());
        Log.d("xrf2NG","Size Fill from Database - uit preference geladen: " + Integer.toString(storedHosts.size()));
        //Loopt alle groepen af van de preference
        for(String hostLine: storedHosts) {
            if (hostLine.length()>1) {
                try {
                    //Plaatst alles in mapNG
                    mapNG.put(hostLine.split("\\s+")[0].trim(), hostLine.split("\\s+")[1].trim());
                    Log.d("xrf2NG","From Storage : " + hostLine.split("\\s+")[0].trim() + " Hostname : " + hostLine.split("\\s+")[1].trim());
                } catch (ArrayIndexOutOfBoundsException e) {
                    Log.d("xrf2NG",e.toString());

                }
            }}
        //Daarna wordt ook de mylist gevuld en kan dit gedeeld worden
        mylistNG.clear();
        // The list always holds the single shared map, and callers read get(0).
        mylistNG.add(mapNG);
        return true;
    }

    //Method om de XRF terug te geven voor verwerking
    public static ArrayList<HashMap<String, String>> getXRFList2 () {
        //bij null pointer exception

        try {
            // One entry or fewer counts as not loaded, so reload once before falling back to the
            // dummy list.
            if (mylistNG.get(0).size() <=1 ) {
                Log.d("xrf2NG","Ophalen van de mylist vanuit resources");
                fill_From_Database();
            }
            if (mylistNG.get(0).size() <=1 ) {
                Log.d("xrf2NG","myListNG is not filled yet, filling with dummy");
                mylistNG = dummyDatabase();
                return mylistNG;
            } else {
                Log.d("xrf2NG", "loading real database");
                Log.d("xrf2NG", "mylist2 size : " + Integer.toString(mylistNG.get(0).size()));
                return mylistNG;
            }
        } catch (Exception e) {
            // On any exception a fresh dummy list is returned, but mylistNG itself is left as it
            // is.
            return dummyDatabase();
        }


    }

    //Methode om de lijst van XRF terug te geven
    public static Vector<String> xrf_to_string() {
        Log.d("xrfNG","Starting xrf_to_string");
        // an empty vector (hosts not loaded yet) is built again
        if (xrfNumbers != null && !xrfNumbers.isEmpty()) {
            Log.d("xrfNG","STR is groot : " + Integer.toString(xrfNumbers.size()));
            // Only the cached path tells the MainActivityFragment list adapter to refresh.
            MainActivityFragment.XRFLISTAdapter.notifyDataSetChanged();
            return xrfNumbers;
        } else {
            xrfNumbers = new Vector<String>();
            //mylist size ophalen
            Log.d("xrf2NG",Integer.toString(getXRFList2().get(0).size()));
            Set<String> keys;
            for (HashMap map : getXRFList2()) {
                keys = map.keySet();
                for (String key : keys) {
                    if (key.startsWith("XRF")) {
                        // "XRF001" gives "001". Keys shorter than six characters throw here.
                        xrfNumbers.add(key.substring(3, 6));
                    }
                }
            }
            Collections.sort(xrfNumbers);
            Log.d("xrf2NG",Arrays.toString(xrfNumbers.toArray()));
            return xrfNumbers;
        }
    }

    //Function om een woord te zoeken in de database
    public static String search_XRF(String search) {
        for (Map map : getXRFList2()) {
            Set<String> keys = map.keySet();
            for (String key : keys) {
                if (search.equals(key)) {
                    Log.d("XRF", "Found : " + key + " / value : " + map.get(key));
                    return (String) map.get(key);
                }
            }
        }
        // "" means there is no exact, case-sensitive match on the full key.
        return "";
    }


    //Methode om een dummy database terug te geven bij falen om de lijst op te vullen
    private static ArrayList<HashMap<String, String>> dummyDatabase()     {
        ArrayList<HashMap<String,String>> myList = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();
        //Add, opvullen van de database
        map.put("000","000.xreflector.org");
        map.put("001","xlx001.xreflector.org");
        map.put("002","203.0.113.2");
        //Toevoegen
        myList.add(map);
        //Returnen
        return myList;
    }
}
