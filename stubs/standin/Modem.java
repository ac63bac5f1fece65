package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the radio modem (a DVMEGA BlueStack, MMDVM_HS or ZUMspot); no device is rebuilt.
 * It speaks only the serial framing the app's fromAMBEHandler parses: 0xE0, total length
 * (counting these two bytes), type, payload. Every frame the app sends is parsed and recorded;
 * frames given to send() go to the app. The link is a TCP server (the ser2net path, listen) or
 * a pair of streams (the Bluetooth path: Robolectric's Bluetooth socket pipes, attach).
 */
public class Modem {

    public static final int VERSION = 0x00, STATUS = 0x01, DSTAR_HEADER = 0x10, DSTAR_VOICE = 0x11,
            DSTAR_EOT = 0x13, DMR = 0x1A, YSF = 0x20;

    private final List<byte[]> frames = new ArrayList<>();
    private final List<Boolean> taken = new ArrayList<>();
    private ServerSocket server;
    private Socket socket;
    private OutputStream toApp;

    /** TCP server on all interfaces (port 0: any free port); returns the bound port. */
    public int listen(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(port));
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    synchronized (this) {
                        if (socket != null) socket.close();
                        socket = s;
                        toApp = s.getOutputStream();
                    }
                    read(s.getInputStream());
                }
            } catch (IOException e) {
                // closed
            }
        }, "Modem-accept");
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    /** Bluetooth path: fromApp carries what the app writes, toApp what the app reads. */
    public void attach(InputStream fromApp, OutputStream toApp) {
        synchronized (this) {
            this.toApp = toApp;
        }
        Thread t = new Thread(() -> read(fromApp), "Modem-reader");
        t.setDaemon(true);
        t.start();
    }

    /** Sends one frame to the app (see the builders). */
    public void send(byte[] frame) throws IOException {
        OutputStream out;
        synchronized (this) {
            out = toApp;
        }
        if (out == null) throw new IOException("no link to the app");
        synchronized (out) {
            out.write(frame);
            out.flush();
        }
    }

    /** The next not yet taken frame of that type received from the app, null on timeout. */
    public synchronized byte[] await(int type, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (int i = 0; i < frames.size(); i++) {
                if (!taken.get(i) && (frames.get(i)[2] & 0xFF) == type) {
                    taken.set(i, true);
                    return frames.get(i);
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) return null;
            wait(left);
        }
    }

    /** Every frame received from the app so far, in order. */
    public synchronized List<byte[]> frames() {
        return new ArrayList<>(frames);
    }

    /** Drops the link (the app sees the modem go away) and stops listening. */
    public void close() {
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
        }
        synchronized (this) {
            try {
                if (socket != null) socket.close();
                else if (toApp != null) toApp.close();
            } catch (IOException ignored) {
            }
            toApp = null;
        }
    }

    // Splits the app's byte stream into frames: skip to 0xE0, then take the declared length.
    private void read(InputStream in) {
        byte[] buf = new byte[256];
        int n = 0;
        try {
            int b;
            while ((b = in.read()) >= 0) {
                if (n == 0 && b != 0xE0) continue;
                buf[n++] = (byte) b;
                if (n >= 2 && (buf[1] & 0xFF) < 3) {
                    n = 0;
                } else if (n >= 3 && n == (buf[1] & 0xFF)) {
                    byte[] f = new byte[n];
                    System.arraycopy(buf, 0, f, 0, n);
                    n = 0;
                    synchronized (this) {
                        frames.add(f);
                        taken.add(false);
                        notifyAll();
                    }
                }
            }
        } catch (IOException e) {
            // link gone
        }
    }

    public static byte[] frame(int type, byte... payload) {
        byte[] f = new byte[3 + payload.length];
        f[0] = (byte) 0xE0;
        f[1] = (byte) f.length;
        f[2] = (byte) type;
        System.arraycopy(payload, 0, f, 3, payload.length);
        return f;
    }

    /** Version reply: protocol byte 1, then the text (shown as the AMBE version). */
    public static byte[] version(String text) {
        byte[] t = text.getBytes(StandardCharsets.US_ASCII);
        byte[] p = new byte[1 + t.length];
        p[0] = 1;
        System.arraycopy(t, 0, p, 1, t.length);
        return frame(VERSION, p);
    }

    /** Status reply: modes, state, flags, then free buffer space for D-Star, DMR slot 1/2, Fusion. */
    public static byte[] status(int dstarSpace, int dmrSpace, int ysfSpace) {
        return frame(STATUS, (byte) 0, (byte) 0, (byte) 0, (byte) dstarSpace, (byte) dmrSpace, (byte) dmrSpace,
                (byte) ysfSpace);
    }

    /** D-Star radio header: 3 flag bytes, rpt2, rpt1, your, my (8 each), suffix (4), CRC (2). */
    public static byte[] dstarHeader(String my, String suffix, String your, String rpt1, String rpt2) {
        byte[] h = new byte[41];
        put(h, 3, rpt2, 8);
        put(h, 11, rpt1, 8);
        put(h, 19, your, 8);
        put(h, 27, my, 8);
        put(h, 35, suffix, 4);
        int crc = 0xFFFF;
        for (int i = 0; i < 39; i++) {
            crc ^= h[i] & 0xFF;
            for (int k = 0; k < 8; k++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
        }
        crc = ~crc & 0xFFFF;
        h[39] = (byte) crc;
        h[40] = (byte) (crc >> 8);
        return frame(DSTAR_HEADER, h);
    }

    public static byte[] dstarVoice(byte[] ambe9, byte[] slow3) {
        byte[] p = new byte[12];
        System.arraycopy(ambe9, 0, p, 0, 9);
        System.arraycopy(slow3, 0, p, 9, 3);
        return frame(DSTAR_VOICE, p);
    }

    public static byte[] dstarEnd() {
        return frame(DSTAR_EOT);
    }

    /** DMR: sequence/slot byte, then 33 bytes of burst. */
    public static byte[] dmr(int seq, byte[] burst33) {
        return frame(DMR, prefix(seq, burst33, 33));
    }

    /** Fusion: one leading byte, then the 120-byte frame. */
    public static byte[] ysf(int seq, byte[] data120) {
        return frame(YSF, prefix(seq, data120, 120));
    }

    private static byte[] prefix(int first, byte[] data, int len) {
        byte[] p = new byte[1 + len];
        p[0] = (byte) first;
        System.arraycopy(data, 0, p, 1, len);
        return p;
    }

    private static void put(byte[] to, int at, String s, int len) {
        for (int i = 0; i < len; i++) to[at + i] = (byte) (i < s.length() ? s.charAt(i) : ' ');
    }
}
