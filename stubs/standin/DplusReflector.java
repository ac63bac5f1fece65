package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a D-STAR reflector that speaks DPlus (REF, and XRF as the app reaches it) on UDP
 * 20001, all interfaces. Written from what the app's DPLUS class sends and expects:
 * <ul>
 * <li>link 05 00 18 00 01 is echoed; the 28-byte login 1C C0 04 00 + call is answered with the
 * 8-byte 08 C0 04 00 "OKRW";</li>
 * <li>every second each client gets the keepalive 03 60 00; a client not heard for 30 s is
 * dropped;</li>
 * <li>unlink 05 00 18 00 00 drops the client and is echoed back;</li>
 * <li>DSVT header (58 bytes), voice (29) and end (32) frames of a logged-in client are relayed as
 * they are to the other logged-in clients on the same module. A stream's module is byte 7 of
 * the header's RPT2 field (offset 27); a client is on the module of the last header it sent,
 * and one that has sent none yet hears every module.</li>
 * </ul>
 */
public class DplusReflector extends Thread {
    public static final int PORT = 20001;

    private static class Client {
        String call = "";
        boolean loggedIn;
        char module;
        long heard = System.currentTimeMillis();
    }

    private final DatagramSocket socket;
    private final Map<SocketAddress, Client> clients = new HashMap<>();
    private final Map<Integer, Character> streams = new HashMap<>();
    private volatile boolean running = true;

    public DplusReflector() throws IOException {
        super("DplusReflector");
        socket = new DatagramSocket(PORT);
        socket.setSoTimeout(200);
        setDaemon(true);
        start();
    }

    /** Calls of the clients now logged in. */
    public synchronized List<String> linkedCalls() {
        List<String> calls = new ArrayList<>();
        for (Client c : clients.values()) if (c.loggedIn) calls.add(c.call);
        return calls;
    }

    public void close() {
        running = false;
        socket.close();
    }

    @Override
    public void run() {
        long lastPoll = 0;
        byte[] buf = new byte[2048];
        while (running) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
                byte[] d = new byte[p.getLength()];
                System.arraycopy(buf, 0, d, 0, d.length);
                handle(p.getSocketAddress(), d);
            } catch (SocketTimeoutException e) {
                // poll below
            } catch (IOException e) {
                if (running) e.printStackTrace();
            }
            long now = System.currentTimeMillis();
            if (now - lastPoll >= 1000) {
                lastPoll = now;
                poll(now);
            }
        }
    }

    private synchronized void poll(long now) {
        clients.values().removeIf(c -> now - c.heard > 30000);
        for (SocketAddress a : clients.keySet()) send(a, new byte[]{0x03, 0x60, 0x00});
    }

    private synchronized void handle(SocketAddress from, byte[] d) {
        Client c = clients.get(from);
        if (c != null) c.heard = System.currentTimeMillis();
        if (d.length == 5 && d[0] == 0x05 && d[1] == 0x00 && d[2] == 0x18 && d[3] == 0x00) {
            if (d[4] == 0x01) clients.put(from, new Client());
            else clients.remove(from);
            send(from, d);
        } else if (d.length == 28 && (d[0] & 0xFF) == 0x1C && (d[1] & 0xFF) == 0xC0 && d[2] == 0x04 && c != null) {
            c.call = new String(d, 4, 16).replace("\0", "").trim();
            c.loggedIn = true;
            send(from, new byte[]{0x08, (byte) 0xC0, 0x04, 0x00, 'O', 'K', 'R', 'W'});
        } else if (d.length >= 29 && c != null && c.loggedIn && d[2] == 'D' && d[3] == 'S' && d[4] == 'V' && d[5] == 'T') {
            int id = ((d[14] & 0xFF) << 8) | (d[15] & 0xFF);
            Character module;
            if (d.length == 58 && d[6] == 0x10) {
                module = (char) d[27];
                c.module = module;
                streams.put(id, module);
            } else {
                module = d.length == 32 ? streams.remove(id) : streams.get(id);
            }
            if (module == null) return;
            for (Map.Entry<SocketAddress, Client> e : clients.entrySet()) {
                Client o = e.getValue();
                if (o != c && o.loggedIn && (o.module == 0 || o.module == module)) send(e.getKey(), d);
            }
        }
    }

    private void send(SocketAddress to, byte[] d) {
        try {
            socket.send(new DatagramPacket(d, d.length, to));
        } catch (IOException e) {
            if (running) e.printStackTrace();
        }
    }
}
