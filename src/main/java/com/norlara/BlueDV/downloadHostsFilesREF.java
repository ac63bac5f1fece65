/*
 * Downloads a hosts list from the URL given as the first execute argument and stores its data
 * lines in the default shared preferences under "REFHosts". A partial wake lock is held from
 * onPreExecute until onPostExecute, so the CPU stays awake during the download. A ProgressDialog
 * built in the constructor follows the count of kept lines. doInBackground returns null on success
 * or the exception text on failure; onPostExecute then shows a toast or calls
 * downloadHostsREF.fill_From_Database.
 */
package com.norlara.BlueDV;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.PowerManager;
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

public class downloadHostsFilesREF extends AsyncTask<String, Integer, String> {
    private Context mContext;
    private SharedPreferences preferences;
    int david;
    private PowerManager.WakeLock mWakeLock;
    BufferedReader in;
    private ProgressDialog mPDialog;    // om de weergave in het midden van het scherm te kunne noemen


    /**
     * titleBar becomes the dialog message. The dialog stays indeterminate until the first progress
     * update.
     */
    public downloadHostsFilesREF(Context context, String titleBar) {
        Log.d("download", "Creating constructor REF");
        this.mContext = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context); //preferenve inlezen
        mPDialog = new ProgressDialog(mContext);
        //wat verschijnt in het scherm, is hetrgeen dat je hier invult.
        mPDialog.setMessage(titleBar);
        mPDialog.setIndeterminate(true);
        mPDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mPDialog.setCancelable(true); //Is het dialoogscherm te annuleren of mot dooruitvoeren
    }

    @Override
    protected String doInBackground(String... sUrl) {

        SharedPreferences.Editor editor = preferences.edit();
        URL url;
        ArrayList<String> listREF = new ArrayList<>();
        // Duplicate lines collapse in this set, which is what gets stored; listREF only decides
        // whether anything was read.
        Set<String> listREFNG = new HashSet<>();

        try {
            int count = 0;
            url = new URL(sUrl[0]);
            in = new BufferedReader(
                    new InputStreamReader(url.openStream()));
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                // Lines starting with '#' or a space are treated as comments. An empty line passes
                // this test and is stored.
                if ((!inputLine.startsWith("#")) && (!inputLine.startsWith(" "))) { //negeer lines die met een comment zijn, comments zijn of met # of met spatie
                    Log.d("heheREF", inputLine);
                    publishProgress(count);
                    listREF.add(inputLine);
                    listREFNG.add(inputLine);
                    count++;
                }
            }

            // With no data lines, the stored "REFHosts" set is left unchanged.
            if (!listREF.isEmpty()) {
                Log.d("ref2NG", "DownloadHostsFile from internet - Array is not empty REF");
                editor.putStringSet("REFHosts",listREFNG);
                editor.apply();
                Log.d("ref2NG", "Gedownloaden REF hosts file in resouce now");
                in.close();
            } else {
                Log.d("REF2NG", "DownloadHostsFile REF from internet - Array is empty");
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
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE); // heeft te maken met stroom
        // Needs the WAKE_LOCK permission. The lock is released only in onPostExecute.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        mWakeLock.acquire();
    }

    @Override
    protected void onProgressUpdate(Integer... progress){
        super.onProgressUpdate(progress);
        // Each update makes the bar determinate with a fixed maximum of 2000, so after 500 kept
        // lines it shows one quarter.
        mPDialog.setIndeterminate(false); //Display progress bar or not.
        mPDialog.setMax(2000); //Set maximum value
        mPDialog.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(String results) {
        Log.d("hehe", "The results are : " + results);
        // The lock and the dialog are released before the result check, so both the error path and
        // the success path free them.
        mWakeLock.release(); //release
        mPDialog.dismiss(); //Stop dialog
        if (results != null) {
            Toast.makeText(mContext, "Download error: " + results, Toast.LENGTH_LONG).show();
        } else {
            downloadHostsREF.fill_From_Database();
        }
    }

}
