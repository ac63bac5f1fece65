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
 * Stand-in for a YSF reflector (one UDP port), written from what the app's YSFconnection sends and
 * reads. "YSFP" + call (10) links the sender and is answered "YSFP" + the reflector name (10);
 * "YSFS" is answered with the status "YSFS" + id (5) + name (16) + description (14) + count of
 * linked stations (3); "YSFU" unlinks. A 155-byte "YSFD" frame (gateway, source and destination
 * calls, 10 each, then the Fusion frame) from a linked station goes unchanged to every other one.
 */
public class YsfReflector {

    private final DatagramSocket socket;
    private final String id, name, description;
    private final Map<SocketAddress, String> clients = new LinkedHashMap<>();

    public YsfReflector(int port, String id, String name, String description) throws IOException {
        this.id = id;
        this.name = name;
        this.description = description;
        socket = new DatagramSocket(port);
        Thread t = new Thread(this::serve, "YsfReflector");
        t.setDaemon(true);
        t.start();
    }

    /** The calls of the linked stations. */
    public synchronized List<String> linked() {
        return new ArrayList<>(clients.values());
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
                if (p.getLength() == 14 && text.startsWith("YSFP")) {
                    synchronized (this) {
                        clients.put(from, text.substring(4).trim());
                    }
                    send("YSFP" + pad(name, 10), from);
                } else if (text.equals("YSFS")) {
                    int count;
                    synchronized (this) {
                        count = clients.size();
                    }
                    send("YSFS" + pad(id, 5) + pad(name, 16) + pad(description, 14) + String.format("%03d", count), from);
                } else if (text.equals("YSFU")) {
                    synchronized (this) {
                        clients.remove(from);
                    }
                } else if (p.getLength() == 155 && text.startsWith("YSFD")) {
                    List<SocketAddress> to = new ArrayList<>();
                    synchronized (this) {
                        if (!clients.containsKey(from)) continue;
                        for (SocketAddress a : clients.keySet()) if (!a.equals(from)) to.add(a);
                    }
                    for (SocketAddress a : to) socket.send(new DatagramPacket(buf, 155, a));
                }
            } catch (IOException e) {
                return; // closed
            }
        }
    }

    private void send(String text, SocketAddress to) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.ISO_8859_1);
        socket.send(new DatagramPacket(b, b.length, to));
    }

    private static String pad(String s, int len) {
        return String.format("%-" + len + "s", s).substring(0, len);
    }
}
