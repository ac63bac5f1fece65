/*
 * Drives the modem connection as a user would: preferences committed before the activity starts
 * choose ser2net or Bluetooth, the connectbt button connects, and progressBarTitle reports each
 * state. A Modem either listens on ser2net.SERVER_PORT or is attached to the streams of a
 * Robolectric ShadowBluetoothSocket. Each test pushes a frame out through MainHandler and awaits
 * it at the modem, sends a version frame back and waits for it to reach DCSinfo, then closes the
 * modem and expects the disconnected text. ModemQueueTest reuses poll and text.
 */
package com.norlara.BlueDV;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import standin.Modem;

/** The radio modem link as a user joins it: stored settings, the connect BT button, the info popup. */
@RunWith(RobolectricTestRunner.class)
public class ModemLinkTest {

    /**
     * Stays null until a test creates it; tearDown closes it so the modem doesn't outlive a test,
     * even one that fails midway.
     */
    private Modem modem;

    @After
    public void tearDown() {
        if (modem != null) modem.close();
    }

    /**
     * Same loop as ListsTest.waitFor, but with a 10 s limit and 10 ms sleeps.
     */
    static void poll(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void ser2netRefusedThenConnectsAndCarriesFramesBothWays() throws Exception {
        // commit writes at once, so the values are stored before the activity is set up on the
        // next line.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enableSer2net", true).putString("ser2netIP", "127.0.0.1").commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The app connects at start; no modem listens yet
        poll(() -> text(a, R.id.progressBarTitle).equals(a.getString(R.string.ser2netconnectionerror)));

        // Listening starts only after the refused attempt, so the start-up connect fails; the
        // click then retries against the now-open port on the loopback address stored above.
        modem = new Modem();
        modem.listen(ser2net.SERVER_PORT);
        a.findViewById(R.id.connectbt).performClick();
        poll(() -> text(a, R.id.progressBarTitle).equals(a.getString(R.string.ser2netconnected)));
        assertTrue(MainActivity.DCSinfo.isDeviceConnected());

        byte[] ambe = {1, 2, 3, 4, 5, 6, 7, 8, 9};
        // A 9-byte AMBE block sent as D-Star voice without data must reach the modem as the frame
        // Modem.dstarVoice builds from the same block and SLOW_DATA_NULL.
        MainHandler.makeDSTARVoiceWithoutDataMMDVM(ambe, false);
        assertArrayEquals(Modem.dstarVoice(ambe, dcsInfo.SLOW_DATA_NULL), modem.await(Modem.DSTAR_VOICE, 5000));

        // A version reply from the modem ends up as DCSinfo's AMBE version, which the info popup
        // then shows.
        modem.send(Modem.version("MMDVM_HS 1.4.17"));
        poll(() -> "MMDVM_HS 1.4.17".equals(MainActivity.DCSinfo.getAMBEversion()));
        a.findViewById(R.id.info).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals("MMDVM_HS 1.4.17",
                ((TextView) popup.getContentView().findViewById(R.id.dynamicAMBEversion)).getText().toString());

        // Closing the modem side drops the link, and the app must notice it by itself and show the
        // ser2net disconnected text.
        modem.close();
        poll(() -> text(a, R.id.progressBarTitle).equals(a.getString(R.string.ser2netdisconnected)));
    }

    @Test
    public void bluetoothNotEnabledThenConnectsToPairedMmdvmHsUntilTheModemDrops() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("radioType", "MMDVM_HS").commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

        a.findViewById(R.id.connectbt).performClick();
        // With the adapter still disabled, the click fails before any connect attempt, so the text
        // is checked at once without polling.
        assertEquals("Bluetooth Not enabled", text(a, R.id.progressBarTitle));

        // The user switches Bluetooth on; the hotspot is paired
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // A single bonded device, named like the radioType stored above.
        BluetoothDevice hotspot = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(hotspot).setName("MMDVM_HS");
        shadowOf(adapter).setBondedDevices(Collections.singleton(hotspot));
        BluetoothSocket socket = hotspot.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        ShadowBluetoothSocket link = shadowOf(socket);
        modem = new Modem();
        // The modem takes what the app writes to the socket and feeds the socket's input; it is
        // attached before the click opens the link.
        modem.attach(link.getOutputStreamSink(), link.getInputStreamFeeder());

        a.findViewById(R.id.connectbt).performClick();
        poll(() -> text(a, R.id.progressBarTitle).equals(a.getString(R.string.btconnected)));
        assertTrue(MainActivity.DCSinfo.isDeviceConnected());

        // A 33-byte burst handed on with arguments 0 and 4 must arrive as Modem.dmr(4, burst).
        byte[] burst = new byte[33];
        burst[0] = 0x55;
        MainHandler.fromDMR(burst, (byte) 0, (byte) 4);
        assertArrayEquals(Modem.dmr(4, burst), modem.await(Modem.DMR, 5000));

        modem.send(Modem.version("MMDVM_HS BT 1.5.2"));
        poll(() -> "MMDVM_HS BT 1.5.2".equals(MainActivity.DCSinfo.getAMBEversion()));

        modem.close();
        // Dropping the Bluetooth modem must lead to the btdisconnected text.
        poll(() -> text(a, R.id.progressBarTitle).equals(a.getString(R.string.btdisconnected)));
    }
}
