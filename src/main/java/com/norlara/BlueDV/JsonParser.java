/*
 * Looks up a received call in a public user directory on a background thread and pushes the answer
 * to the UI. doInBackground reads the HTTP reply into one string. onPostExecute then takes the
 * first object of the JSON array and copies call, name and id into dcsInfo, information, the
 * fragment's text views and the last-heard list. It then sends message 10 to the handler stored by
 * init, which must run before the first task completes.
 */
package com.norlara.BlueDV;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JsonParser extends AsyncTask<String, String, String> {
    static final int MESSAGE_UPDATE_SCREEN = 10;

    private HttpURLConnection urlConnection;
    /**
     * Static, so one init call serves every task.
     */
    private static Handler JSONHandler;

    /**
     * args[0] is the call, URL-encoded as UTF-8 into the id parameter. Lines are joined with no
     * separator; on any failure, whatever text was read so far is returned, possibly empty.
     */
    @Override
    protected String doInBackground(String... args) {
        StringBuilder result = new StringBuilder();


        try {
            URL url = new URL("http://api.brandmeister.network/user_query.php?id=" + URLEncoder.encode(args[0], "UTF-8"));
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

    /**
     * An empty or non-array reply, an empty array or a missing key each raise JSONException and
     * take the NO INFO branch. The literal text null in Call or Name becomes an empty string.
     */
    @Override
    protected void onPostExecute(String result) {
        try {
            JSONArray users = new JSONArray(result);

            JSONObject jsonObj = users.getJSONObject(0); //first obj

            String ID = jsonObj.getString("ID");
            String CALL = jsonObj.getString("Call");
            if (CALL.equals("null")) CALL = "";
            String LANG = jsonObj.getString("Language");
            String NAME = jsonObj.getString("Name");
            if (NAME.equals("null")) NAME = "";

            Log.d("json", CALL);
            Log.d("json", LANG);
            Log.d("json", NAME);

            MainActivity.DCSinfo.setRecvMyCall1(CALL);
            MainActivity.DCSinfo.setRecvMyCall2(NAME + " " + ID);
            information.setHisInfo(NAME.toUpperCase() + " (" + ID + ")");
            MainActivityFragment.dynamicHisCall.setText(CALL);
            MainActivityFragment.dynamicHisInfo.setText(NAME.toUpperCase() + " (" + ID + ")");
            LastHeardDialog.add(CALL + " " + NAME);
            JSONHandler.obtainMessage(MESSAGE_UPDATE_SCREEN, 3, -1).sendToTarget();


        } catch (JSONException e) {
            e.printStackTrace();
            information.setHisInfo("NO INFO"); // 'His Info'
            information.setHisYSFRepeater("NO INFO");
            // With no info found, the last-heard entry is the raw received call.
            LastHeardDialog.add(information.getHisCall());
            JSONHandler.obtainMessage(MESSAGE_UPDATE_SCREEN, 3, -1).sendToTarget();
        }
        Log.d("json", result);
    }

    static void init(Handler handler) {
        JSONHandler = handler;
    }
}
