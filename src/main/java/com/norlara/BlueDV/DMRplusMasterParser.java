/*
 * Downloads a comma-separated list of masters in the background and stores it as a map for the
 * rest of the app. doInBackground reduces each line to its third and first fields, each followed
 * by an END marker. onPostExecute then runs on the UI thread, splits that string back into records
 * and hands the map to MainActivity.DCSinfo.
 */
package com.norlara.BlueDV;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class DMRplusMasterParser extends AsyncTask<String, String, String> {
    HttpURLConnection urlConnection;
    HttpURLConnection urlConnectionNew;

    @Override
    protected String doInBackground(String... args) {
        StringBuilder result = new StringBuilder();

        try {
            URL url = new URL("http://bmaster.dyndns.org/bmaster+/ipsc_masters.txt");
            urlConnectionNew = (HttpURLConnection) url.openConnection();

            InputStream inStream = new BufferedInputStream(urlConnectionNew.getInputStream());

            BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
            String line;

            while ((line = reader.readLine()) != null) {
                String[] fields = line.split(",");

                // A line "a,b,c" becomes "c,a,END". A line with fewer than three fields throws,
                // which ends reading, but records appended before it are still returned.
                result.append(fields[2] + "," + fields[0] + ",END");

            }

        } catch (Exception e) {

            e.printStackTrace();

        } finally {
            urlConnectionNew.disconnect();

        }

        return result.toString();
    }

    @Override
    protected void onPostExecute(String result) {
        HashMap<String, String[]> masters = new HashMap<String, String[]>();

        String[] peers = result.split("END");

        for (String peer : peers) {

            // Splitting with limit -1 keeps the empty field after the trailing comma, so "c,a,"
            // gives three entries. Pieces of ten or fewer trimmed characters are skipped.
            if (peer.trim().length() > 10) {
                String[] entry = peer.split(",", -1);
                Log.d("dmrplus", entry[0]);

                // entry[1] is the line's first field and must have at least two characters. The
                // key is the line's third field, so a repeated key keeps the later line.
                if (entry.length > 1 && entry[1].length() > 1) {

                    masters.put(entry[0], entry);

                }

            }
        }

        // Replaces the shared list with this download, even when it is empty because the download
        // failed.
        MainActivity.DCSinfo.setDMRplusMastersList(masters);
        Log.d("dmrplus1", result);

        Log.d("dmrplus2", MainActivity.DCSinfo.getDMRplusMastersList().toString());

    }

}
