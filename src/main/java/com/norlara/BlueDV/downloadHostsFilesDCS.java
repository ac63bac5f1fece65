/*
 * Downloads a hosts list from the URL given as the first execute argument and stores its data
 * lines in the default shared preferences under "DCSHosts", where downloadHostsDCS reads them.
 * doInBackground runs off the UI thread and returns null on success or the exception text on
 * failure. onPostExecute runs on the UI thread and then either shows that text in a toast or
 * reloads downloadHostsDCS.
 */
package com.norlara.BlueDV;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class downloadHostsFilesDCS extends AsyncTask<String, Integer, String> {

    int david;
    BufferedReader in;
    private SharedPreferences preferences;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... sUrl) {

        preferences = PreferenceManager.getDefaultSharedPreferences(MainActivityFragment.getAppContext());
        SharedPreferences.Editor editor = preferences.edit();
        URL url;
        ArrayList<String> listDCS = new ArrayList<>();
        // The set drops duplicate lines and keeps no order; the set, not the list, is what gets
        // stored.
        Set<String> listDCSNG = new HashSet<>();

        try {
            int count = 0;
            url = new URL(sUrl[0]);
            in = new BufferedReader(
                    new InputStreamReader(url.openStream()));

            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                // An empty line passes this test and is stored;
                // downloadHostsDCS.fill_From_Database later skips it through its length check.
                if ((!inputLine.startsWith("#")) && (!inputLine.startsWith(" "))) { //negeer lines die met een comment zijn, comments zijn of met # of met spatie
                    Log.d("hehe", inputLine);
                    publishProgress(count);
                    listDCS.add(inputLine);
                    listDCSNG.add(inputLine);
                    count++;
                }
            }
            // When no data lines were read, the previously stored set is left as it is.
            if (!listDCSNG.isEmpty()) {
                Log.d("dcs2NG", "DownloadHosts DCS File from internet - Array is not empty");
                editor.putStringSet("DCSHosts",listDCSNG);
                editor.apply();
                Log.d("dcs2NG", "Gedownloaden DCS hosts file in resouce now");
                in.close();
            } else {
                Log.d("dcs2NG", "DownloadHostsFile from internet - Array is empty");
                in.close();
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
            return e.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return e.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return e.toString();
        }
        // null tells onPostExecute the download succeeded; any non-null value is shown as an
        // error.
        return null;
    }

    @Override
    protected void onPostExecute(String results) {
        Log.d("hehe", "The results are : " + results);
        if (results != null) {
            Toast.makeText(MainActivityFragment.getAppContext(), "Download error: " + results, Toast.LENGTH_LONG).show();
        } else {
            Log.d("hehe", "now downloadHostsDCS.fill_From_Database();");
            downloadHostsDCS.fill_From_Database();
        }
    }

}
