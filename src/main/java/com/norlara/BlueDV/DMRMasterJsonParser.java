package com.norlara.BlueDV;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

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
            BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());

            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            urlConnection.disconnect();
        }

        return result.toString();
    }

    @Override
    protected void onPostExecute(String result) {
        HashMap<String, String[]> masters = new HashMap<String, String[]>();

        try {
            // The reply is a JSON array like [{"id":2041,"country":"NL","address":"1.2.3.4"},...].
            // On a failed fetch the result is empty, the JSONException skips the rest, and the
            // previous list stays as it was.
            JSONArray jarray = new JSONArray(result);

            for (int i = 0; i < jarray.length(); i++) {
                JSONObject object = jarray.getJSONObject(i);
                // Keyed by address, as SetupDialog stores the key as the DMRMasterServer pref.
                masters.put(object.getString("address"), new String[] {object.getString("id"), object.getString("country")});
            }

            MainActivity.DCSinfo.setBMMastersList(masters);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d("bmmaster", result);
    }

}
