// Stand-in for the music sites the app talks to: muzofond.fm, z1.fm, minus1.ru (with
// dl.minus1.ru), vk.com, m.vk.com and api.vk.com, which can't be had here.
// Test side only, not part of the app.
package com.norvetro.stub.sites;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * An HTTP proxy on 127.0.0.1 that the JVM is told to use; a CONNECT is answered over TLS with a
 * certificate for the sites, which the JVM is told to trust. Answers come from {@link SiteAnswers}.
 */
public final class SitesServer {

    /** The hosts served; each one's subdomains too (e.g. dl.minus1.ru). */
    static final String[] HOSTS = {"muzofond.fm", "z1.fm", "minus1.ru", "vk.com", "m.vk.com", "api.vk.com"};

    private final File dataDir;
    private final ServerSocket serverSocket;
    private final SSLSocketFactory tlsFactory;
    private final SiteAnswers answers;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "sites-stand-in");
        t.setDaemon(true);
        return t;
    });
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

    private SitesServer(File dataDir) throws IOException, GeneralSecurityException {
        this.dataDir = dataDir.getAbsoluteFile();
        Certificates certificates = Certificates.make();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(certificates.keyStore), Certificates.PASSWORD.toCharArray());
        SSLContext server = SSLContext.getInstance("TLS");
        server.init(kmf.getKeyManagers(), null, null);
        tlsFactory = server.getSocketFactory();

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load(certificates.trustStore));
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, tmf.getTrustManagers(), null);
        // DownloadService's HttpsURLConnection may come after the JVM's default SSL context was made.
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());

        answers = new SiteAnswers(this.dataDir);
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        String port = String.valueOf(serverSocket.getLocalPort());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        System.setProperty("http.nonProxyHosts", "localhost|127.*");
        // OkHttp reads the trust store when the app builds its client.
        System.setProperty("javax.net.ssl.trustStore", certificates.trustStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", Certificates.PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** Starts with the data folder named by the property "sites.data" (default stubs/sites/data). */
    public static SitesServer start() throws IOException {
        try {
            final SitesServer server = new SitesServer(new File(System.getProperty("sites.data", "stubs/sites/data")));
            server.pool.execute(server::acceptLoop);
            return server;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static KeyStore load(File file) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, Certificates.PASSWORD.toCharArray());
        }
        return store;
    }

    public File getDataDir() {
        return dataDir;
    }

    /** The requests served so far, oldest first. */
    public List<Request> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void clearRequests() {
        requests.clear();
    }

    private void acceptLoop() {
        while (true) {
            try {
                final Socket socket = serverSocket.accept();
                pool.execute(() -> serve(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            Request first = readRequest(s.getInputStream(), "http", null);
            if (first == null) return;
            if (!"CONNECT".equals(first.method)) {
                for (Request r = first; r != null; r = readRequest(s.getInputStream(), "http", null)) {
                    answer(r, s.getOutputStream());
                }
                return;
            }
            String host = first.target.substring(0, first.target.lastIndexOf(':')).toLowerCase(Locale.ROOT);
            OutputStream out = s.getOutputStream();
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            // The tunnel presents the self-signed certificate from Certificates for whatever host
            // the CONNECT named, so a client only accepts it through the trust settings made in
            // the constructor, not through the usual public certificate authorities.
            try (SSLSocket tls = (SSLSocket) tlsFactory.createSocket(s, host, 443, true)) {
                tls.setUseClientMode(false);
                Request r;
                while ((r = readRequest(tls.getInputStream(), "https", host)) != null) {
                    answer(r, tls.getOutputStream());
                }
            }
        } catch (IOException ignored) {
            // Closed by the client.
        }
    }

    private void answer(Request request, OutputStream out) throws IOException {
        requests.add(request);
        answers.answer(request).write(out);
    }

    /** Reads one request; null at the end of the stream. */
    private static Request readRequest(InputStream in, String scheme, String tunnelHost) throws IOException {
        String line = readLine(in);
        // An empty line before a request ends the connection here, whereas HTTP/1.1 lets a server
        // skip a stray empty line before the request line and go on reading.
        if (line == null || line.isEmpty()) return null;
        String[] parts = line.split(" ");
        Request request = new Request();
        request.method = parts[0];
        request.target = parts[1];
        String header;
        while ((header = readLine(in)) != null && !header.isEmpty()) {
            int colon = header.indexOf(':');
            request.headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
        }
        if ("CONNECT".equals(request.method)) return request;

        // Through the tunnel the target is a path; a plain proxy request names the whole URL.
        String target = request.target;
        request.scheme = scheme;
        request.host = tunnelHost;
        if (tunnelHost == null) {
            int start = target.indexOf("://") + 3;
            int slash = target.indexOf('/', start);
            request.host = target.substring(start, slash).toLowerCase(Locale.ROOT);
            target = target.substring(slash);
        }
        int q = target.indexOf('?');
        request.rawPath = q < 0 ? target : target.substring(0, q);
        request.query = q < 0 ? "" : target.substring(q + 1);
        request.path = decode(request.rawPath);
        parseForm(request.query, request.params);

        String length = request.header("content-length");
        if (length != null) {
            // Only a body announced by content-length is read here; unlike a full HTTP/1.1 server,
            // a body sent with chunked transfer encoding is not decoded, so its bytes stay in the
            // stream and are read as the next request line.
            byte[] body = new byte[Integer.parseInt(length)];
            for (int read = 0; read < body.length; ) {
                int n = in.read(body, read, body.length - read);
                if (n == -1) throw new IOException("Body cut short");
                read += n;
            }
            parseForm(new String(body, StandardCharsets.UTF_8), request.params);
        }
        return request;
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') line.write(c);
        }
        if (c == -1 && line.size() == 0) return null;
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    /** A request the stand-in received. Header names are lower case. */
    public static final class Request {
        String method;
        String target;
        String scheme;
        String host;
        String rawPath;
        String path;
        String query;
        final Map<String, String> headers = new HashMap<>();
        /** Query parameters, then the fields of a form body (decoded). */
        final Map<String, String> params = new HashMap<>();

        public String getHost() {
            return host;
        }

        /** The decoded path, e.g. "/search/песня". */
        public String getPath() {
            return path;
        }

        /** The URL as the app asked for it. */
        public String getUrl() {
            return scheme + "://" + host + rawPath + (query.isEmpty() ? "" : "?" + query);
        }

        public String header(String name) {
            return headers.get(name);
        }

        /** A query parameter or form field. */
        public String param(String name) {
            return params.get(name);
        }
    }
}
