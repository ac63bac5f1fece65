// Stand-in for an APRS-IS server (the app's euro.aprs2.net, TCP 14580), for the tests and the start.
// It greets each client with a comment line, takes the login "user CALL pass N vers ...", checks N
// against the public APRS-IS passcode of CALL without SSID and answers "# logresp CALL verified,
// server STANDIN" or "... unverified ...". Every later line a client sends is recorded; send()
// writes a line (e.g. a server comment or a packet) to every connected client.
package standin;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AprsServer implements Closeable {
    private final ServerSocket server;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final LinkedBlockingQueue<String> logins = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();

    public AprsServer(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new java.net.InetSocketAddress(port));
        Thread t = new Thread(this::accept, "AprsServer");
        t.setDaemon(true);
        t.start();
    }

    /** The APRS-IS passcode: the call without SSID, upper case, XORed in pairs into 0x73e2. */
    public static int passcode(String call) {
        String c = call.split("-")[0].toUpperCase();
        int hash = 0x73e2;
        for (int i = 0; i < c.length(); i++)
            hash ^= i % 2 == 0 ? c.charAt(i) << 8 : c.charAt(i);
        return hash & 0x7fff;
    }

    private void accept() {
        try {
            while (true) {
                Socket s = server.accept();
                clients.add(s);
                Thread t = new Thread(() -> serve(s), "AprsServer client");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void serve(Socket s) {
        try {
            write(s, "# aprsc standin");
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String line = in.readLine();
            if (line == null) return;
            String[] w = line.trim().split("\\s+");
            String reply = "# logresp unverified, server STANDIN";
            if (w.length >= 4 && w[0].equals("user") && w[2].equals("pass")) {
                boolean ok = w[3].equals(Integer.toString(passcode(w[1])));
                reply = "# logresp " + w[1] + (ok ? " verified" : " unverified") + ", server STANDIN";
            }
            write(s, reply);
            logins.add(reply);
            while ((line = in.readLine()) != null)
                lines.add(line);
        } catch (IOException e) {
            // client gone
        } finally {
            clients.remove(s);
            try { s.close(); } catch (IOException e) { }
        }
    }

    private static void write(Socket s, String line) throws IOException {
        OutputStream out = s.getOutputStream();
        out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /** The answer given to the next login not yet taken, null on timeout. */
    public String awaitLogin(long timeoutMs) throws InterruptedException {
        return logins.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /** The next line not yet taken that a logged-in client sent, null on timeout. */
    public String await(long timeoutMs) throws InterruptedException {
        return lines.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /** How many clients are connected now. */
    public int connections() {
        return clients.size();
    }

    public void send(String line) {
        for (Socket s : clients) {
            try { write(s, line); } catch (IOException e) { }
        }
    }

    /** Drops every client connection, as a server restart does. */
    public void drop() {
        for (Socket s : clients) {
            try { s.close(); } catch (IOException e) { }
        }
    }

    @Override
    public void close() {
        try { server.close(); } catch (IOException e) { }
        drop();
    }
}
