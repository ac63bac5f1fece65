/*
 * Drives the app's D-STAR linking end to end under Robolectric. setUp writes a DPLUS host list,
 * starts a local list server, a Modem listening on the ser2net port and a DplusReflector, stores
 * the preferences, and builds MainActivity, then waits until both host maps are loaded and connect
 * is enabled. Each test picks a reflector through the three spinners, clicks connect or
 * disconnect, and checks the screen, the reflector's linked calls, and frames caught by the Modem
 * or by a second UDP Station. Every wait goes through poll, which idles the main looper so posted
 * UI updates run between checks.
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
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import standin.DplusReflector;
import standin.ListServer;
import standin.Modem;

/** REF and XRF links through DPLUS as a user joins them: stored Setup, connect BT, the reflector spinners, connect, disconnect. */
@RunWith(RobolectricTestRunner.class)
public class DplusLinkTest {

    /**
     * A fresh root for each test; the list server serves its files from here.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ListServer lists;
    private Modem modem;
    private DplusReflector reflector;
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        // The served lists: REF002 listed by address (so the system's ping reaches it too), REF003 by a
        // name that does not resolve
        File hf = tmp.newFolder("HF");
        Files.write(new File(hf, "DPlus_Hosts.txt").toPath(),
                "REF001 ref001.standin\nREF002 127.0.0.1\nREF003 ref003.gone\n".getBytes());
        // The DExtra list is copied unchanged so XRF001, awaited below, is available.
        Files.copy(new File("stubs/data/HF/DExtra_Hosts.txt").toPath(), new File(hf, "DExtra_Hosts.txt").toPath());
        // Files are served relative to the temporary root, so the lists written above sit under
        // HF/.
        lists = new ListServer(tmp.getRoot(), new File("stubs/data/users.csv"));
        lists.start();
        modem = new Modem();
        // The Modem must be listening before the activity is built, since ser2net is enabled and
        // pointed at this host.
        modem.listen(ser2net.SERVER_PORT);
        reflector = new DplusReflector();
        // Calls are stored padded to eight characters, the width of every call field the test
        // compares; commit writes synchronously, so the values are in place before the activity
        // reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enableSer2net", true).putString("ser2netIP", "127.0.0.1")
                .putString("mycall", "PA1ABC  ").putString("myDMRid", "2041234")
                .putString("DVMEGAfreqDSTAR", "434600000").commit();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // REF003 is the last line of the DPLUS list, so its presence means the whole list has been
        // parsed.
        poll(() -> downloadHostsREF.mapNG.containsKey("REF003") && downloadHostsXRF.mapNG.containsKey("XRF001"));
        // the app reaches the modem through ser2net at start
        poll(() -> a.findViewById(R.id.connect).isEnabled());
    }

    @After
    public void tearDown() throws InterruptedException {
        // After the servers close, the final poll waits until the app shows ser2net disconnected,
        // which follows closing the Modem.
        reflector.close();
        modem.close();
        lists.stop();
        poll(() -> text(R.id.progressBarTitle).equals(a.getString(R.string.ser2netdisconnected)));
    }

    @Test
    public void refAndXrfQsosRunBothWaysAndUnlink() throws Exception {
        // REF runs first; the XRF pass starts from the unlinked state the REF pass ends in.
        for (String type : new String[]{"REF", "XRF"}) {
            String linkedTo = type + "001 C";
            choose(type, "001", "C");
            click(R.id.connect);
            // The screen joins type, number and module with no space ("REF001C"), while linkedTo
            // keeps the eight-character field form "REF001 C".
            poll(() -> text(R.id.connectedTo).equals(type + "001C"));
            assertTrue(reflector.linkedCalls().contains("PA1ABC"));
            // the link announcement goes to the radio
            assertEquals("PA1ABC  ", new String(modem.await(Modem.DSTAR_HEADER, 5000), 30, 8));

            // The Station links and logs in inside its constructor; try-with-resources closes its
            // socket before the unlink.
            try (Station other = new Station("PD2XYZ")) {
                // the radio talks: header, voice, end arrive at the other client through the reflector
                byte[] ambe = {1, 2, 3, 4, 5, 6, 7, 8, 9}, slow = {0x16, 0x29, (byte) 0xF5};
                modem.send(Modem.dstarHeader("PA1ABC  ", "    ", "CQCQCQ  ", "PA1ABC D", "PA1ABC G"));
                modem.send(Modem.dstarVoice(ambe, slow));
                modem.send(Modem.dstarEnd());
                // In a 58-byte header the first call starts at byte 20 and the fourth at 44,
                // matching the layout that dsvt writes.
                byte[] header = other.receive(58);
                assertEquals(linkedTo, new String(header, 20, 8));
                assertEquals("PA1ABC  ", new String(header, 44, 8));
                // A 29-byte voice frame carries its nine AMBE bytes at 17..25.
                assertArrayEquals(ambe, Arrays.copyOfRange(other.receive(29), 17, 26));
                // Only the arrival of the 32-byte end frame is checked.
                assertNotNull(other.receive(32));

                // he answers once the app is back to listening (half a second after the last frame)
                Thread.sleep(700);
                poll(() -> text(R.id.dynamicRXTXStatus).equals(a.getString(R.string.listening)));
                // while his stream runs his call is shown; it reaches the radio
                other.send(dsvt(58, 0x10, 0, linkedTo + type + "001 GCQCQCQ  PD2XYZ      "));
                // Twenty-two frames with counters 0..20 and then 0 again; frames with counter 0
                // end in different three bytes than the rest. The looper is idled after each so
                // the screen keeps up.
                for (int i = 0; i <= 21; i++) {
                    other.send(dsvt(29, 0x20, i % 21, "ABCDEFGHI" + (i % 21 == 0 ? "U-\u0016" : "fff")));
                    Thread.sleep(20);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                poll(() -> text(R.id.DynamicHisCall).equals("PD2XYZ  ") && text(R.id.DynamicHisRepeater).equals(linkedTo));
                // The 32-byte end frame sets bit 0x40 in its counter byte.
                other.send(dsvt(32, 0x20, 0x40 | 1, "U\u00c8zUUUUUUUUU%\u001a\u00c6"));
                String heard = LastHeardDialog.lastHeardArrayList.get(LastHeardDialog.lastHeardArrayList.size() - 1);
                assertTrue(heard, heard.endsWith(" PD2XYZ  "));
                byte[] toRadio;
                // Earlier headers reaching the radio are skipped until one carries PD2XYZ at byte
                // 30.
                do toRadio = modem.await(Modem.DSTAR_HEADER, 5000);
                while (!new String(toRadio, 30, 8).equals("PD2XYZ  "));
                // Voice frames to the radio carry the AMBE bytes from byte 3.
                do toRadio = modem.await(Modem.DSTAR_VOICE, 5000);
                while (!new String(toRadio, 3, 9).equals("ABCDEFGHI"));
            }

            click(R.id.disconnect);
            // Both the screen and the reflector must show the unlink before the next pass.
            poll(() -> text(R.id.connectedTo).equals("NOT LINKED") && !reflector.linkedCalls().contains("PA1ABC"));
            assertTrue(a.findViewById(R.id.connect).isEnabled());
            // the unlink clip goes to the radio
            assertEquals("PA1ABC  ", new String(modem.await(Modem.DSTAR_HEADER, 5000), 30, 8));
        }
    }

    @Test
    public void unresolvableHostLinksNothingThenRefLinkShowsPingUntilUnlinked() throws Exception {
        // REF003's host name does not resolve, so nothing should link.
        choose("REF", "003", "B");
        click(R.id.connect);
        // The connect attempt ends with connected back to false, no link info set, and no call
        // seen by the reflector.
        poll(() -> !MainActivity.connected);
        assertFalse(MainActivity.DCSinfo.getLinked());
        assertTrue(reflector.linkedCalls().isEmpty());

        choose("REF", "002", "B");
        click(R.id.connect);
        // REF002 is listed by address, so this link succeeds.
        poll(() -> text(R.id.connectedTo).equals("REF002B"));
        // one ping round is ten echo requests, about ten seconds
        poll(20000, () -> text(R.id.ping).matches("Ping : \\d+"));

        click(R.id.disconnect);
        // the round under way ends first
        poll(20000, () -> !MainActivity.ping.isAlive());
        assertEquals("NOT LINKED", text(R.id.connectedTo));
        // The ping line is cleared once the ping thread has finished.
        assertEquals("", text(R.id.ping));
    }

    /** A DSVT frame of the other client's stream 0x4D2: header (58) with its four calls and suffix, voice (29), end (32). */
    private static byte[] dsvt(int length, int kind, int counter, String body) {
        byte[] f = new byte[length];
        // Byte 0 holds the frame length: 58, 29 or 32.
        f[0] = (byte) length;
        f[1] = (byte) 0x80;
        System.arraycopy("DSVT".getBytes(), 0, f, 2, 4);
        f[6] = (byte) kind;
        f[10] = 0x20;
        f[14] = 0x04;
        // Bytes 14 and 15 hold stream id 0x04D2 for every frame of this client.
        f[15] = (byte) 0xD2;
        // Headers always carry 0x80 in the counter byte; voice and end frames carry the given
        // counter.
        f[16] = (byte) (length == 58 ? 0x80 : counter);
        // The body starts after the header prefix at 20, or at 17 for voice and end frames.
        int at = length == 58 ? 20 : 17;
        for (int i = 0; i < body.length(); i++) f[at + i] = (byte) body.charAt(i);
        return f;
    }

    /** A second user of the reflector on his own UDP port: links, logs in, sends and receives frames. */
    private static class Station implements AutoCloseable {
        /**
         * An unbound constructor call gives an ephemeral local port, so this station is a separate
         * client to the reflector.
         */
        private final DatagramSocket socket = new DatagramSocket();

        Station(String call) throws IOException {
            // Each receive blocks at most 5 s before throwing SocketTimeoutException.
            socket.setSoTimeout(5000);
            socket.connect(new InetSocketAddress("127.0.0.1", DplusReflector.PORT));
            // A five-byte link request; the reply awaited is also five bytes long.
            send(new byte[]{0x05, 0x00, 0x18, 0x00, 0x01});
            receive(5);
            // The login is 28 bytes, with byte 0 equal to 0x1C (28) and the call copied from byte
            // 4; an eight-byte reply ends the handshake.
            byte[] login = new byte[28];
            login[0] = 0x1C;
            login[1] = (byte) 0xC0;
            login[2] = 0x04;
            System.arraycopy(call.getBytes(), 0, login, 4, call.length());
            send(login);
            receive(8);
        }

        void send(byte[] d) throws IOException {
            socket.send(new DatagramPacket(d, d.length));
        }

        /** The next packet of that length within 5 s; others (keepalives, repeated headers) are passed over. */
        byte[] receive(int length) throws IOException {
            // 100 bytes covers the longest frame used here, 58.
            byte[] buf = new byte[100];
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            long end = System.currentTimeMillis() + 5000;
            do {
                // The overall deadline is checked before each read, so a run of wrong-length
                // packets still ends the wait.
                assertTrue("nothing of " + length + " bytes", System.currentTimeMillis() < end);
                socket.receive(p);
            } while (p.getLength() != length);
            // Only the wanted length is returned, without the rest of the buffer.
            return Arrays.copyOf(buf, length);
        }

        @Override
        public void close() {
            socket.close();
        }
    }

    /**
     * Spinners are set in the order type, number, module, and select idles the looper after each
     * change.
     */
    private void choose(String type, String number, String module) {
        select(R.id.spinner0, type);
        select(R.id.spinner1, number);
        select(R.id.spinner2, module);
    }

    private void select(int id, String item) {
        Spinner s = a.findViewById(id);
        int i = 0;
        while (!s.getItemAtPosition(i).toString().equals(item)) i++;
        s.setSelection(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        // Asserting enabled makes a click on a disabled button fail rather than do nothing.
        assertTrue(a.findViewById(id).isEnabled());
        a.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Ten seconds unless a caller passes more, as the ping waits do with 20 s.
     */
    private static void poll(BooleanSupplier done) throws InterruptedException {
        poll(10000, done);
    }

    private static void poll(long ms, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            // Idle first so UI work posted since the last check is visible to the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
