/*
 * Before each test, a list server, a reflector and a modem on the ser2net port are started, Setup
 * values are stored, and MainActivity is built and awaited until ser2net is connected and the
 * downloaded host list holds DCS001. A test picks a reflector number and module, clicks connect,
 * and then checks the reflector's client list, the frames the modem gets and the screen. Every
 * waiting helper idles the main looper between its checks, because the app posts its screen
 * updates there.
 */
package com.norlara.BlueDV;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.DcsReflector;
import standin.ListServer;
import standin.Modem;

/**
 * The DCS link as a user runs it: stored Setup values, the modem over ser2net, DCS chosen in the
 * spinners, connect and disconnect; a second station is a plain UDP client of the reflector.
 */
@RunWith(RobolectricTestRunner.class)
public class DcsLinkTest {

    private ListServer lists;
    private DcsReflector reflector;
    private Modem modem;
    private DatagramSocket station;
    private MainActivity a;

    @Before
    public void start() throws Exception {
        lists = new ListServer(new File("stubs/data"), new File("stubs/data/users.csv"));
        lists.start();
        // The tests link to modules A, B and C of this reflector and expect Z to be refused.
        reflector = new DcsReflector("DCS001 ", "ABC");
        modem = new Modem();
        modem.listen(ser2net.SERVER_PORT);
        // DCS009 is left over from an older list the user stored; its host is gone
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("mycall", "PA1ABC  ").putString("hotspotModule", "B").putString("myDMRid", "2041234").putString("DVMEGAfreqDSTAR", "434600000")
                .putBoolean("enableSer2net", true).putString("ser2netIP", "127.0.0.1")
                .putStringSet("DCSHosts", Collections.singleton("DCS009 dcs009.gone")).commit();
        // Built only after the commit, so the activity starts with the stored ser2net address,
        // call and leftover DCS009 entry.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        poll(10, () -> text(R.id.progressBarTitle).equals(a.getString(R.string.ser2netconnected)));
        // connect looks DCS001 up by name in the number spinner's adapter, so the list must hold
        // it first.
        poll(10, () -> !downloadHostsDCS.search_DCS("DCS001").isEmpty());
        ((Spinner) a.findViewById(R.id.spinner0)).setSelection(0);
        // Idling lets the selection listener run before a test touches the number and module
        // spinners.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() {
        // station is set only by link, so it is null in tests that never call it.
        if (station != null) station.close();
        modem.close();
        reflector.close();
        lists.stop();
    }

    @Test
    public void qsoBothWaysThenUnlink() throws Exception {
        connect("001", "B");
        poll(10, () -> text(R.id.connectedTo).equals("DCS001B"));
        // The client entry joins the 8-character own call, the stored hotspot module B and the
        // linked module B.
        assertTrue(reflector.clients().contains("PA1ABC  B B"));
        // the announcement of the link reaches the radio: a header from us, then voice
        assertEquals("PA1ABC  ", call(await(Modem.DSTAR_HEADER), 3 + 27));
        assertNotNull(await(Modem.DSTAR_VOICE));

        link("PE2XYZ  C", 'B');
        // Two 12-byte payloads with different contents, so each can be found again at bytes 46 to
        // 57 of the forwarded frames.
        byte[][] voice = {{1, 2, 3, 4, 5, 6, 7, 8, 9, 0x55, 0x2D, 0x16}, {9, 8, 7, 6, 5, 4, 3, 2, 1, 0x10, 0x20, 0x30}};
        modem.send(Modem.dstarHeader("PA1ABC  ", "ABCD", "CQCQCQ  ", "PA1ABC B", "PA1ABC G"));
        for (byte[] v : voice) modem.send(Modem.frame(Modem.DSTAR_VOICE, v));
        modem.send(Modem.dstarEnd());
        // the app parses a 3-byte frame only once the next byte arrives: the modem's next status report
        modem.send(Modem.status(100, 0, 0));
        List<byte[]> got = new ArrayList<>();
        // receive gives null after 5 s, which ends the loop short of three frames and fails the
        // count.
        for (byte[] f; got.size() < 3 && (f = receive()) != null; ) got.add(f);
        assertEquals(3, got.size());
        // Each forwarded frame holds reflector and module at 7, repeater at 15, called station at
        // 23, own call and 4-character suffix at 31, a stream id at 43 and 44 shared by all three,
        // the sequence at 45 and a counter at 58. Example: the third, the end frame, has sequence
        // 0x42, that is 2 with the end flag 0x40.
        for (int i = 0; i < 3; i++) {
            byte[] f = got.get(i);
            assertEquals("0001", call(f, 0).substring(0, 4));
            assertEquals("DCS001 B", call(f, 7));
            assertEquals("PA1ABC B", call(f, 15));
            assertEquals("CQCQCQ  ", call(f, 23));
            assertEquals("PA1ABC  ABCD", new String(f, 31, 12));
            assertEquals(got.get(0)[43] + "/" + got.get(0)[44], f[43] + "/" + f[44]);
            assertEquals(i == 2 ? 0x42 : i, f[45]);
            assertEquals(i, f[58]);
            if (i < 2) assertArrayEquals(voice[i], java.util.Arrays.copyOfRange(f, 46, 58));
        }
        // then a command (info), not CQ: its voice stays off the reflector, only the end goes out
        modem.send(Modem.dstarHeader("PA1ABC  ", "ABCD", "       I", "PA1ABC B", "PA1ABC G"));
        for (byte[] v : voice) modem.send(Modem.frame(Modem.DSTAR_VOICE, v));
        modem.send(Modem.dstarEnd());
        modem.send(Modem.status(100, 0, 0));
        // The first frame the station gets after the command stream already carries the end flag
        // 0x40, so none of that stream's voice frames were forwarded.
        assertEquals(0x40, receive()[45] & 0x40);

        // the second station answers once the app is back to listening (it drops the heard call
        // when it gets there), talking a frame each 20 ms: his stream reaches the radio under his call
        poll(5, () -> text(R.id.dynamicRXTXStatus).equals(a.getString(R.string.rx)));
        poll(5, () -> text(R.id.dynamicRXTXStatus).equals(a.getString(R.string.listening)));
        // Once cleared, the talker sets the end flag on its next frame and stops after sending it.
        java.util.concurrent.atomic.AtomicBoolean talking = new java.util.concurrent.atomic.AtomicBoolean(true);
        Thread talk = new Thread(() -> {
            for (int i = 0; i < 1000; i++) {
                byte[] f = new byte[100];
                // The 43 bytes follow the layout checked above: "0001", three zero bytes,
                // reflector and module at 7, his repeater at 15, CQ at 23, call and suffix at 31.
                System.arraycopy("0001\0\0\0DCS001 BPE2XYZ CCQCQCQ  PE2XYZ  ID51".getBytes(), 0, f, 0, 43);
                f[43] = 0x34;
                f[44] = 0x12;
                // The sequence counts 0 to 20 and repeats; frame 25 has 4, or 0x44 once talking is
                // cleared.
                f[45] = (byte) (i % 21 | (talking.get() ? 0 : 0x40));
                // Frame i carries twelve bytes of value i, so frames 0, 1 and 2 can be told apart
                // below.
                java.util.Arrays.fill(f, 46, 58, (byte) i);
                try {
                    station.send(new DatagramPacket(f, 100, InetAddress.getLoopbackAddress(), DcsReflector.PORT));
                    Thread.sleep(20);
                } catch (Exception e) {
                    return;
                }
                // If talking is never cleared, the loop still ends after 1000 frames, about 20 s.
                if ((f[45] & 0x40) != 0) return;
            }
        });
        talk.start();
        byte[] header;
        // Headers of other streams are skipped until one names the second station as own call;
        // null from await ends the loop and fails the next check.
        do header = await(Modem.DSTAR_HEADER); while (header != null && !"PE2XYZ  ".equals(call(header, 3 + 27)));
        assertNotNull(header);
        // Offset 3 of the header, past the 3-byte prefix, holds the repeater field, here the
        // reflector and module.
        assertEquals("DCS001 B", call(header, 3 + 3));
        for (int i = 0; i < 3; i++) {
            byte[] v, want = new byte[12];
            java.util.Arrays.fill(want, (byte) i);
            // Frames whose payload past the prefix is not all i are skipped, so frames 0, 1 and 2
            // must come in this order, each within 5 s.
            do v = await(Modem.DSTAR_VOICE); while (v != null && !java.util.Arrays.equals(want, java.util.Arrays.copyOfRange(v, 3, 15)));
            assertNotNull(v);
        }
        poll(5, () -> text(R.id.DynamicHisCall).equals("PE2XYZ ID51"));
        assertEquals("DCS001 B", text(R.id.DynamicHisRepeater));
        assertTrue(LastHeardDialog.lastHeardArrayList.get(LastHeardDialog.lastHeardArrayList.size() - 1).endsWith(" PE2XYZ  "));
        talking.set(false);
        // Waits up to 5 s for the talker to send its end frame and return.
        talk.join(5000);

        a.findViewById(R.id.disconnect).performClick();
        poll(5, () -> text(R.id.connectedTo).equals(a.getString(R.string.notlinked)));
        // Only the second station stays on the reflector once the app has left.
        poll(5, () -> reflector.clients().size() == 1);
        assertTrue(a.findViewById(R.id.connect).isEnabled());
    }

    @Test
    public void refusedModuleAndUnknownHostLeaveItUnlinked() throws Exception {
        // Module Z is refused, so the reflector holds no client and DCSinfo reports not linked.
        connect("001", "Z");
        poll(10, () -> text(R.id.connectedTo).equals(a.getString(R.string.notlinked)));
        assertTrue(reflector.clients().isEmpty());
        assertFalse(MainActivity.DCSinfo.getLinked());

        // DCS009 exists only in the stored host set, and its host name does not resolve.
        connect("009", "A");
        poll(10, () -> text(R.id.DynamicRepeaterInfo).equals(a.getString(R.string.unabletoresolvehost)));
        poll(5, () -> text(R.id.connectedTo).equals(a.getString(R.string.notlinked)));

        // neither left anything behind: the next link goes through
        connect("001", "A");
        poll(10, () -> text(R.id.connectedTo).equals("DCS001A"));
        a.findViewById(R.id.disconnect).performClick();
        poll(5, () -> text(R.id.connectedTo).equals(a.getString(R.string.notlinked)));
    }

    @Test
    public void keepalivesHoldAnIdleLinkUntilTheReflectorFallsSilent() throws Exception {
        connect("001", "C");
        poll(10, () -> text(R.id.connectedTo).equals("DCS001C"));
        // nobody talks for longer than the 20 s inactivity limit: the keepalives hold the link
        long idle = System.currentTimeMillis() + 22000;
        poll(25, () -> System.currentTimeMillis() > idle);
        assertEquals("DCS001C", text(R.id.connectedTo));
        // With the reflector closed nothing answers, and the app must report the lost connection
        // within 30 s.
        reflector.close();
        poll(30, () -> text(R.id.DynamicRepeaterInfo).equals(a.getString(R.string.lostconnection)));
        poll(5, () -> text(R.id.connectedTo).equals(a.getString(R.string.notlinked)));
        assertFalse(MainActivity.DCSinfo.getLinked());
    }

    /**
     * Picks the number by its adapter position and the module by its letter, A at 0, C at 2, Z at
     * 25, idles so the listeners run, then clicks connect once it is enabled.
     */
    private void connect(String number, String module) throws InterruptedException {
        Spinner n = a.findViewById(R.id.spinner1);
        Spinner m = a.findViewById(R.id.spinner2);
        n.setSelection(((android.widget.ArrayAdapter<String>) n.getAdapter()).getPosition(number));
        m.setSelection(module.charAt(0) - 'A');
        shadowOf(Looper.getMainLooper()).idle();
        poll(5, () -> a.findViewById(R.id.connect).isEnabled());
        a.findViewById(R.id.connect).performClick();
    }

    /** The second station links to the reflector's module. */
    private void link(String callAndModule, char module) throws Exception {
        station = new DatagramSocket();
        station.setSoTimeout(5000);
        byte[] b = new byte[519];
        // The 19 bytes are the 9-character call with own module, the module to link at 9, a zero
        // at 10 and the reflector name at 11 to 18.
        System.arraycopy((callAndModule + module + "\0DCS001  ").getBytes(), 0, b, 0, 19);
        station.send(new DatagramPacket(b, 519, InetAddress.getLoopbackAddress(), DcsReflector.PORT));
        byte[] r = new byte[100];
        DatagramPacket p = new DatagramPacket(r, 100);
        station.receive(p);
        // The reflector's answer carries "ACK" at bytes 10 to 12.
        assertEquals("ACK", new String(r, 10, 3));
    }

    /** The next voice frame the second station gets (keepalives skipped), null after 5 s. */
    private byte[] receive() throws Exception {
        byte[] r = new byte[200];
        DatagramPacket p = new DatagramPacket(r, r.length);
        // A 10 ms timeout, replacing link's 5 s, lets the loop idle the main looper between tries.
        station.setSoTimeout(10);
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                station.receive(p);
                // Only 100-byte packets count as voice; keepalives are read and dropped. The copy
                // keeps the result from being overwritten by later receives.
                if (p.getLength() == 100) return java.util.Arrays.copyOf(r, 100);
            } catch (SocketTimeoutException e) {
                // keep the app's main loop running meanwhile
            }
        }
        return null;
    }

    /** The next frame of that type the modem gets, null after 5 s; the main loop runs meanwhile. */
    private byte[] await(int type) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            // Each try waits at most 10 ms, so the looper is idled about that often until the 5 s
            // end.
            byte[] f = modem.await(type, 10);
            if (f != null) return f;
        }
        return null;
    }

    private static String call(byte[] f, int at) {
        // Every call and repeater field checked here is 8 bytes wide, read in the platform's
        // default charset.
        return new String(f, at, 8);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void poll(int seconds, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            // The deadline is checked only while the condition is false, so one already true
            // returns at once without idling.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
