/*
 * Downloads a reflector list as a JSON array on a background thread. It then builds a map from
 * each entry's Name to its Host and Port, stores that map through information.setYSFReflectors,
 * and publishes the sorted names to MainActivityFragment.YSFlist. AsyncTask carries the raw body
 * from doInBackground into onPostExecute. A body that fails to parse leaves the earlier map and
 * list in place.
 */
package com.norlara.BlueDV;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YSFJSONParser extends AsyncTask<String,String,String> {

    /**
     * Sorted reflector names from the last successful parse. Each parse replaces it with a new
     * list, and MainActivityFragment.YSFlist is given that same object.
     */
    protected static ArrayList list = new ArrayList<>();

    HttpURLConnection urlConnection;

    @Override
    protected void onPreExecute() {
        Log.d("setup", "YSF PRE1");
        Log.d("setup", "YSF PRE2");
    }

    @Override
    protected String doInBackground(String... args) {

        Log.d("setup", "YSF DoinBackGround");
        // Lines are appended without separators, which only removes whitespace from JSON. If the
        // request fails, whatever was read so far, possibly nothing, still goes to onPostExecute.
        StringBuilder result = new StringBuilder();

        try {
            URL url = new URL("https://register.ysfreflector.de/export_bluedv_json.php");
            urlConnection = (HttpURLConnection) url.openConnection();
            BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());

            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            Log.d("setup", "YSF Done from reader");

            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);

            }
            Log.d("setup", "YSF After while");

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            urlConnection.disconnect();
        }
        return result.toString();
    }

    @Override
    protected void onPostExecute(String result) {


        Log.d("setup", "YSF POST");
        // Keyed by Name, so a later entry with the same name overwrites the earlier host and port.
        HashMap<String, String[]> YSFlist = new HashMap<>();
        String Name = "";
        String Description = "";
        String Host = "";
        String Port = "";

        try {
            // A body that is not an array, or an entry missing any of the four keys, throws
            // JSONException. That skips everything up to the catch, so a partial map is never
            // stored or published.
            JSONArray jarray = new JSONArray(result);

            for (int i = 0; i < jarray.length(); i++) {
                JSONObject object = jarray.getJSONObject(i);
                Name = object.getString("Name");
                Description = object.getString("Description");
                Host = object.getString("Host");
                Port = object.getString("Port");

                Log.d("json", Name);
                Log.d("json", Host);
                Log.d("json", Port);

                YSFlist.put(Name, new String[] {Host, Port});

            }

            information.setYSFReflectors(YSFlist);

            try {

                list = new ArrayList();

                // HashMap order is arbitrary, hence the sort below. Index 0 of each value holds
                // the host and index 1 the port, whatever the log labels say.
                for (final String name : YSFlist.keySet()) {
                    Log.d("setup", "Ip address  : " + name);
                    Log.d("setup", "ID          : " + information.getYSFReflectors().get(name)[0]);
                    Log.d("setup", "Country     : " + information.getYSFReflectors().get(name)[1]);
                  list.add(name);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Natural String order, so uppercase names sort before lowercase ones.
            Collections.sort(list);

            MainActivityFragment.YSFlist = list;


        } catch (JSONException e) {
            e.printStackTrace();
        }



        Log.d("json", result);

    }

}
