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

//Doel van deze class : Downloaden van de bestanden vanuit het internet, zodat deze achteraf doorgegeven dienen te worden aan "downloadHostsXRF"
//Plaatst de hosts in een waarde in de preferences zodat deze opgevangen kunnen worden door de miniclass "DownloadHostsXRF" en daaruit vervolgens worden doorgegeven
public class downloadHostsFilesXRF extends AsyncTask<String, Integer, String> {
    //variabelen
    int david = 0;
    /**
     * Reader over the downloaded file, opened in doInBackground.
     */
    BufferedReader in;
    private Context mContext;
    private PowerManager.WakeLock mWakeLock;
    private ProgressDialog mPDialog;
    private SharedPreferences preferences;

    // Constructor in context
    public downloadHostsFilesXRF(Context context, String title) {
        // The dialog starts indeterminate and switches to a bar once the first kept line is
        // reported.
        Log.d("download","Creating constructor");
        //Setting context
        this.mContext = context;
        //Creating preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        //Progressdialog
        mPDialog = new ProgressDialog(mContext);
        mPDialog.setMessage(title);
        mPDialog.setIndeterminate(true);
        mPDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mPDialog.setCancelable(true);
    }

    /**
     * Only sUrl[0] is used. Returns null on success, or the exception text, which onPostExecute
     * shows as a toast.
     */
    @Override
    protected String doInBackground(String... sUrl) {
        SharedPreferences.Editor editor = preferences.edit();
        //Lijst waar tijdelijke hosts in komen te staan
        ArrayList<String> lines = new ArrayList<String>();
        //Set om op te slaan in preferences
        Set<String> hosts = new HashSet<String>();
        //Try om hosts op te halen
        try {
            URL url = new URL(sUrl[0]);
            in = new BufferedReader(new InputStreamReader(url.openStream()));
            //Elke lijn in lijst toevoegen aan de Temp list, commentaarlijnen worden overgeslagen
            String inputLine;
            int i = 0;
            while ((inputLine = in.readLine()) != null) {
                // Lines starting with "#" or a space are skipped. An empty line starts with
                // neither, so it is kept.
                if (!(inputLine.startsWith("#") || inputLine.startsWith(" "))) {

                    Log.d("heheXRF",inputLine);
                    // Progress is the count of lines kept before this one, starting at 0, not a
                    // percentage.
                    publishProgress(i);
                        lines.add(inputLine);
                        // The HashSet drops duplicate lines, while lines keeps them.
                        hosts.add(inputLine);
                    i++;
                }
            }
            // An empty download leaves the stored "XRFHosts" set as it was and still returns null,
            // so onPostExecute reloads the old set.
            if (!lines.isEmpty()) {
                Log.d("xrf2NG","DownloadHostsFile from internet - Array is not empty");
                //Plaatst de hosts file in de preferences
                editor.putStringSet("XRFHosts", hosts);
                // apply updates the in-memory preferences at once, so fill_From_Database in
                // onPostExecute already sees the new set.
                editor.apply();
                Log.d("xrf2NG","Gedownloaden hosts file in resouce now");
                in.close();
            } else {
                Log.d("xrf2NG","DownloadHostsFile from internet - Array is empty");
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
        // take CPU lock to prevent CPU from going off if the user
        // presses the power button during download
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off. It is released in
        // onPostExecute.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getClass().getName());
        mWakeLock.acquire();

    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        mPDialog.setIndeterminate(false);
        // The bar is scaled to 2000 lines; a longer list shows as full.
        mPDialog.setMax(2000);
        mPDialog.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        Log.d("hehe","The results are : " + result);
        mWakeLock.release();
        mPDialog.dismiss();
        if (result != null)
            Toast.makeText(mContext,"Download error: "+result, Toast.LENGTH_LONG).show();
        else {
            // On success, rebuild the static XRF map from the set just stored.
            downloadHostsXRF.fill_From_Database();

        }
    }

}
