// Stand-in for the app's check-for-update server: the real one cannot be reached here.
// Speaks HTTPS with a self-signed certificate for localhost that keytool makes once per run;
// a client trusts it through clientSocketFactory().
// Answers every GET with {"application": {"updateType", "releaseNote"}} when the version code at
// the end of the x-user-agent header ("...;<versionName>/<versionCode>") is older than the
// latest one, else {}. Run: java stubs/server/UpdateServer.java <port> <latestVersionCode>
// [general|force] [releaseNote]. In a test: try (UpdateServer s = UpdateServer.start(...)) {...}
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class UpdateServer implements AutoCloseable {
    private static SSLContext tls;
    private final HttpsServer server;
    private final int latest;
    private final String reply;
    private volatile Map<String, String> lastHeaders;

    private UpdateServer(int port, int latest, String updateType, String releaseNote) throws IOException {
        this.latest = latest;
        String type = "force".equals(updateType) ? "force" : "general";
        String note = releaseNote == null ? "" : releaseNote;
        reply = "{\"application\": {\"updateType\": \"" + type + "\", \"releaseNote\": \"" + escape(note) + "\"}}";
        server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server; port 0 picks a free port (see port()). */
    public static UpdateServer start(int port, int latestVersionCode, String updateType, String releaseNote)
            throws IOException {
        return new UpdateServer(port, latestVersionCode, updateType, releaseNote);
    }

    /** Sockets that trust this server's certificate, e.g. for HttpsURLConnection.setDefaultSSLSocketFactory. */
    public static SSLSocketFactory clientSocketFactory() throws IOException {
        return tls().getSocketFactory();
    }

    private static synchronized SSLContext tls() throws IOException {
        if (tls != null) return tls;
        char[] pass = "changeit".toCharArray();
        File file = File.createTempFile("update-server", ".p12");
        file.delete();
        file.deleteOnExit();
        try {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", "changeit",
                    "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2").inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(file)) {
                store.load(in, pass);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, pass);
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(store);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            return tls = context;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Headers of the last request (names in lower case), or null before the first one. */
    public Map<String, String> lastHeaders() {
        return lastHeaders;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> headers = new HashMap<>();
        for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
            headers.put(e.getKey().toLowerCase(), e.getValue().isEmpty() ? "" : e.getValue().get(0));
        }
        lastHeaders = headers;
        Integer code = versionCode(headers.get("x-user-agent"));
        String body = code != null && code < latest ? reply : "{}";
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " x-user-agent="
                + headers.get("x-user-agent") + " x-uuid=" + headers.get("x-uuid") + " -> " + body);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The number after the last '/', or null if missing or not a number. */
    static Integer versionCode(String userAgent) {
        if (userAgent == null) return null;
        try {
            return Integer.valueOf(userAgent.substring(userAgent.lastIndexOf('/') + 1).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: UpdateServer <port> <latestVersionCode> [general|force] [releaseNote]");
            System.exit(2);
        }
        UpdateServer s = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                args.length > 2 ? args[2] : "general", args.length > 3 ? args[3] : "");
        System.out.println("UpdateServer on port " + s.port() + ", latest version code " + args[1]);
    }
}
