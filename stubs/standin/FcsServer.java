package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for an FCS Fusion server (FCSnnn.xreflector.net, UDP 62500), written from what the app's
 * FCSconnection sends and reads. A 25-byte "PING" + call (6) + room name (8, e.g. "FCS00142") links
 * the sender to that room and is answered "ONLINE"; the 100-byte login text is taken as it comes;
 * "CLOSE" (11 bytes) unlinks. A 130-byte data frame (120 bytes of Fusion frame, then the room name)
 * from a linked client goes to every other client of the same room, with the sender's call written
 * at 121..126, where the app reads the caller.
 */
public class FcsServer {

    private final DatagramSocket socket;
    private final Map<SocketAddress, String[]> clients = new LinkedHashMap<>(); // {call, room}

    public FcsServer(int port) throws IOException {
        socket = new DatagramSocket(port);
        Thread t = new Thread(this::serve, "FcsServer");
        t.setDaemon(true);
        t.start();
    }

    /** Call and room name of each linked client, e.g. "ZZ1AAA FCS00142". */
    public synchronized List<String> linked() {
        List<String> l = new ArrayList<>();
        for (String[] c : clients.values()) l.add(c[0] + " " + c[1]);
        return l;
    }

    public void close() {
        socket.close();
    }

    private void serve() {
        byte[] buf = new byte[200];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
                String text = new String(buf, 0, p.getLength(), StandardCharsets.ISO_8859_1);
                SocketAddress from = p.getSocketAddress();
                if (p.getLength() == 25 && text.startsWith("PING")) {
                    synchronized (this) {
                        clients.put(from, new String[]{text.substring(4, 10), text.substring(10, 18)});
                    }
                    send("ONLINE".getBytes(StandardCharsets.ISO_8859_1), from);
                } else if (text.startsWith("CLOSE")) {
                    synchronized (this) {
                        clients.remove(from);
                    }
                } else if (p.getLength() == 130) {
                    relay(buf, from);
                }
            } catch (IOException e) {
                return; // closed
            }
        }
    }

    private void relay(byte[] frame, SocketAddress from) throws IOException {
        List<SocketAddress> to = new ArrayList<>();
        byte[] out = new byte[130];
        System.arraycopy(frame, 0, out, 0, 130);
        synchronized (this) {
            String[] sender = clients.get(from);
            if (sender == null) return;
            System.arraycopy(sender[0].getBytes(StandardCharsets.ISO_8859_1), 0, out, 121, 6);
            for (Map.Entry<SocketAddress, String[]> c : clients.entrySet()) {
                if (!c.getKey().equals(from) && c.getValue()[1].equals(sender[1])) to.add(c.getKey());
            }
        }
        for (SocketAddress a : to) send(out, a);
    }

    private void send(byte[] data, SocketAddress to) throws IOException {
        socket.send(new DatagramPacket(data, data.length, to));
    }
}
