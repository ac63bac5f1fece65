/*
 * Runs Fusion links (FCS rooms and YSF reflectors) end to end under Robolectric. setUp stores the
 * ser2net and callsign preferences and starts the Modem and a peer UDP socket; each test then
 * calls start, which serves the lists from a chosen folder, builds MainActivity and waits for
 * ser2net connected. Tests pick a reflector with choose, click connect and check the screen, the
 * server's linked list and frames, with the peer socket playing the second station. tearDown ends
 * the app and joins its QSOstatus and ser2net threads before closing the sockets and the list
 * server.
 */
package com.norlara.BlueDV;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import standin.FcsServer;
import standin.ListServer;
import standin.Modem;
import standin.YsfReflector;

/**
 * Fusion QSOs as a user runs them: a modem on ser2net, the reflector chosen in the spinners, the
 * connect and disconnect buttons. The test also plays a second station linked to the same room.
 */
@RunWith(RobolectricTestRunner.class)
public class FusionLinkTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test, so each test gets its own Modem.
     */
    private final Modem modem = new Modem();
    /**
     * Stays null until start runs; tearDown stops it only when set.
     */
    private ListServer lists;
    /**
     * One ephemeral UDP socket plays the other station for both FCS and YSF; its 5 s timeout
     * bounds each receive.
     */
    private DatagramSocket peer;
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        // commit is synchronous, so these values are stored before start builds the activity.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enableSer2net", true).putString("ser2netIP", "127.0.0.1")
                .putString("mycall", "ZZ0AAA").putString("myDMRid", "2040001")
                .putString("DVMEGAfreqFUSION", "430500000").commit();
        modem.listen(ser2net.SERVER_PORT);
        peer = new DatagramSocket();
        peer.setSoTimeout(5000);
    }

    @After
    public void tearDown() throws Exception {
        // The app's exit; its status and ser2net threads would otherwise act on the next test's screen
        MainActivityFragment.killApp();
        // Each thread named QSOstatus (any case) or ser2net is joined for up to 5 s; join returns
        // after that even if the thread still runs.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equalsIgnoreCase("QSOstatus") || t.getName().equals("ser2net")) t.join(5000);
        }
        // Runs UI work those threads posted before the sockets close.
        shadowOf(Looper.getMainLooper()).idle();
        modem.close();
        peer.close();
        if (lists != null) lists.stop();
    }

    /**
     * Lists come from the given folder, so a test can serve a list of its own; the activity is
     * ready once ser2net shows connected.
     */
    private void start(File data) throws Exception {
        lists = new ListServer(data, new File("stubs/data/users.csv"));
        lists.start();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        poll(() -> text(R.id.progressBarTitle).equals(a.getString(R.string.ser2netconnected)));
    }

    /**
     * The type is chosen by position: these tests use 4 for an FCS room and 5 for a YSF reflector.
     * A null module leaves spinner2 alone.
     */
    private void choose(int type, String item, String module) {
        ((Spinner) a.findViewById(R.id.spinner0)).setSelection(type);
        shadowOf(Looper.getMainLooper()).idle();
        select(R.id.spinner1, item);
        if (module != null) select(R.id.spinner2, module);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void select(int id, String item) {
        Spinner s = a.findViewById(id);
        // Every item is scanned; if none matches, the assertion below fails instead of leaving the
        // old selection unnoticed.
        for (int i = 0; i < s.getCount(); i++) {
            if (s.getItemAtPosition(i).toString().equals(item)) s.setSelection(i);
        }
        assertEquals(item, String.valueOf(s.getSelectedItem()));
    }

    /**
     * Fifteen seconds; a condition already true returns without idling the looper.
     */
    private void poll(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private String text(int id) {
        // Trimmed, so padded calls compare without trailing spaces.
        return ((TextView) a.findViewById(id)).getText().toString().trim();
    }

    private void send(String text, byte[] frame, int port) throws Exception {
        // A frame takes precedence over text; ISO-8859-1 maps each char to one byte.
        byte[] b = frame != null ? frame : text.getBytes(StandardCharsets.ISO_8859_1);
        peer.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), port));
    }

    /**
     * Packets of other lengths are skipped; there is no overall deadline, only the socket's 5 s
     * per read.
     */
    private byte[] receive(int len) throws Exception {
        DatagramPacket p = new DatagramPacket(new byte[200], 200);
        do {
            peer.receive(p);
        } while (p.getLength() != len);
        return Arrays.copyOf(p.getData(), len);
    }

    /**
     * A 120-byte frame filled with one value after a fixed five-byte start, so frames from
     * different steps differ.
     */
    private static byte[] fusionFrame(int fill) {
        byte[] f = new byte[120];
        Arrays.fill(f, (byte) fill);
        System.arraycopy(new byte[]{(byte) 0xd4, 0x71, (byte) 0xc9, 0x63, 0x4d}, 0, f, 0, 5);
        return f;
    }

    /**
     * The end index is exclusive: ascii(got, 121, 127) reads six bytes.
     */
    private static String ascii(byte[] b, int from, int to) {
        return new String(b, from, to - from, StandardCharsets.ISO_8859_1);
    }

    // The radio's voice shows RX, then Listening (which clears his call) half a second later
    private void transmitted() throws InterruptedException {
        poll(() -> text(R.id.dynamicRXTXStatus).equals(a.getString(R.string.rx)));
        poll(() -> text(R.id.dynamicRXTXStatus).equals(a.getString(R.string.listening)));
    }

    private void heardBack(byte[] voice, int seq) throws Exception {
        // The radio must get the frame that Modem.ysf builds from the sequence number and voice;
        // then his looked-up name and id, his call and a last-heard entry are shown.
        assertArrayEquals(Modem.ysf(seq, voice), modem.await(Modem.YSF, 5000));
        poll(() -> text(R.id.DynamicHisInfo).equals("BERT (2040002)"));
        assertEquals("ZZ0BBB", text(R.id.DynamicHisCall));
        assertTrue(LastHeardDialog.lastHeardArrayList.toString().contains("ZZ0BBB Bert"));
    }

    @Test
    public void fcsRoomCarriesVoiceBothWaysUntilUnlinked() throws Exception {
        // The room server listens on 62500, the port the peer sends to.
        FcsServer fcs = new FcsServer(62500);
        try {
            start(new File("stubs/data"));
            // FCS room 224, module 42: the screen shows "FCS224 42" and the server records the
            // joined form FCS22442.
            choose(4, "224", "42");
            a.findViewById(R.id.connect).performClick();
            poll(() -> text(R.id.connectedTo).equals("FCS224 42"));
            assertEquals("[ZZ0AAA FCS22442]", fcs.linked().toString());

            // The peer joins as ZZ0BBB with the room padded after the call; the server answers
            // with six bytes.
            send("PINGZZ0BBBFCS22442       ", null, 62500);
            assertEquals("ONLINE", ascii(receive(6), 0, 6));

            // Fusion voice from the radio reaches the other station of the room
            byte[] voice = fusionFrame(0x11);
            modem.send(Modem.ysf(0, voice));
            // A 130-byte room frame: voice at 0..119 and the sender's call at 121..126.
            byte[] got = receive(130);
            assertArrayEquals(voice, Arrays.copyOf(got, 120));
            assertEquals("ZZ0AAA", ascii(got, 121, 127));
            transmitted();

            // His voice reaches the radio; his call is looked up and shown
            byte[] his = new byte[130];
            // His frame holds voice at 0..119 and the room name at 121..128, with bytes 120 and
            // 129 left zero.
            System.arraycopy(fusionFrame(0x22), 0, his, 0, 120);
            System.arraycopy("FCS22442".getBytes(StandardCharsets.ISO_8859_1), 0, his, 121, 8);
            send(null, his, 62500);
            heardBack(fusionFrame(0x22), 0);

            a.findViewById(R.id.disconnect).performClick();
            poll(() -> text(R.id.connectedTo).equals(a.getString(R.string.notlinked)));
            // After the unlink only the peer's entry is left on the server.
            poll(() -> fcs.linked().toString().equals("[ZZ0BBB FCS22442]"));
        } finally {
            fcs.close();
        }
    }

    @Test
    public void ysfReflectorFromTheListCarriesVoiceBothWaysUntilUnlinked() throws Exception {
        // A YSF reflector on 42002 named STANDIN-2.
        YsfReflector ysf = new YsfReflector(42002, "12345", "STANDIN-2", "Second stand-in");
        try {
            start(new File("stubs/data"));
            // Two entries are expected from the served data before the spinner is used.
            poll(() -> MainActivityFragment.YSFlist.size() == 2);
            choose(5, "STANDIN-2", null);
            a.findViewById(R.id.connect).performClick();
            poll(() -> text(R.id.connectedTo).equals("STANDIN-2"));
            assertEquals("[ZZ0AAA]", ysf.linked().toString());

            // A 14-byte poll: "YSFP" and the call padded to ten; the reply names the reflector the
            // same way.
            send("YSFPZZ0BBB    ", null, 42002);
            assertEquals("YSFPSTANDIN-2 ", ascii(receive(14), 0, 14));

            byte[] voice = fusionFrame(0x33);
            modem.send(Modem.ysf(0, voice));
            // A 155-byte frame: "YSFD" and three ten-character fields make 4 + 30 = 34 bytes, then
            // byte 34, then the 120 voice bytes from 35.
            byte[] got = receive(155);
            assertEquals("YSFDZZ0AAA    ZZ0AAA    ALL       ", ascii(got, 0, 34));
            assertArrayEquals(voice, Arrays.copyOfRange(got, 35, 155));
            transmitted();

            byte[] his = new byte[155];
            System.arraycopy("YSFDZZ0BBB-RPTZZ0BBB    ALL       ".getBytes(StandardCharsets.ISO_8859_1), 0, his, 0, 34);
            // Byte 34 is set to 4, and heardBack expects sequence 4 in the frame to the radio.
            his[34] = 4;
            System.arraycopy(fusionFrame(0x44), 0, his, 35, 120);
            send(null, his, 42002);
            heardBack(fusionFrame(0x44), 4);
            // The repeater shown is the first ten-character field of his frame.
            assertEquals("ZZ0BBB-RPT", text(R.id.DynamicHisRepeater));
            assertEquals("STANDIN-2", text(R.id.connectedTo));

            a.findViewById(R.id.disconnect).performClick();
            poll(() -> text(R.id.connectedTo).equals(a.getString(R.string.notlinked)));
            // After the unlink only the peer is left on the reflector.
            poll(() -> ysf.linked().toString().equals("[ZZ0BBB]"));
        } finally {
            ysf.close();
        }
    }

    /** FCS's fixed local port still held (an earlier link not yet closed): the link ends at once, not linked. */
    @Test
    public void fcsHeldLocalPortEndsNotLinked() throws Exception {
        start(new File("stubs/data"));
        // Holding local port 62303 makes the app's FCS socket fail to bind; try-with-resources
        // frees it afterwards.
        try (DatagramSocket held = new DatagramSocket(62303)) {
            choose(4, "224", "42");
            a.findViewById(R.id.connect).performClick();
            // The link must end with not linked shown and connect enabled again.
            poll(() -> text(R.id.connectedTo).equals(a.getString(R.string.notlinked)) && a.findViewById(R.id.connect).isEnabled());
            assertFalse(MainActivity.connected);
        }
    }

    @Test
    public void ysfHostThatCannotBeResolvedEndsNotLinked() throws Exception {
        // A one-entry list whose host name does not resolve.
        File data = tmp.newFolder();
        Files.write(new File(data, "export_bluedv_json.php").toPath(),
                "[{\"Name\":\"NOWHERE\",\"Description\":\"No such host\",\"Host\":\"ysf9.standin\",\"Port\":\"42009\"}]".getBytes(StandardCharsets.US_ASCII));
        start(data);
        // Waits for the single entry before choosing it.
        poll(() -> MainActivityFragment.YSFlist.size() == 1);
        choose(5, "NOWHERE", null);
        a.findViewById(R.id.connect).performClick();
        poll(() -> text(R.id.connectedTo).equals(a.getString(R.string.notlinked)) && a.findViewById(R.id.connect).isEnabled());
        assertFalse(MainActivity.connected);
    }

    @Test
    public void ysfWithNoNameFromTheListConnectsNothing() throws Exception {
        YsfReflector ysf = new YsfReflector(42002, "12345", "STANDIN-2", "Second stand-in");
        try {
            File data = tmp.newFolder();
            // An empty JSON list, so the YSF number spinner has no items.
            Files.write(new File(data, "export_bluedv_json.php").toPath(), "[]".getBytes(StandardCharsets.US_ASCII));
            start(data);
            // Non-null and empty means the empty list has been loaded, not merely not yet fetched.
            poll(() -> information.getYSFReflectors() != null && information.getYSFReflectors().isEmpty());
            ((Spinner) a.findViewById(R.id.spinner0)).setSelection(5);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, ((Spinner) a.findViewById(R.id.spinner1)).getCount());
            a.findViewById(R.id.connect).performClick();
            // A fixed one-second wait, since there is no state change to poll for.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
            // The screen stays at trying to connect and the reflector sees no link.
            assertEquals(a.getString(R.string.tryingtoconnect), text(R.id.connectedTo));
            assertTrue(ysf.linked().isEmpty());
        } finally {
            ysf.close();
        }
    }
}
