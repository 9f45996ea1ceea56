/*
 * Stand-in for the update and licence server the app names (https://appserver.example/api/...):
 * a small HTTPS server on 127.0.0.1:443. The test JVM resolves appserver.example to this machine
 * (jdk.net.hosts.file) and trusts the certificate made at build time (javax.net.ssl.trustStore).
 * Update checks are answered from a folder of releases (system property appserver.releases,
 * default target/appserver/releases): <releases>/<app id>/<version>.apk, with the changes of a
 * release in <version>.<locale>.txt, one change a line. The newest release is offered and its APK
 * served. Licence requests are always refused.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AppServer {
    static HttpsServer server;
    /** The query of the last licence request. */
    public static volatile String lastLicensingQuery;

    public static File releases() {
        return new File(System.getProperty("appserver.releases", "target/appserver/releases"));
    }

    public static synchronized void ensureStarted() throws Exception {
        if (server != null) {
            return;
        }
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/api/update/app/", AppServer::update);
        s.createContext("/api/download/", AppServer::download);
        s.createContext("/api/licensing/", AppServer::licensing);
        s.start();
        server = s;
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Compares dotted versions number by number, e.g. 1.2.10 after 1.2.9. */
    static int compare(String a, String b) {
        String[] x = a.split("[.-]");
        String[] y = b.split("[.-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0";
            String q = i < y.length ? y[i] : "0";
            int c = p.matches("\\d+") && q.matches("\\d+") ? Long.compare(Long.parseLong(p), Long.parseLong(q)) : p.compareTo(q);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    static String newest(File dir) {
        String best = null;
        File[] apks = dir.listFiles((d, n) -> n.endsWith(".apk"));
        if (apks != null) {
            for (File f : apks) {
                String v = f.getName().substring(0, f.getName().length() - 4);
                if (best == null || compare(v, best) > 0) {
                    best = v;
                }
            }
        }
        return best;
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void update(HttpExchange ex) throws IOException {
        String id = ex.getRequestURI().getPath().substring("/api/update/app/".length());
        File dir = new File(releases(), id);
        String version = newest(dir);
        if (version == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        StringBuilder changes = new StringBuilder();
        File[] notes = dir.listFiles((d, n) -> n.startsWith(version + ".") && n.endsWith(".txt"));
        for (int i = 0; notes != null && i < notes.length; i++) {
            String name = notes[i].getName();
            String locale = name.substring(version.length() + 1, name.length() - 4);
            StringBuilder lines = new StringBuilder();
            for (String line : Files.readAllLines(notes[i].toPath(), StandardCharsets.UTF_8)) {
                lines.append(lines.length() == 0 ? "" : ",").append(quote(line));
            }
            changes.append(changes.length() == 0 ? "" : ",").append(quote(locale)).append(":[").append(lines).append("]");
        }
        String json = "{\"update\":{\"version\":" + quote(version)
                + ",\"time\":" + new File(dir, version + ".apk").lastModified()
                + ",\"package\":" + quote("https://appserver.example/api/download/" + id + "/" + version + ".apk")
                + ",\"recentChanges\":{" + changes + "}}}";
        send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    static void download(HttpExchange ex) throws IOException {
        File f = new File(releases(), ex.getRequestURI().getPath().substring("/api/download/".length()));
        if (!f.isFile() || !f.getCanonicalPath().startsWith(releases().getCanonicalPath())) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(f.toPath()));
    }

    static void licensing(HttpExchange ex) throws IOException {
        lastLicensingQuery = ex.getRequestURI().getPath() + "?" + ex.getRequestURI().getQuery();
        String json = "{\"license\":{\"version\":\"0\",\"responseCode\":0,\"timestamp\":0,\"package\":\"\"}}";
        send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }
}
