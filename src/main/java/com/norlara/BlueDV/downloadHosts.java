/*
 * Keeps a table of three-character XRF numbers mapped to host names or addresses, shared through
 * static fields. downloadDatabase reads a remote text list on its own thread, keeps the lines that
 * start with "XRF" and hands them to schrijven. schrijven stores them in the private file XRF.txt
 * as a count followed by one UTF string per line. fill_From_Database reads that file back through
 * readFileFromInternalStorage and parses each line into the shared map, which becomes the single
 * entry of mylist2. Lookups go through getXRFList2, which substitutes a built-in table while
 * mylist2 is empty; the constructor must run first, since the file methods use the static context
 * it sets.
 */
package com.norlara.BlueDV;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;

/**
 * All state and methods are static; an instance exists only so its constructor can set the shared
 * context.
 */
public class downloadHosts {
    /**
     * Set by the constructor and used by schrijven and readFileFromInternalStorage to open
     * XRF.txt; each new instance replaces it.
     */
    static Context context;
    /**
     * Holds at most one map, the parsed table. fill_From_Database rebuilds it, and getXRFList2
     * replaces it with the built-in table when it is empty.
     */
    static ArrayList<HashMap<String, String>> mylist2 = new ArrayList<>();
    static ArrayList<HashMap<String, String>> mylistNG = new ArrayList<>();

    /**
     * Shared target of fill_From_Database. It is never cleared, so keys from an earlier fill stay,
     * and a later line with the same key overwrites the value.
     */
    static HashMap<String, String> map = new HashMap<>();
    static HashMap<String, String> mapNG = new HashMap<>();

    public downloadHosts (Context cont) {
        context = cont;
    }

    public static void saveArray(String key, ArrayList<HashMap<String, String>> data) {
        JSONArray jsonArray = new JSONArray(data);
    }


    /**
     * Returns at once, because the download, filter and write run on a new thread; XRF.txt exists
     * only some time after the call. A malformed URL or a read error is logged, and nothing is
     * written.
     */
    public static void downloadDatabase(){
        Log.d("database", "clicked");
        // Filled only by the thread below; it is final so the anonymous thread can capture it.
        final ArrayList<String> l_temparrayread = new ArrayList<>();
        Thread normalThread = new Thread() {
            public void run() {
                try {
                    URL url = new URL("https://hosts.example/DExtra_Hosts.txt");
                    BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
                    String inputLine;
                    while ((inputLine = in.readLine()) != null) {
                        // Only lines beginning with "XRF" are kept, e.g. "XRF001 host.example";
                        // comment lines and blank lines are dropped here.
                        if (inputLine.startsWith("XRF")) {
                            Log.d("database", "Reading line");
                            l_temparrayread.add(inputLine);

                        }
                    }
                    in.close();
                    // Reached only after the whole stream was read, so a read failure part way
                    // leaves the previous file in place.
                    schrijven(l_temparrayread);
                } catch (MalformedURLException me) {
                    Log.d("database", "ERROR " + me);
                } catch (IOException e) {
                    Log.d("database", "ERROR " + e);
                }
            }
        };
        normalThread.start();
    }

    /**
     * Rebuilds mylist2 from XRF.txt. If the file is missing, readFileFromInternalStorage starts a
     * download and returns an empty list, so this call falls back to the built-in table and a
     * later call picks up the downloaded file.
     */
    public static void fill_From_Database(){
        mylist2.clear();
        ArrayList<String> l_temparray = readFileFromInternalStorage();
        if (!l_temparray.isEmpty()) { //kijk of er iets in het bestand staat.
            for (String currentString : l_temparray) {
                // When a '#' appears after position 0, the value ends at the last '#'. For "XRF001
                // host.example # note", endIndex points at the '#', giving key "001" and value
                // "host.example". Lines shorter than 7 characters, or with a '#' before index 7,
                // have no host and are skipped.
                int endIndex = currentString.indexOf("#")>0 ? currentString.lastIndexOf("#"):currentString.length();

                try {
                    map.put (currentString.substring(3,6) , currentString.substring(7,endIndex).trim());
                    Log.d("XRF","From storage : "+ currentString.substring(3,6) + " : [" + currentString.substring(7,endIndex).trim() + "]");
                } catch (IndexOutOfBoundsException e) {
                    //Lijnen zonder hostname worden overgeslagen
                }
            }
            // The list holds the shared map itself, so later fills change the map that earlier
            // callers of getXRFList2 still hold.
            mylist2.add (map);

        } else {
            Log.d("xrf2", "DummyDatabase");
            mylist2.clear();
            // mylist2 is reassigned to a fresh list holding the built-in table.
            mylist2 = dummyDatabase();
        }
    }

    /**
     * Writes the lines in the format readFileFromInternalStorage expects: an int count, then each
     * line with writeUTF. MODE_PRIVATE replaces any earlier XRF.txt. Any IOException, including a
     * line too long for writeUTF, is printed and can leave a partly written file.
     */
    public static void schrijven(ArrayList<String> arrayList){
        //create file and stream
        try {
            FileOutputStream fOut = context.openFileOutput("XRF.txt",Context.MODE_PRIVATE);
            DataOutputStream dos = new DataOutputStream(fOut);

            dos.writeInt(arrayList.size());
            for (String entry: arrayList)
            {
                dos.writeUTF(entry);
            }
            dos.flush();
            dos.close();
            Log.d("Write","Written to disk");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads XRF.txt in the format schrijven writes: the int count, then that many readUTF strings.
     * A missing file starts downloadDatabase and returns an empty list; on other read errors the
     * method returns whatever was read before the error.
     */
    public static ArrayList<String> readFileFromInternalStorage(){
        final ArrayList<String> list = new ArrayList<String>();
        try {
            list.clear();
            FileInputStream fis = context.openFileInput("XRF.txt");
            DataInputStream inStream = new DataInputStream(fis);
            int size = inStream.readInt();

            int count = 0;
            while (count < size)
            {
                String temp = inStream.readUTF();
                list.add(temp);
                Log.d("READ", temp);
                count++;
            }
            // A stored count of zero yields one default line, so fill_From_Database parses key
            // "001" with value "node-default.example" instead of using the built-in table.
            if (size == 0){
                list.add("XRF001 node-default.example");
            }
            inStream.close();
        } catch (FileNotFoundException e) {
            downloadHosts.downloadDatabase();
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Only the list is checked, not the map inside it. After a fill in which every line was
     * skipped, the list holds an empty map and is returned as it is.
     */
    public static ArrayList<HashMap<String, String>> getXRFList2() {
        if (mylist2.isEmpty()) {
            Log.d("xrf2", "Download dummy database");
            mylist2.clear();
            mylist2 = dummyDatabase();
            return mylist2;
        } else {
            Log.d("xrf2", "loading real database");
            return mylist2;
        }
    }

    /**
     * Collects every key of every map from getXRFList2 and sorts them as strings. The keys are
     * zero-padded to three characters, so "009" sorts before "010", and a letter key such as "WDX"
     * sorts after all digit keys.
     */
    public static Vector<String> xrf_to_string (){
        Log.d("xrf", "Starting xrf_to_string");
        Vector<String> str = new Vector<String>();
        ArrayList<HashMap<String,String>> theList = getXRFList2();
        // get(0) cannot fail here, because getXRFList2 returns either a non-empty mylist2 or the
        // one-map built-in list.
        HashMap<String,String> hs = theList.get(0);
        int lengte = hs.size();
        Log.d("xrf2", Integer.toString(lengte));
        String[] values = new String[lengte];
        ArrayList<HashMap<String,String>> this_list2 = getXRFList2();
        int i = 0;
        for ( HashMap<String,String> itms : this_list2) {
            for ( String mapKey : itms.keySet() ) {
                str.add(mapKey);
                Log.d("xrf2", "Current  : " + mapKey + " Number : " + Integer.toString(i));
                i=i+1;
            }
        }
        Collections.sort(str);
        return str;
    }

    /**
     * Scans every key in turn and needs an exact match, e.g. "001", not "XRF001". Returns the
     * empty string when no key matches. roomname must not be null, since equals is called on it.
     */
    public static String search_XRF(String roomname) {
        ArrayList<HashMap<String,String>> this_list2 = getXRFList2();
        for ( HashMap<String,String> itms : this_list2) {
            for ( String mapKey : itms.keySet() ) {

                if (roomname.equals(mapKey)) {
                    String waardeInhoudMapKey = itms.get(mapKey);
                    Log.d("XRF","Found : " + mapKey +" / value : "+ waardeInhoudMapKey );
                    return waardeInhoudMapKey;
                }
            }
        }
        return "";
    }

    private static ArrayList<HashMap<String, String>> dummyDatabase() {
        /*The start of a dummy database*/
        ArrayList<HashMap<String, String>> list2 = new ArrayList<>();
        HashMap<String, String> map = new HashMap<>();
        map.put("000", "node000.example");
        map.put("001", "node001.example");
        map.put("002", "203.0.113.1");
        map.put("003", "203.0.113.2");
        map.put("004", "203.0.113.3");
        map.put("005", "203.0.113.4");
        map.put("006", "203.0.113.5");
        map.put("007", "node007.example");
        map.put("008", "203.0.113.6");
        map.put("009", "203.0.113.7");
        map.put("010", "203.0.113.8");
        map.put("011", "203.0.113.9");
        map.put("013", "node013.example");
        map.put("014", "node014.example");
        map.put("015", "node015.example");
        map.put("017", "203.0.113.10");
        map.put("018", "203.0.113.11");
        map.put("019", "203.0.113.12");
        map.put("020", "203.0.113.13");
        map.put("021", "203.0.113.14");
        map.put("022", "node022.example");
        map.put("023", "203.0.113.15");
        map.put("024", "node024.example");
        map.put("025", "203.0.113.16");
        map.put("026", "203.0.113.17");
        map.put("027", "203.0.113.18");
        map.put("028", "node028.example");
        map.put("029", "node029.example");
        map.put("030", "node030.example");
        map.put("031", "203.0.113.19");
        map.put("032", "node032.example");
        map.put("033", "203.0.113.20");
        map.put("035", "node035.example");
        map.put("036", "node036.example");
        map.put("037", "203.0.113.21");
        map.put("038", "203.0.113.22");
        map.put("040", "node040.example");
        map.put("041", "203.0.113.23");
        map.put("043", "node043.example");
        map.put("044", "203.0.113.24");
        map.put("045", "node045.example");
        map.put("045", "203.0.113.25");
        map.put("048", "node048.example");
        map.put("050", "node050.example");
        map.put("055", "203.0.113.26");
        map.put("063", "203.0.113.27");
        map.put("067", "node067.example");
        map.put("069", "node069.example");
        map.put("070", "node070.example");
        map.put("073", "203.0.113.28");
        map.put("075", "node075.example");
        map.put("077", "node077.example");
        map.put("078", "203.0.113.29");
        map.put("084", "node084.example");
        map.put("088", "node088.example");
        map.put("090", "203.0.113.30");
        map.put("099", "203.0.113.31");
        map.put("100", "203.0.113.32");
        map.put("111", "203.0.113.33");
        map.put("112", "node112.example");
        map.put("117", "node117.example");
        map.put("119", "203.0.113.34");
        map.put("122", "node122.example");
        map.put("123", "203.0.113.35");
        map.put("132", "node132.example");
        map.put("133", "node133.example");
        map.put("168", "node168.example");
        map.put("185", "node185.example");
        map.put("200", "node200.example");
        map.put("204", "node204.example");
        map.put("210", "node210.example");
        map.put("214", "node214.example");
        map.put("223", "node223.example");
        map.put("226", "203.0.113.36");
        map.put("228", "node228.example");
        map.put("232", "node232.example");
        map.put("248", "node248.example");
        map.put("250", "node250.example");
        map.put("255", "node255.example");
        map.put("262", "node262.example");
        map.put("270", "203.0.113.37");
        map.put("270", "node270.example");
        map.put("295", "203.0.113.38");
        map.put("300", "node300.example");
        map.put("307", "203.0.113.39");
        map.put("310", "node310.example");
        map.put("311", "node311.example");
        map.put("317", "node317.example");
        map.put("333", "node333.example");
        map.put("345", "203.0.113.40");
        map.put("350", "node350.example");
        map.put("353", "203.0.113.41");
        map.put("370", "node370.example");
        map.put("387", "203.0.113.42");
        map.put("390", "node390.example");
        map.put("400", "node400.example");
        map.put("420", "node420.example");
        map.put("423", "node423.example");
        map.put("433", "203.0.113.43");
        map.put("440", "node440.example");
        map.put("444", "node444.example");
        map.put("450", "node450.example");
        map.put("456", "node456.example");
        map.put("500", "node500.example");
        map.put("502", "203.0.113.44");
        map.put("518", "node518.example");
        map.put("555", "203.0.113.45");
        map.put("559", "203.0.113.46");
        map.put("580", "203.0.113.47");
        map.put("600", "node600.example");
        map.put("603", "203.0.113.48");
        map.put("610", "node610.example");
        map.put("651", "203.0.113.49");
        map.put("666", "node666.example");
        map.put("699", "node699.example");
        map.put("706", "node706.example");
        map.put("707", "node707.example");
        map.put("710", "node710.example");
        map.put("714", "node714.example");
        map.put("720", "203.0.113.50");
        map.put("724", "203.0.113.51");
        map.put("727", "203.0.113.52");
        map.put("740", "node740.example");
        map.put("747", "node747.example");
        map.put("748", "203.0.113.53");
        map.put("757", "node757.example");
        map.put("773", "node773.example");
        map.put("777", "203.0.113.54");
        map.put("780", "203.0.113.55");
        map.put("789", "203.0.113.56");
        map.put("850", "node850.example");
        map.put("851", "node851.example");
        map.put("858", "203.0.113.57");
        map.put("888", "203.0.113.58");
        map.put("901", "node901.example");
        map.put("905", "203.0.113.59");
        map.put("906", "node906.example");
        map.put("909", "203.0.113.60");
        map.put("911", "203.0.113.61");
        map.put("911", "node911.example");
        map.put("929", "node929.example");
        map.put("930", "node930.example");
        map.put("950", "node950.example");
        map.put("978", "203.0.113.48");
        map.put("987", "node987.example");
        map.put("988", "203.0.113.62");
        map.put("989", "node989.example");
        map.put("WDX", "nodewdx.example");

        list2.add(map);
        return list2;
    }
}
