package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test stand-in: a small working DCS reflector on UDP port 30051 (all interfaces), written from the
 * public facts of the DCS protocol. A 519-byte link gets a 14-byte ACK (NAK for a module it does
 * not serve), every linked client gets a 22-byte keepalive each second, a client's own keepalive
 * (9 to 22 bytes) keeps it linked (it is not answered, since a client answers ours), a 19-byte (or
 * 11-byte) unlink drops the client with a NAK, and each 100-byte voice frame is relayed to the
 * other clients linked to the same module. Clients silent for 30 s are dropped.
 */
public class DcsReflector implements AutoCloseable {

    public static final int PORT = 30051;

    private final String name;
    private final String modules;
    private final DatagramSocket socket;
    private final Map<SocketAddress, Client> clients = new ConcurrentHashMap<>();
    private volatile boolean running = true;

    private static class Client {
        final String call;
        final char module;
        volatile long seen = System.currentTimeMillis();

        Client(String call, char module) {
            this.call = call;
            this.module = module;
        }
    }

    /** name: 7 characters such as "DCS001 "; modules: the modules served, such as "ABCD". */
    public DcsReflector(String name, String modules) throws IOException {
        this.name = name;
        this.modules = modules;
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(PORT));
        Thread rx = new Thread(this::receive, "DcsReflector");
        rx.setDaemon(true);
        rx.start();
        Thread ka = new Thread(this::keepalive, "DcsReflector-keepalive");
        ka.setDaemon(true);
        ka.start();
    }

    /** The linked clients as "call module", e.g. "PA1ABC B C" (call 8 with its module, linked module). */
    public List<String> clients() {
        List<String> l = new ArrayList<>();
        for (Client c : clients.values()) l.add(c.call + " " + c.module);
        return l;
    }

    private void receive() {
        byte[] b = new byte[1024];
        while (running) {
            DatagramPacket p = new DatagramPacket(b, b.length);
            try {
                socket.receive(p);
            } catch (IOException e) {
                return;
            }
            SocketAddress from = p.getSocketAddress();
            int len = p.getLength();
            Client c = clients.get(from);
            if (len >= 100 && b[0] == '0' && b[1] == '0' && b[2] == '0' && b[3] == '1') {
                if (c == null) continue;
                c.seen = System.currentTimeMillis();
                for (Map.Entry<SocketAddress, Client> e : clients.entrySet()) {
                    if (!e.getKey().equals(from) && e.getValue().module == c.module) send(b, 100, e.getKey());
                }
            } else if (len == 519) {
                byte[] reply = new byte[14];
                System.arraycopy(b, 0, reply, 0, 10);
                char module = (char) b[9];
                boolean ok = module >= 'A' && module <= 'Z' && modules.indexOf(module) >= 0;
                System.arraycopy((ok ? "ACK" : "NAK").getBytes(StandardCharsets.US_ASCII), 0, reply, 10, 3);
                if (ok) clients.put(from, new Client(new String(b, 0, 9, StandardCharsets.US_ASCII), module));
                send(reply, 14, from);
            } else if ((len == 19 || len == 11) && b[9] == ' ') {
                if (clients.remove(from) == null) continue;
                byte[] reply = new byte[14];
                System.arraycopy(b, 0, reply, 0, 10);
                System.arraycopy("NAK".getBytes(StandardCharsets.US_ASCII), 0, reply, 10, 3);
                send(reply, 14, from);
            } else if (c != null && (len == 9 || len == 15 || len == 17 || len == 19 || len == 22)) {
                c.seen = System.currentTimeMillis();
            }
        }
    }

    private void keepalive() {
        while (running) {
            for (Map.Entry<SocketAddress, Client> e : clients.entrySet()) {
                Client c = e.getValue();
                if (System.currentTimeMillis() - c.seen > 30000) {
                    clients.remove(e.getKey());
                    continue;
                }
                // reflector call(7) + module + ' ' + client call(7) + its module + linked module + 0A 00 20 20
                String s = name + c.module + " " + c.call.substring(0, 7) + c.call.charAt(8) + c.module;
                byte[] k = new byte[22];
                System.arraycopy(s.getBytes(StandardCharsets.US_ASCII), 0, k, 0, 18);
                k[18] = 0x0A;
                k[20] = ' ';
                k[21] = ' ';
                send(k, 22, e.getKey());
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void send(byte[] b, int len, SocketAddress to) {
        try {
            socket.send(new DatagramPacket(b, len, to));
        } catch (IOException ignored) {
        }
    }

    /** Stops everything at once: the reflector falls silent, as a dead one does. */
    @Override
    public void close() {
        running = false;
        socket.close();
    }
}
