/*
 * Tests the two outgoing queues, MainActivity.toBluetoothHandler and toBluetoothHandlerPrio, over
 * a Bluetooth link to a Modem set up before each test. Each voice frame carries its number as the
 * first AMBE byte, so arrivals can check the order and time each frame as the test thread receives
 * it. The normal queue spaces frames by information.modus and lets empty frames through without a
 * slot. The prio queue sends at once to whichever link information.m_comm names and drops frames
 * when full. The last test feeds one DMR frame from the master with no in-band data set.
 */
package com.norlara.BlueDV;

import static com.norlara.BlueDV.ModemLinkTest.poll;
import static com.norlara.BlueDV.ModemLinkTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;

import standin.Modem;

/** The two outgoing frame queues, with the app started on a Bluetooth-paired MMDVM_HS. */
@RunWith(RobolectricTestRunner.class)
public class ModemQueueTest {

    /**
     * Attached to the socket streams in startOnBluetooth before the activity starts, and closed in
     * stop.
     */
    private final Modem modem = new Modem();

    @Before
    public void startOnBluetooth() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice hotspot = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(hotspot).setName("MMDVM_HS");
        shadowOf(adapter).setBondedDevices(Collections.singleton(hotspot));
        ShadowBluetoothSocket link = shadowOf(hotspot.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
        modem.attach(link.getOutputStreamSink(), link.getInputStreamFeeder());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("radioType", "MMDVM_HS").commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Every test begins only once the Bluetooth link reports connected.
        poll(() -> text(a, R.id.progressBarTitle).equals(a.getString(R.string.btconnected)));
    }

    @After
    public void stop() {
        // The static Bluetooth link is stopped and cleared before the modem closes its side.
        MainActivity.bt.stop();
        MainActivity.bt = null;
        modem.close();
    }

    /**
     * Frame n carries n as its first AMBE byte; values above 127 would wrap in the byte cast, and
     * the tests stay below that.
     */
    private static byte[] voice(int n) {
        return Modem.dstarVoice(new byte[]{(byte) n, 0, 0, 0, 0, 0, 0, 0, 0}, dcsInfo.SLOW_DATA_NULL);
    }

    // Arrival time (ms) of each of the next n voice frames, checking their order
    private long[] arrivals(int first, int n) throws InterruptedException {
        // Waits up to 5 s for each frame and fails if it isn't frame first+i; each time is taken
        // in milliseconds when the frame is received here.
        long[] t = new long[n];
        for (int i = 0; i < n; i++) {
            assertArrayEquals(voice(first + i), modem.await(Modem.DSTAR_VOICE, 5000));
            t[i] = System.nanoTime() / 1000000L;
        }
        return t;
    }

    @Test
    public void normalQueuePacesByModeAndSkipsEmptyFrames() throws Exception {
        information.modus = information.MODUS.DSTAR;
        for (int i = 0; i < 6; i++) MainActivity.toBluetoothHandler.add(voice(i));
        long[] t = arrivals(0, 6);
        // Six frames make five gaps; the bounds take 19 ms per gap with 30 ms of slack below, and
        // stay under 59 ms per gap: 65 ≤ span < 295.
        long span = t[5] - t[0];
        assertTrue("D-Star span " + span, span >= 5 * 19 - 30 && span < 5 * 59);

        // DMR: 59 ms apart; the three empty frames take no slot
        information.modus = information.MODUS.DMR;
        MainActivity.toBluetoothHandler.add(voice(10));
        // Three empty arrays sit between frames 10 and 11; they must neither reach the modem nor
        // cost a 59 ms slot.
        for (int i = 0; i < 3; i++) MainActivity.toBluetoothHandler.add(new byte[0]);
        MainActivity.toBluetoothHandler.add(voice(11));
        MainActivity.toBluetoothHandler.add(voice(12));
        t = arrivals(10, 3);
        // spans, not single gaps: a late reader thread shortens one gap and lengthens the next
        assertTrue("DMR span " + (t[2] - t[0]), t[2] - t[0] >= 2 * 59 - 30 && t[2] - t[0] < 4 * 59);
        // Six D-Star and three DMR frames arrived, so none of the empty arrays was written.
        assertEquals(6 + 3, modem.frames().size());
    }

    @Test
    public void prioQueueSendsAtOnceToTheLinkNamedByMComm() throws Exception {
        information.modus = information.MODUS.DSTAR;
        // Ten frames must arrive within 9 × 19 = 171 ms, which shows the prio queue doesn't pace
        // like the normal one.
        for (int i = 0; i < 10; i++) MainActivity.toBluetoothHandlerPrio.add_prio2(voice(i));
        long[] t = arrivals(0, 10);
        assertTrue("prio span " + (t[9] - t[0]), t[9] - t[0] < 9 * 19);

        // A second modem on ser2net; frames follow information.m_comm
        Modem net = new Modem();
        // A one-cell array so the handler lambda can set it; the OR keeps it true once a message
        // with what == 1 has come.
        boolean[] up = {false};
        try {
            net.listen(ser2net.SERVER_PORT);
            MainActivity.DCSinfo.setSer2netIP("127.0.0.1");
            // A ser2net client with its own main-looper handler; reaching what == 1 is taken as
            // connected.
            MainActivity.ser2netClient = new ser2net(new Handler(Looper.getMainLooper(), m -> up[0] |= m.what == 1));
            MainActivity.ser2netClient.start();
            poll(() -> up[0]);
            // Only m_comm changes between the next two frames; the final counts show each frame
            // went to exactly one link.
            information.m_comm = information.comm.SER2NET;
            MainActivity.toBluetoothHandlerPrio.add_prio2(voice(20));
            assertArrayEquals(voice(20), net.await(Modem.DSTAR_VOICE, 5000));
            information.m_comm = information.comm.BLUETOOTH;
            MainActivity.toBluetoothHandlerPrio.add_prio2(voice(21));
            assertArrayEquals(voice(21), modem.await(Modem.DSTAR_VOICE, 5000));
            assertEquals(10 + 1, modem.frames().size());
            assertEquals(1, net.frames().size());
        } finally {
            // In finally so the client and the listening modem stop even when an assertion fails.
            MainActivity.ser2netClient.stopClient();
            net.close();
        }

        // A full queue drops instead of blocking or throwing
        toBluetoothHandlerPrio idle = new toBluetoothHandlerPrio(new ArrayBlockingQueue<byte[]>(1));
        idle.add_prio2(voice(30));
        idle.add_prio2(voice(31));
    }

    /** With "no in-band data" on, a DMR frame from the master that flags link control before any fragment was recorded goes to the radio as it came. */
    @Test
    public void dmrFrameFromTheMasterReachesTheRadioBeforeFragmentsAreRecorded() throws Exception {
        information.setNoInbandData(true);
        byte[] burst = new byte[33];
        burst[14] = 0x08; // fragment 2 (voice C) flags link control
        MainHandler.fromDMR(burst, (byte) 2, (byte) 0x20); // as DMRconnection hands the master's frames on
        // The expected 34 bytes are the third fromDMR argument followed by the burst unchanged, so
        // byte 14 was passed on as it came.
        byte[] want = new byte[34];
        want[0] = 0x20;
        System.arraycopy(burst, 0, want, 1, 33);
        assertArrayEquals(Modem.frame(Modem.DMR, want), modem.await(Modem.DMR, 5000));
    }
}
