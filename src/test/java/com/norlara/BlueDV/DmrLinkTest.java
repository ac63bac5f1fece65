/*
 * DMR links are run through the connect button against a master that runs as a separate Java
 * process in its own network namespace, started once for the whole class. Each test stores Setup
 * values, starts a modem on the ser2net port and builds MainActivity; radio frames go in through
 * the modem, and the test logs in to the master with id his, so it reads what the app sends and
 * sends DMRD packets that reach the app. masterSays gathers the master's output lines, which show
 * when the app has closed its login. header builds link control bursts with real parity and
 * interleaving, so the app's checks accept them.
 */
package com.norlara.BlueDV;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

import standin.DmrMaster;
import standin.ListServer;
import standin.Modem;

/**
 * BrandMeister (DMR) and DMR+ (DM+) links through the connect button, with the modem on ser2net
 * and the master stand-in on its own address (10.213.0.2, see stubs/dmr-netns.sh). The test is
 * also the second repeater on the master, to hear the app and talk to it.
 */
@RunWith(RobolectricTestRunner.class)
public class DmrLinkTest {

    /**
     * Each password is passed to the master paired with its port, and join must use the same one
     * for that port.
     */
    static final String MASTER = "10.213.0.2", DMRPLUS_PASSWORD = "<IPSC2_PASSWORD>";
    static final int MY_ID = 2041234, BERT = 2040002; // Bert, ZZ0BBB, is in stubs/data/users.csv
    static Process master;
    static ListServer lists;
    /**
     * Written by the reader thread while the tests read it, hence a copy-on-write list.
     */
    static final List<String> masterSays = new CopyOnWriteArrayList<>();

    Modem modem;
    DatagramSocket peer;
    MainActivity a;
    /**
     * JUnit builds a fresh instance for each test, so a change to his lasts one test; it must be
     * set before join and dmrd use it.
     */
    int his = 2049876; // the other station, unknown to the id lookup unless set to BERT

    @BeforeClass
    public static void startMaster() throws Exception {
        lists = new ListServer(new File("stubs/data"), new File("stubs/data/users.csv"));
        lists.start();
        // Two levels up from the master's class file is the class path root, handed to the child
        // JVM with -cp.
        File classes = new File(DmrMaster.class.getResource("DmrMaster.class").toURI()).getParentFile().getParentFile();
        // unshare -n gives the child JVM its own network namespace; each argument pairs a port
        // with the password it accepts.
        master = new ProcessBuilder("unshare", "-n", System.getProperty("java.home") + "/bin/java", "-cp",
                classes.getPath(), "standin.DmrMaster", "62030=s3cret", "55555=" + DMRPLUS_PASSWORD, "62031=m4nual")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(master.getInputStream()));
        // The first line must be ready; every later line goes to masterSays on a daemon thread,
        // which also keeps the child's output pipe drained.
        assertEquals("ready", out.readLine());
        Thread t = new Thread(() -> out.lines().forEach(masterSays::add));
        t.setDaemon(true);
        t.start();
        // The script gets the master's pid to set up its namespace and must exit with 0 within 10
        // s.
        Process net = new ProcessBuilder("bash", "stubs/dmr-netns.sh", Long.toString(master.pid())).inheritIO().start();
        assertTrue(net.waitFor(10, TimeUnit.SECONDS));
        assertEquals(0, net.exitValue());
    }

    @AfterClass
    public static void stopMaster() {
        lists.stop();
        master.destroy();
    }

    @After
    public void tearDown() {
        // a is null when a test failed before building the activity.
        if (a != null) {
            a.onBackPressed(); // the user leaves the app: back twice
            a.onBackPressed();
        }
        if (peer != null) peer.close();
        if (modem != null) modem.close();
    }

    @Test
    public void brandMeisterLoginVoiceBothWaysAndClose() throws Exception {
        start("s3cret");
        a.findViewById(R.id.connect).performClick();
        // ready is shown once the master has accepted the app's login.
        poll(() -> text(R.id.connectedTo).equals(a.getString(R.string.ready)));
        // the radio is tuned to the stored DMR frequency, receive shifted by the stored QRG offset
        byte[] f = modem.await(4, 5000);
        assertEquals(434300000 - 50, ByteBuffer.wrap(f, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        assertEquals(434300000, ByteBuffer.wrap(f, 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());

        // Port 62030 takes the text dialect.
        join(62030, "s3cret", true);
        byte[] header = header(91, MY_ID), voice = burst(1);
        // the header's link control is shown (talk group, own id), the voice frames give a BER:
        // in each of them 4 of the 11 Golay check bits differ
        transmit(header, () -> text(R.id.connectedTo).equals("91 (GRP)")
                && text(R.id.textview_hf_ber).equals("BER : 36.36%") && text(R.id.myCall).equals(Integer.toString(MY_ID)));
        // In a 53-byte DMRD packet, byte 4 is the sequence, bytes 5 to 7 the source id, byte 15
        // the frame type (0x18 for the header, 0x10 for voice) and bytes 20 to 52 the 33-byte
        // burst.
        byte[] d = receive(53);
        assertEquals("DMRD", new String(d, 0, 4));
        assertEquals(MY_ID, id(d, 5));
        assertEquals(0x18, d[15]);
        assertArrayEquals(header, Arrays.copyOfRange(d, 20, 53));
        d = receive(53);
        assertEquals(1, d[4]);
        assertEquals(0x10, d[15]);
        assertArrayEquals(voice, Arrays.copyOfRange(d, 20, 53));

        // his stream: header, voice 1, voice 4 (two frames lost on the way), more voice while he talks
        send(dmrd(53, 0, 0x18, header(91, his)));
        send(dmrd(53, 1, 0x10, voice));
        send(dmrd(53, 4, 0x40, voice));
        // Sequences 5, 6, 7 and on follow every 60 ms until the screen shows his id and the count.
        during(n -> send(dmrd(53, 5 + n, 0x10, voice)), () -> text(R.id.DynamicHisCall).contains(Integer.toString(his))
                && text(R.id.missing).equals("Dropped: 2"));
        // The modem gets each burst behind its type byte, in the order the packets came.
        assertArrayEquals(Modem.frame(Modem.DMR, cat(new byte[]{0x18}, header(91, his))), modem.await(Modem.DMR, 5000));
        assertArrayEquals(Modem.frame(Modem.DMR, cat(new byte[]{0x10}, voice)), modem.await(Modem.DMR, 5000));
        assertArrayEquals(Modem.frame(Modem.DMR, cat(new byte[]{0x40}, voice)), modem.await(Modem.DMR, 5000));

        a.findViewById(R.id.disconnect).performClick();
        // The master prints a closed line with port and id once the app has ended its login.
        poll(() -> masterSays.contains("closed 62030 " + MY_ID) && text(R.id.connectedTo).equals(a.getString(R.string.notconnected)));
    }

    @Test
    public void wrongPasswordIsRejected() throws Exception {
        start("guess");
        a.findViewById(R.id.connect).performClick();
        // the reject line is shown, then the disconnect that follows clears it
        boolean rejected = false;
        long end = System.currentTimeMillis() + 10000;
        while (!rejected || !text(R.id.connectedTo).equals(a.getString(R.string.notconnected))) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10);
            else shadowOf(Looper.getMainLooper()).runOneTask();
            rejected |= text(R.id.DynamicRepeaterInfo).equals(a.getString(R.string.rejectfromdmrmaster));
        }
        // Connect is offered again after the rejection.
        assertTrue(a.findViewById(R.id.connect).isEnabled());
    }

    /** The DMR port still held (an earlier link not yet closed): the link ends at once and connect is offered again. */
    @Test
    public void heldLocalPortEndsTheLink() throws Exception {
        start("s3cret");
        // Port 62030 is taken on this host before connect is clicked; try-with-resources frees it
        // after the checks.
        try (DatagramSocket held = new DatagramSocket(62030)) {
            a.findViewById(R.id.connect).performClick();
            // connected is a static flag on MainActivity, cleared when the link ends.
            poll(() -> !MainActivity.connected);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(a.findViewById(R.id.connect).isEnabled());
            assertEquals(a.getString(R.string.notconnected), text(R.id.connectedTo));
        }
    }

    @Test
    public void dmrPlusLoginAndVoiceBothWays() throws Exception {
        // Set before start so join and dmrd use an id the lookup in users.csv can resolve to a
        // call and name.
        his = BERT;
        start("s3cret");
        ((Spinner) a.findViewById(R.id.spinner0)).setSelection(6);
        // Position 6 of the first spinner, set just above, selects the link this test then joins
        // on port 55555.
        a.findViewById(R.id.connect).performClick();
        poll(() -> text(R.id.connectedTo).equals(a.getString(R.string.ready)));

        join(55555, DMRPLUS_PASSWORD, false);
        byte[] header = header(2042, MY_ID), broken = header.clone(), voice = burst(1);
        // One flipped bit in a destination byte breaks the RS parity, so this header must fail the
        // app's check.
        broken[5] ^= 1;
        // Sent ahead of the good header, so receive must still get the good one first.
        modem.send(Modem.dmr(0x41, broken));
        transmit(header, () -> true);
        // the header with a broken link control is not sent; the good one goes to its talk group
        byte[] d = receive(55);
        assertEquals((byte) 0xA1, d[15]);
        assertEquals(MY_ID, id(d, 5));
        assertEquals(2042, id(d, 8));
        assertEquals(MY_ID, ByteBuffer.wrap(d, 11, 4).getInt());
        assertArrayEquals(header, Arrays.copyOfRange(d, 20, 53));
        d = receive(55);
        assertEquals((byte) 0x81, d[15]);
        assertEquals(2042, id(d, 8));
        assertArrayEquals(voice, Arrays.copyOfRange(d, 20, 53));

        // His stream: header at sequence 0, voice at 1, then voice of type 0x82 from sequence 2 on
        // while the screen is checked.
        send(dmrd(55, 0, 0xA1, header(2042, his)));
        send(dmrd(55, 1, 0x81, voice));
        // his id is looked up: his call and name are shown
        during(n -> send(dmrd(55, 2 + n, 0x82, voice)), () -> text(R.id.DynamicHisCall).equals("ZZ0BBB")
                && text(R.id.DynamicHisInfo).equals("BERT (" + BERT + ")"));
        assertArrayEquals(Modem.frame(Modem.DMR, cat(new byte[]{(byte) 0xA1}, header(2042, his))), modem.await(Modem.DMR, 5000));
        assertArrayEquals(Modem.frame(Modem.DMR, cat(new byte[]{(byte) 0x81}, voice)), modem.await(Modem.DMR, 5000));

        a.findViewById(R.id.disconnect).performClick();
        poll(() -> masterSays.contains("closed 55555 " + MY_ID) && text(R.id.connectedTo).equals(a.getString(R.string.notconnected)));
    }

    @Test
    public void dmrPlusManualMasterFromSetup() throws Exception {
        // The manual settings point the app at port 62031 with its own password instead of the
        // stored master.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enableManualIPSC2", true).putString("IPSC2Host", MASTER)
                .putString("IPSC2Port", "62031").putString("IPSC2Password", "m4nual").commit();
        start("s3cret");
        ((Spinner) a.findViewById(R.id.spinner0)).setSelection(6);
        a.findViewById(R.id.connect).performClick();
        poll(() -> text(R.id.connectedTo).equals(a.getString(R.string.ready)));
        a.findViewById(R.id.disconnect).performClick();
        poll(() -> masterSays.contains("closed 62031 " + MY_ID));
    }

    @Test
    public void unsetDmrIdIsRefused() throws Exception {
        // No Setup values are stored here, so the DMR id is unset: connect is refused and no DMR
        // link object is made.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.connect).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Invalid DMR ID!!!", ShadowToast.getTextOfLatestToast());
        assertEquals(a.getString(R.string.notconnected), text(R.id.connectedTo));
        assertNull(MainActivity.dmr);
    }

    // Stored Setup values of a user with a DMR id, the master and the modem on ser2net
    void start(String password) throws Exception {
        // Cleared so a closed line from an earlier test cannot satisfy this one's checks.
        masterSays.clear();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("myDMRid", Integer.toString(MY_ID)).putString("mycall", "ZZ9ABC")
                .putString("DVMEGAfreqDMR", "434300000").putInt("DMRQRG", -50)
                .putString("DMRMasterServer", MASTER).putString("DMRMasterPassword", password)
                .putString("DMRplusMasterServer", MASTER)
                .putBoolean("enableSer2net", true).putString("ser2netIP", "127.0.0.1").commit();
        modem = new Modem();
        modem.listen(ser2net.SERVER_PORT);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Connect may be clicked only once ser2net is connected.
        poll(() -> text(R.id.progressBarTitle).equals(a.getString(R.string.ser2netconnected)));
    }

    // Logs the test in as the second repeater (his): text dialect as DMRconnection, else binary
    void join(int port, String password, boolean text) throws Exception {
        // A connected socket lets send and receive leave out the address and takes packets only
        // from the master.
        peer = new DatagramSocket();
        peer.setSoTimeout(5000);
        peer.connect(new InetSocketAddress(MASTER, port));
        // Text ids are 8 uppercase hex digits, binary ids 4 big-endian bytes. Example: 2049876 is
        // "001F4754", or 00 1F 47 54.
        byte[] id = text ? String.format("%08X", his).getBytes() : ByteBuffer.allocate(4).putInt(his).array();
        send(cat("RPTL".getBytes(), id));
        // The salt follows the first 6 bytes of the answer: 8 bytes in text, 4 in binary. The key
        // is the SHA-256 of salt then password, sent as 64 lowercase hex characters in text or as
        // 32 raw bytes.
        byte[] salt = Arrays.copyOfRange(receive(text ? 14 : 10), 6, text ? 14 : 10);
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(cat(salt, password.getBytes()));
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) hex.append(String.format("%02x", b));
        send(cat("RPTK".getBytes(), id, text ? hex.toString().getBytes() : hash));
        // Each acknowledgement is 6 bytes plus the id's length in its dialect.
        assertEquals("RPTACK", new String(receive(6 + id.length), 0, 6));
        // RPTC follows the accepted key; its acknowledgement completes the login.
        send(cat("RPTC".getBytes(), id));
        assertEquals("RPTACK", new String(receive(6 + id.length), 0, 6));
    }

    // The radio talks: header, voice (B to F, A) until the screen shows RX and what is asked, end
    void transmit(byte[] header, BooleanSupplier shown) throws Exception {
        // Type 0x41 is the header; voice types then cycle 1, 2, 3, 4, 5, 0x20 by n mod 6, so frame
        // 6 is type 1 again, and 0x42 with burst(0) ends the stream.
        modem.send(Modem.dmr(0x41, header));
        during(n -> radio(Modem.dmr(new int[]{1, 2, 3, 4, 5, 0x20}[n % 6], burst(1))),
                () -> text(R.id.dynamicRXTXStatus).equals(a.getString(R.string.rx)) && shown.getAsBoolean());
        radio(Modem.dmr(0x42, burst(0)));
        // Waits until the app is listening again, so the next step starts after a closed stream.
        poll(() -> text(R.id.dynamicRXTXStatus).equals(a.getString(R.string.listening)));
    }

    // Calls frame(0), frame(1) ... at a station's pace (60 ms) until the screen shows what is asked
    void during(IntConsumer frame, BooleanSupplier shown) throws InterruptedException {
        // One scheduler thread sends frame 0 at once and another each 60 ms; only it writes n,
        // kept in an array so the lambda can change it.
        ScheduledExecutorService pace = Executors.newSingleThreadScheduledExecutor();
        int[] n = {0};
        pace.scheduleAtFixedRate(() -> frame.accept(n[0]++), 0, 60, TimeUnit.MILLISECONDS);
        try {
            poll(shown);
        } finally {
            // Runs even when poll times out, and waits up to 1 s so no frame goes out after
            // return.
            pace.shutdownNow();
            pace.awaitTermination(1, TimeUnit.SECONDS);
        }
    }

    /**
     * IOException becomes AssertionError so the call fits the IntConsumer lambdas given to during.
     */
    void radio(byte[] frame) {
        try {
            modem.send(frame);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    void send(byte[] m) {
        try {
            // Without an address the packet goes to the master the socket is connected to.
            peer.send(new DatagramPacket(m, m.length));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    // Next packet from the master; its length must be len
    byte[] receive(int len) throws Exception {
        // A longer packet than 400 bytes would be cut to 400 and fail the length check.
        DatagramPacket p = new DatagramPacket(new byte[400], 400);
        peer.receive(p);
        assertEquals(len, p.getLength());
        return Arrays.copyOf(p.getData(), p.getLength());
    }

    byte[] dmrd(int len, int seq, int type, byte[] burst) {
        // Bytes not set stay zero, including the two extra ones of a 55-byte packet.
        byte[] d = new byte[len];
        System.arraycopy("DMRD".getBytes(), 0, d, 0, 4);
        d[4] = (byte) seq;
        // Bytes 1 to 3 of his big-endian id give the 3-byte source at 5 to 7.
        System.arraycopy(ByteBuffer.allocate(4).putInt(his).array(), 1, d, 5, 3);
        d[10] = 91; // talk group
        d[15] = (byte) type;
        d[16] = 7; // stream id
        System.arraycopy(burst, 0, d, 20, 33);
        return d;
    }

    // A voice LC header burst: group call (FLCO 0) from src to dst, RS(12,9) parity masked with
    // 0x96, in BPTC(196,96) as the DMR standard lays it out (Hamming bits, sync, slot type left 0)
    static byte[] header(int dst, int src) {
        // The first three bytes stay 0; bytes 3 to 5 and 6 to 8 take the low 24 bits of dst and
        // src, big-endian; the last three receive the parity.
        byte[] lc = {0, 0, 0, (byte) (dst >> 16), (byte) (dst >> 8), (byte) dst, (byte) (src >> 16), (byte) (src >> 8), (byte) src, 0, 0, 0};
        int r2 = 0, r1 = 0, r0 = 0;
        // Each step feeds one data byte into a three-byte shift register, multiplying the feedback
        // f by fixed coefficients in GF(2^8); after nine bytes r2, r1, r0 hold the parity, high
        // byte first.
        for (int i = 0; i < 9; i++) {
            int f = (lc[i] & 0xFF) ^ r2;
            r2 = r1 ^ mul(f, 0x0E);
            r1 = r0 ^ mul(f, 0x38);
            r0 = mul(f, 0x40);
        }
        lc[9] = (byte) (r2 ^ 0x96);
        lc[10] = (byte) (r1 ^ 0x96);
        lc[11] = (byte) (r0 ^ 0x96);
        byte[] burst = new byte[33];
        // Bit k goes to matrix position m: the first 8 at 4 to 11, the rest 11 per 15-bit row from
        // 16. m times 181 mod 196 interleaves it, and p of 98 or more moves up 68, past the
        // burst's middle, so each half holds 98 bits. Example: k = 0 gives m = 4, p = 724 mod 196
        // = 136, moved to 204: bit 0x08 of byte 25.
        for (int k = 0; k < 96; k++) {
            int m = k < 8 ? 4 + k : 16 + 15 * ((k - 8) / 11) + (k - 8) % 11;
            int p = m * 181 % 196;
            if (p >= 98) p += 68;
            // Bits are read most significant first and set with OR into the zeroed burst.
            if ((lc[k / 8] >> (7 - k % 8) & 1) != 0) burst[p / 8] |= 0x80 >> (p % 8);
        }
        return burst;
    }

    static int mul(int a, int b) { // GF(2^8), x^8 + x^4 + x^3 + x^2 + 1
        int r = 0;
        // Adds a for each set bit of b, doubling a each step and reducing by 0x11D when it passes
        // 8 bits. Example: mul(0x80, 2) skips bit 0, doubles 0x80 to 0x100, reduces it to 0x1D and
        // adds that, giving 0x1D.
        for (; b != 0; b >>= 1, a = (a & 0x80) != 0 ? (a << 1) ^ 0x11D : a << 1) if ((b & 1) != 0) r ^= a;
        return r;
    }

    static byte[] burst(int seed) {
        byte[] b = new byte[33];
        // Bytes are i times 37 plus 11 times seed, truncated, so burst(1) for voice and burst(0)
        // for the end differ in every byte.
        for (int i = 0; i < 33; i++) b[i] = (byte) (i * 37 + seed * 11);
        return b;
    }

    static int id(byte[] d, int at) {
        // Example: bytes 1F 47 54 give 2049876.
        return ((d[at] & 0xFF) << 16) | ((d[at + 1] & 0xFF) << 8) | (d[at + 2] & 0xFF);
    }

    static byte[] cat(byte[]... parts) {
        byte[] r = new byte[0];
        for (byte[] p : parts) {
            // Each part grows the array by its length and is copied to its end; no parts give an
            // empty array.
            r = Arrays.copyOf(r, r.length + p.length);
            System.arraycopy(p, 0, r, r.length - p.length, p.length);
        }
        return r;
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    void poll(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The bound is 10 s; the condition is checked before each idle, so one already true
            // returns at once.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
