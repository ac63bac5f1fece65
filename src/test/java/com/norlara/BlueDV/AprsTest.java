package com.norlara.BlueDV;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.AprsServer;

@RunWith(RobolectricTestRunner.class)
public class AprsTest {
    static final String VERIFIED = "# logresp ZZ9XYZ-G verified, server STANDIN";
    AprsServer aprs;

    @Before
    public void server() throws Exception {
        aprs = new AprsServer(APRSclient.SERVERPORT);
    }

    /** Ends a running client the way the app does (APRS off), so no retry outlives the test. */
    @After
    public void stop() {
        APRSclient.stopClient();
        aprs.send("# aprsc keepalive");
        waitFor(() -> aprs.connections() == 0);
        aprs.close();
    }

    static void waitFor(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Opens Setup, types the call (if given), clicks the APRS switch and the given views, then Submit. */
    static void setup(MainActivity a, String call, int... clicks) {
        a.findViewById(R.id.setup).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View d = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("fragment_edit_name")).getDialog().findViewById(android.R.id.content);
        if (call != null) ((EditText) d.findViewById(R.id.setup_my_call)).setText(call);
        d.findViewById(R.id.aprsSwitch).performClick();
        for (int id : clicks) d.findViewById(id).performClick();
        d.findViewById(R.id.submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new user switches APRS on with his call: login with his passcode; switched off, the client ends and stays off. */
    @Test
    public void setupSwitchLogsInAndSwitchOffStopsClient() throws Exception {
        MainActivity a = start();
        setup(a, "ZZ9XYZ");
        assertEquals(VERIFIED, aprs.awaitLogin(10000));
        assertEquals(1, aprs.connections());

        setup(a, null);
        aprs.send("# aprsc keepalive");
        waitFor(() -> aprs.connections() == 0);
        assertEquals(0, aprs.connections());
        assertNull(aprs.awaitLogin(1500));
    }

    /** At start APRS logs in only with a call stored; a dropped connection is logged in again. */
    @Test
    public void startLogsInWithCallSetAndAgainAfterDrop() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("enableAPRS", true).commit();
        start();
        assertNull(aprs.awaitLogin(2000));

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("mycall", "ZZ9XYZ").commit();
        start();
        assertEquals(VERIFIED, aprs.awaitLogin(10000));
        aprs.drop();
        assertEquals(VERIFIED, aprs.awaitLogin(10000));
    }
}
