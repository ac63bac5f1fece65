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
import java.util.Comparator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the BrandMeister master list in the background, then on the UI thread parses it into
 * the map that replaces MainActivity.DCSinfo's BM masters list: key the master's address, [0] its
 * id, [1] its country.
 */
public class DMRMasterJsonParser extends AsyncTask<String, String, String> {
    HttpURLConnection urlConnection;

    @Override
    protected String doInBackground(String... args) {
        StringBuilder result = new StringBuilder();

        try {
            URL url = new URL("https://api.brandmeister.network/v2/master");
            urlConnection = (HttpURLConnection) url.openConnection();
            // The task runs on AsyncTask's serial executor, ahead of the DMR+ list, so a dead
            // server must not hold the queue forever.
            urlConnection.setConnectTimeout(15000);
            urlConnection.setReadTimeout(15000);
            BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());

            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return result.toString();
    }

    @Override
    protected void onPostExecute(String result) {
        // Each entry is {address, id, country}, collected first so it can be sorted by id.
        ArrayList<String[]> masters = new ArrayList<String[]>();

        try {
            // The reply is a JSON array like [{"id":2041,"country":"NL","address":"1.2.3.4"},...].
            // On a failed fetch the result is empty or partial, the JSONException skips everything
            // below, and the previous list stays as it was.
            JSONArray jarray = new JSONArray(result);

            for (int i = 0; i < jarray.length(); i++) {
                JSONObject object = jarray.getJSONObject(i);
                String id = object.optString("id", "");
                String country = object.optString("country", "");
                String address = object.optString("address", "").trim();

                // SetupDialog matches a spinner label by its first four characters, so only
                // four-digit ids can ever be selected. A JSON null reads as the text "null".
                if (!id.matches("\\d{4}") || address.isEmpty() || address.equals("null")) {
                    Log.d("bmmaster", "skipped : " + object.toString());
                    continue;
                }
                if (country.equals("null")) country = "";

                masters.add(new String[] {address, id, country});
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("bmmaster", result);
            return;
        }

        if (masters.isEmpty()) {
            Log.d("bmmaster", "No masters in reply, previous list kept");
            return;
        }

        // Sorted by id, so the spinner order and its first item are the same on every start.
        Collections.sort(masters, new Comparator<String[]>() {
            @Override
            public int compare(String[] a, String[] b) {
                return a[1].compareTo(b[1]);
            }
        });

        LinkedHashMap<String, String[]> bmMasters = new LinkedHashMap<String, String[]>();
        for (String[] master : masters) {
            // Keyed by address, as SetupDialog stores the key as the DMRMasterServer pref; a
            // repeated address keeps the later id.
            bmMasters.put(master[0], new String[] {master[1], master[2]});
        }

        MainActivity.DCSinfo.setBMMastersList(bmMasters);
        Log.d("bmmaster", "Masters loaded : " + bmMasters.size());
    }

}
