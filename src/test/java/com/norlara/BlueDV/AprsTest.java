package com.norlara.BlueDV;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.AprsServer;
import standin.Modem;

@RunWith(RobolectricTestRunner.class)
public class AprsTest {
    static final String VERIFIED = "# logresp ZZ9XYZ-G verified, server STANDIN";
    AprsServer aprs;
    Modem modem;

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
        if (modem != null) modem.close();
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

    /** Opens Setup, types the call (if given), switches APRS to aprsOn by clicking, turns ser2net on to the given address (if any), Submit. */
    static void setup(MainActivity a, String call, boolean aprsOn, String ser2netIp) {
        a.findViewById(R.id.setup).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View d = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("fragment_edit_name")).getDialog().findViewById(android.R.id.content);
        if (call != null) ((EditText) d.findViewById(R.id.setup_my_call)).setText(call);
        Switch aprsSwitch = d.findViewById(R.id.aprsSwitch);
        if (aprsSwitch.isChecked() == aprsOn) aprsSwitch.performClick();
        aprsSwitch.performClick();
        if (ser2netIp != null) {
            d.findViewById(R.id.enableSer2net).performClick();
            ((EditText) d.findViewById(R.id.ser2netIP)).setText(ser2netIp);
        }
        d.findViewById(R.id.submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new user switches APRS on with his call: login with his passcode; switched off, the client ends and stays off. */
    @Test
    public void setupSwitchLogsInAndSwitchOffStopsClient() throws Exception {
        MainActivity a = start();
        setup(a, "ZZ9XYZ", true, null);
        assertEquals(VERIFIED, aprs.awaitLogin(10000));
        assertEquals(1, aprs.connections());

        setup(a, null, false, null);
        aprs.send("# aprsc keepalive");
        waitFor(() -> aprs.connections() == 0);
        assertEquals(0, aprs.connections());
        assertNull(aprs.awaitLogin(1500));
    }

    /** With APRS and a call stored, the start logs in; a dropped connection is logged in again. */
    @Test
    public void startLogsInWithCallSetAndAgainAfterDrop() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enableAPRS", true).putString("mycall", "ZZ9XYZ").commit();
        start();
        assertEquals(VERIFIED, aprs.awaitLogin(10000));
        aprs.send("ZZ0BBB>APRS,TCPIP*:!4807.38N/01131.00E>"); // a position, not a message: the session goes on
        assertNull(aprs.awaitLogin(1000));
        assertEquals(1, aprs.connections());
        aprs.drop();
        assertEquals(VERIFIED, aprs.awaitLogin(10000));
    }

    /** D-PRS sentence as a radio sends it in slow data: "$$CRC", CRC-16/X.25 of the packet (with its CR) in four hex digits, ",", packet. */
    static final String POSITION = "ZZ9XYZ-9>API282,DSTAR*:!4807.18N/01131.00E>Mobile";
    static final String DPRS = "$$CRC00CD," + POSITION + "\r";

    /** Slow data of a voice stream carrying text as GPS data: a sync every 21st frame, blocks of 5 bytes (header 0x35), scrambled. */
    static List<byte[]> slowData(String text) {
        byte[] t = text.getBytes(StandardCharsets.US_ASCII);
        List<byte[]> out = new ArrayList<>();
        for (int i = 0; i + 5 <= t.length; i += 5) {
            if (out.size() % 21 == 0) out.add(new byte[]{0x55, 0x2d, 0x16});
            out.add(new byte[]{0x35 ^ 0x70, (byte) (t[i] ^ 0x4f), (byte) (t[i + 1] ^ 0x93)});
            out.add(new byte[]{(byte) (t[i + 2] ^ 0x70), (byte) (t[i + 3] ^ 0x4f), (byte) (t[i + 4] ^ 0x93)});
        }
        return out;
    }

    /** A position keyed on the radio reaches APRS-IS once: not one whose CRC fails, nor a repeat within 6 s. */
    @Test
    public void positionKeyedOnRadioReachesServer() throws Exception {
        modem = new Modem();
        modem.listen(ser2net.SERVER_PORT);
        MainActivity a = start();
        setup(a, "ZZ9XYZ", true, "127.0.0.1");
        assertEquals(VERIFIED, aprs.awaitLogin(10000));
        a.findViewById(R.id.connectbt).performClick();
        waitFor(() -> MainActivity.DCSinfo.isDeviceConnected());

        modem.send(Modem.dstarHeader("ZZ9XYZ", "ID51", "CQCQCQ", "DIRECT", "DIRECT"));
        byte[] ambe = {(byte) 0x9e, (byte) 0x8d, 0x32, (byte) 0x88, 0x26, 0x1a, 0x3f, 0x61, (byte) 0xe8};
        for (byte[] slow : slowData(DPRS.replace('4', '5') + DPRS + DPRS + DPRS))
            modem.send(Modem.dstarVoice(ambe, slow));
        modem.send(Modem.dstarEnd());
        assertEquals(POSITION, aprs.await(10000));
        assertNull(aprs.await(1500));
    }
}
