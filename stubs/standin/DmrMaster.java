package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a DMR master: a BrandMeister master as the app's DMRconnection reaches it and a
 * DMR+ (IPSC2) master as DMRPlus reaches it, written from what those two classes send and expect.
 * Each argument PORT=PASSWORD runs one master on that UDP port (own address: see dmr-netns.sh).
 * A repeater logs in with RPTL and gets RPTACK with a salt; RPTK must carry the SHA-256 of salt and
 * password (else MSTNAK); RPTC (its config) gets RPTACK. Then pings are answered (MSTPING with
 * RPTPONG, RPTPING with MSTPONG), DMRD frames go on to every other logged-in repeater on that port,
 * and RPTCL logs it out. The two dialects differ by the RPTL length: 12 bytes (id as 8 hex digits;
 * salt sent as 8 hex digits; hash in hex) or 8 bytes (binary id, 4 salt bytes, binary hash).
 * Prints "ready" once bound and "closed PORT ID" for each RPTCL; exits when its standard input ends.
 */
public class DmrMaster {

    static class Peer {
        boolean text;
        byte[] id, salt;
        boolean authorised, running;

        long id() {
            return text ? Long.parseLong(new String(id, StandardCharsets.ISO_8859_1), 16)
                    : ((id[0] & 0xFFL) << 24) | ((id[1] & 0xFF) << 16) | ((id[2] & 0xFF) << 8) | (id[3] & 0xFF);
        }
    }

    private static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        for (String a : args) {
            int eq = a.indexOf('=');
            DatagramSocket socket = new DatagramSocket(Integer.parseInt(a.substring(0, eq)));
            String password = a.substring(eq + 1);
            Thread t = new Thread(() -> serve(socket, password), "master-" + socket.getLocalPort());
            t.setDaemon(true);
            t.start();
        }
        System.out.println("ready");
        System.out.flush();
        while (System.in.read() >= 0) {
            // runs until the test that started it goes away
        }
        System.exit(0);
    }

    static void serve(DatagramSocket socket, String password) {
        Map<SocketAddress, Peer> peers = new HashMap<>();
        byte[] buf = new byte[1024];
        try {
            while (true) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                byte[] m = Arrays.copyOf(p.getData(), p.getLength());
                String s = new String(m, StandardCharsets.ISO_8859_1);
                SocketAddress from = p.getSocketAddress();
                Peer peer = peers.get(from);
                if (s.startsWith("RPTL")) {
                    peer = new Peer();
                    peer.text = m.length == 12;
                    peer.id = Arrays.copyOfRange(m, 4, peer.text ? 12 : 8);
                    byte[] salt = new byte[4];
                    random.nextBytes(salt);
                    peer.salt = peer.text ? hex(salt).getBytes(StandardCharsets.ISO_8859_1) : salt;
                    peers.put(from, peer);
                    send(socket, from, "RPTACK", peer.salt);
                } else if (peer == null) {
                    if (!s.startsWith("RPTCL")) send(socket, from, "MSTNAK", new byte[0]);
                } else if (s.startsWith("RPTK")) {
                    byte[] pw = password.getBytes(StandardCharsets.UTF_8);
                    byte[] salted = Arrays.copyOf(peer.salt, peer.salt.length + pw.length);
                    System.arraycopy(pw, 0, salted, peer.salt.length, pw.length);
                    byte[] hash = MessageDigest.getInstance("SHA-256").digest(salted);
                    byte[] want = peer.text ? hex(hash).getBytes(StandardCharsets.ISO_8859_1) : hash;
                    if (Arrays.equals(want, Arrays.copyOfRange(m, 4 + peer.id.length, m.length))) {
                        peer.authorised = true;
                        send(socket, from, "RPTACK", peer.id);
                    } else {
                        peers.remove(from);
                        send(socket, from, "MSTNAK", peer.id);
                    }
                } else if (s.startsWith("RPTCL")) {
                    peers.remove(from);
                    System.out.println("closed " + socket.getLocalPort() + " " + peer.id());
                    System.out.flush();
                } else if (s.startsWith("RPTC") && peer.authorised) {
                    peer.running = true;
                    send(socket, from, "RPTACK", peer.id);
                } else if (!peer.running) {
                    peers.remove(from);
                    send(socket, from, "MSTNAK", peer.id);
                } else if (s.startsWith("MSTPING")) {
                    send(socket, from, "RPTPONG", peer.id);
                } else if (s.startsWith("RPTPING")) {
                    send(socket, from, "MSTPONG", peer.id);
                } else if (s.startsWith("DMRD")) {
                    for (Map.Entry<SocketAddress, Peer> e : peers.entrySet()) {
                        if (e.getValue().running && !e.getKey().equals(from)) {
                            socket.send(new DatagramPacket(m, m.length, e.getKey()));
                        }
                    }
                }
                // anything else (RPTRSSI ...) needs no answer
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void send(DatagramSocket socket, SocketAddress to, String head, byte[] tail) throws IOException {
        byte[] h = head.getBytes(StandardCharsets.ISO_8859_1);
        byte[] m = Arrays.copyOf(h, h.length + tail.length);
        System.arraycopy(tail, 0, m, h.length, tail.length);
        socket.send(new DatagramPacket(m, m.length, to));
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
