// Stand-in for the list servers the app fetches from at start (host lists, YSF list, BM and DMR+
// master lists) and for the BrandMeister user lookup. Plain HTTP on port 80 and HTTPS on port 443
// (key stubs/standin-key.p12), both answering the same way: a GET of /some/path returns the file
// dataDir/some/path; /user_query.php?id=N looks N up in the users file (lines "id,call,name,language";
// N matches the id, or the call, as Fusion stations are looked up by call) and returns
// [{"ID":..,"Call":..,"Name":..,"Language":..}]. Anything it does not have is a 404.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ListServer {
    private final File dataDir;
    private final File users;
    private HttpServer http;
    private HttpsServer https;

    public ListServer(File dataDir, File users) {
        this.dataDir = dataDir;
        this.users = users;
    }

    public void start() throws Exception {
        http = HttpServer.create(new InetSocketAddress(80), 0);
        http.createContext("/", this::handle);
        http.start();

        char[] pw = "standin".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/standin-key.p12")) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        https.start();
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = null;
        if (path.equals("/user_query.php")) {
            String q = ex.getRequestURI().getRawQuery();
            if (q != null && q.startsWith("id=")) body = lookup(URLDecoder.decode(q.substring(3), "UTF-8").trim());
        } else {
            File f = new File(dataDir, path);
            if (f.isFile()) body = Files.readAllBytes(f.toPath());
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    private byte[] lookup(String id) throws IOException {
        for (String line : Files.readAllLines(users.toPath(), StandardCharsets.UTF_8)) {
            String[] u = line.split(",", -1);
            if (line.startsWith("#") || u.length < 4) continue;
            // an id is a number: "02040001" is user 2040001
            if (u[0].equals(id.replaceFirst("^0+", "")) || u[1].equalsIgnoreCase(id)) {
                String json = "[{\"ID\":" + u[0] + ",\"Call\":\"" + u[1] + "\",\"Name\":\"" + u[2]
                        + "\",\"Language\":\"" + u[3] + "\"}]";
                return json.getBytes(StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
