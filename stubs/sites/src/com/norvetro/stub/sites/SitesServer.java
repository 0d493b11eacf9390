// Stand-in for the music sites the app talks to: muzofond.fm, z1.fm, minus1.ru (with
// dl.minus1.ru), vk.com, m.vk.com, api.vk.com and oauth.vk.com, which can't be had here.
// Test side only, not part of the app.
package com.norvetro.stub.sites;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * One small local server standing in for the sites. The app keeps its own URLs: the server is
 * an HTTP proxy on 127.0.0.1 that the JVM is told to use (http.proxyHost/Port,
 * https.proxyHost/Port), and it trusts the server's certificate (javax.net.ssl.trustStore).
 * A CONNECT to a stand-in host is answered with 200 and then served over TLS with a certificate
 * made at start for all those hosts; plain {@code GET http://host/path} proxy requests are
 * served as they are. Pages and files come from {@code <data>/<host>/<path>}; see
 * {@link SiteAnswers} for the computed answers.
 *
 * <p>Set the properties before the app builds its OkHttpClient (OkHttp reads the trust store
 * when the client is built); the default socket factory of HttpsURLConnection is set too, so
 * it trusts the server even if the JVM's default SSL context was made earlier.
 */
public final class SitesServer {

    /** The data folder setting; relative to the working directory. */
    public static final String DATA_PROPERTY = "sites.data";
    public static final String DEFAULT_DATA = "stubs/sites/data";

    /** The hosts served; each one's subdomains too (e.g. dl.minus1.ru). */
    public static final String[] HOSTS = {
            "muzofond.fm", "z1.fm", "minus1.ru", "vk.com", "m.vk.com", "api.vk.com", "oauth.vk.com"
    };

    private static final String[] PROXY_PROPERTIES = {
            "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort",
            "http.nonProxyHosts", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword",
            "javax.net.ssl.trustStoreType"
    };

    private final File dataDir;
    private final ServerSocket serverSocket;
    private final SSLSocketFactory tlsFactory;
    private final SSLSocketFactory clientFactory;
    private final Certificates certificates;
    private final SiteAnswers answers;
    private final ExecutorService pool;
    private final Set<Socket> open = Collections.newSetFromMap(new ConcurrentHashMap<Socket, Boolean>());
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private final Map<String, String> savedProperties = new HashMap<>();
    private SSLSocketFactory savedDefaultFactory;
    private volatile boolean running = true;

    private SitesServer(File dataDir) throws IOException {
        this.dataDir = dataDir.getAbsoluteFile();
        this.certificates = Certificates.get();
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(certificates.keyStore)) {
                keys.load(in, Certificates.PASSWORD.toCharArray());
            }
            // The first TLS provider: the JDK's, or Conscrypt where a test run (Robolectric) has put
            // it first, as the JDK's TLS classes then fail to start.
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, Certificates.PASSWORD.toCharArray());
            SSLContext server = SSLContext.getInstance("TLS");
            server.init(kmf.getKeyManagers(), null, null);
            tlsFactory = server.getSocketFactory();

            KeyStore trust = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(certificates.trustStore)) {
                trust.load(in, Certificates.PASSWORD.toCharArray());
            }
            SSLContext client = SSLContext.getInstance("TLS");
            client.init(null, trustManagers(trust), null);
            clientFactory = client.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IOException("TLS set-up failed", e);
        }
        answers = new SiteAnswers(this.dataDir);
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "sites-stand-in");
            t.setDaemon(true);
            return t;
        });
    }

    /** Starts with the data folder named by {@value #DATA_PROPERTY} (default {@value #DEFAULT_DATA}). */
    public static SitesServer start() throws IOException {
        return start(new File(System.getProperty(DATA_PROPERTY, DEFAULT_DATA)));
    }

    /** Starts the server on a free port and points the JVM's proxy and trust settings at it. */
    public static SitesServer start(File dataDir) throws IOException {
        SitesServer server = new SitesServer(dataDir);
        server.pool.execute(server::acceptLoop);
        server.install();
        return server;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public File getDataDir() {
        return dataDir;
    }

    /** The PKCS12 trust store (password {@value Certificates#PASSWORD}) holding the certificate. */
    public File getTrustStore() {
        return certificates.trustStore;
    }

    /** A socket factory that trusts the server. */
    public SSLSocketFactory getClientSocketFactory() {
        return clientFactory;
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

    /** Stops serving and puts back the JVM settings that start changed. */
    public void stop() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Socket s : open) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        pool.shutdownNow();
        synchronized (SitesServer.class) {
            for (String name : PROXY_PROPERTIES) {
                String old = savedProperties.get(name);
                if (old == null) System.clearProperty(name);
                else System.setProperty(name, old);
            }
            if (savedDefaultFactory != null) HttpsURLConnection.setDefaultSSLSocketFactory(savedDefaultFactory);
        }
    }

    private void install() {
        synchronized (SitesServer.class) {
            for (String name : PROXY_PROPERTIES) savedProperties.put(name, System.getProperty(name));
            String port = String.valueOf(getPort());
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", port);
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", port);
            System.setProperty("http.nonProxyHosts", "localhost|127.*");
            System.setProperty("javax.net.ssl.trustStore", certificates.trustStore.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", Certificates.PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            savedDefaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
            HttpsURLConnection.setDefaultSSLSocketFactory(clientFactory);
        }
    }

    /** Trusts the stand-in's certificate only: every https request goes to the stand-in. */
    private static TrustManager[] trustManagers(KeyStore own) throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(own);
        return factory.getTrustManagers();
    }

    /** True for a stand-in host or one of its subdomains. */
    static boolean isServed(String host) {
        for (String h : HOSTS) {
            if (host.equals(h) || host.endsWith("." + h)) return true;
        }
        return false;
    }

    private void acceptLoop() {
        while (running) {
            try {
                final Socket socket = serverSocket.accept();
                open.add(socket);
                pool.execute(() -> {
                    try {
                        serve(socket);
                    } finally {
                        open.remove(socket);
                        try {
                            socket.close();
                        } catch (IOException ignored) {
                        }
                    }
                });
            } catch (IOException e) {
                if (running) e.printStackTrace();
            } catch (RuntimeException e) {
                // The pool is shut down while stopping.
                if (running) throw e;
            }
        }
    }

    private void serve(Socket socket) {
        try {
            socket.setSoTimeout(60000);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            Request first = readRequest(in, "http", null);
            if (first == null) return;
            if ("CONNECT".equals(first.method)) {
                String host = first.target;
                int port = 443;
                int colon = host.lastIndexOf(':');
                if (colon > 0) {
                    port = Integer.parseInt(host.substring(colon + 1));
                    host = host.substring(0, colon);
                }
                host = host.toLowerCase(Locale.ROOT);
                if (!isServed(host)) {
                    out.write(("HTTP/1.1 403 Not a stand-in host\r\nContent-Length: 0\r\n"
                            + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    return;
                }
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                SSLSocket tls = (SSLSocket) tlsFactory.createSocket(socket, host, port, true);
                open.add(tls);
                try {
                    tls.setUseClientMode(false);
                    tls.startHandshake();
                    InputStream tin = tls.getInputStream();
                    OutputStream tout = tls.getOutputStream();
                    Request request;
                    while (running && (request = readRequest(tin, "https", host)) != null) {
                        if (!answer(request, tout)) break;
                    }
                } finally {
                    open.remove(tls);
                    tls.close();
                }
                return;
            }
            Request request = first;
            while (request != null) {
                if (!answer(request, out)) break;
                request = running ? readRequest(in, "http", null) : null;
            }
        } catch (SocketException ignored) {
            // Closed by the client or by stop().
        } catch (IOException e) {
            if (running && !(e instanceof java.net.SocketTimeoutException)
                    && !(e instanceof javax.net.ssl.SSLException)) {
                e.printStackTrace();
            }
        }
    }

    /** Writes the answer; false when the connection must close afterwards. */
    private boolean answer(Request request, OutputStream out) throws IOException {
        requests.add(request);
        Answer answer;
        if (request.host == null || !isServed(request.host)) {
            answer = Answer.text(502, "Not a stand-in host: " + request.host);
        } else {
            try {
                answer = answers.answer(request);
            } catch (RuntimeException e) {
                e.printStackTrace();
                answer = Answer.text(500, "Stand-in error: " + e);
            }
        }
        boolean close = "close".equalsIgnoreCase(request.header("connection"))
                || "HTTP/1.0".equals(request.version);
        answer.write(out, request.host, "HEAD".equals(request.method), close);
        return !close;
    }

    /** Reads one request (line, headers, body); null at the end of the stream. */
    static Request readRequest(InputStream in, String scheme, String tunnelHost) throws IOException {
        String line = readLine(in);
        while (line != null && line.isEmpty()) line = readLine(in);
        if (line == null) return null;
        String[] parts = line.split(" ");
        if (parts.length < 3) throw new IOException("Bad request line: " + line);
        Request request = new Request();
        request.method = parts[0];
        request.target = parts[1];
        request.version = parts[2];
        String header;
        while ((header = readLine(in)) != null && !header.isEmpty()) {
            int colon = header.indexOf(':');
            if (colon <= 0) continue;
            String name = header.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = header.substring(colon + 1).trim();
            String old = request.headers.get(name);
            request.headers.put(name, old == null ? value : old + ("cookie".equals(name) ? "; " : ", ") + value);
        }
        if ("CONNECT".equals(request.method)) return request;

        String target = request.target;
        if (target.startsWith("http://") || target.startsWith("https://")) {
            int schemeEnd = target.indexOf("://");
            request.scheme = target.substring(0, schemeEnd);
            int pathStart = target.indexOf('/', schemeEnd + 3);
            String authority = pathStart < 0 ? target.substring(schemeEnd + 3) : target.substring(schemeEnd + 3, pathStart);
            request.host = stripPort(authority);
            target = pathStart < 0 ? "/" : target.substring(pathStart);
        } else {
            request.scheme = scheme;
            String hostHeader = request.header("host");
            request.host = hostHeader != null ? stripPort(hostHeader) : tunnelHost;
        }
        if (request.host != null) request.host = request.host.toLowerCase(Locale.ROOT);
        int q = target.indexOf('?');
        request.rawPath = q < 0 ? target : target.substring(0, q);
        request.query = q < 0 ? "" : target.substring(q + 1);
        request.path = decodePath(request.rawPath);
        parseForm(request.query, request.params);

        String length = request.header("content-length");
        if (length != null) {
            request.body = readFully(in, Integer.parseInt(length.trim()));
        } else if ("chunked".equalsIgnoreCase(request.header("transfer-encoding"))) {
            request.body = readChunked(in);
        }
        String type = request.header("content-type");
        if (request.body.length > 0 && type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(request.body, StandardCharsets.UTF_8), request.params);
        }
        return request;
    }

    private static String stripPort(String authority) {
        int colon = authority.lastIndexOf(':');
        return colon > 0 && authority.indexOf(']') < colon ? authority.substring(0, colon) : authority;
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decodeForm(name), decodeForm(value));
        }
    }

    private static String decodeForm(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            return s;
        }
    }

    /** Percent-decodes a path as UTF-8; '+' stays '+'. */
    static String decodePath(String raw) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] src = raw.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < src.length; i++) {
            if (src[i] == '%' && i + 2 < src.length) {
                int hi = Character.digit(src[i + 1], 16);
                int lo = Character.digit(src[i + 2], 16);
                if (hi >= 0 && lo >= 0) {
                    bytes.write(hi * 16 + lo);
                    i += 2;
                    continue;
                }
            }
            bytes.write(src[i]);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') break;
            if (c != '\r') line.write(c);
            if (line.size() > 65536) throw new IOException("Line too long");
        }
        if (c == -1 && line.size() == 0) return null;
        // Request lines and headers are taken as UTF-8 (plain ASCII from the usual clients).
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] body = new byte[length];
        int read = 0;
        while (read < length) {
            int n = in.read(body, read, length - read);
            if (n == -1) throw new IOException("Body cut short");
            read += n;
        }
        return body;
    }

    private static byte[] readChunked(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        while (true) {
            String size = readLine(in);
            if (size == null) throw new IOException("Chunked body cut short");
            int semicolon = size.indexOf(';');
            int length = Integer.parseInt((semicolon < 0 ? size : size.substring(0, semicolon)).trim(), 16);
            if (length == 0) {
                String trailer;
                while ((trailer = readLine(in)) != null && !trailer.isEmpty()) {
                    // trailers are dropped
                }
                return body.toByteArray();
            }
            body.write(readFully(in, length));
            readLine(in);
        }
    }

    /** A request the stand-in received. Header names are lower case. */
    public static final class Request {
        String method;
        String target;
        String version;
        String scheme;
        String host;
        String rawPath;
        String path;
        String query = "";
        final Map<String, String> headers = new LinkedHashMap<>();
        /** Query parameters, then form fields of a form body (decoded). */
        final Map<String, String> params = new LinkedHashMap<>();
        byte[] body = new byte[0];

        public String getMethod() {
            return method;
        }

        public String getHost() {
            return host;
        }

        /** The decoded path, e.g. "/search/песня". */
        public String getPath() {
            return path;
        }

        /** The raw query string, without '?'; "" when there is none. */
        public String getQuery() {
            return query;
        }

        /** The full URL as the app asked for it (scheme, host, raw path and query). */
        public String getUrl() {
            return scheme + "://" + host + rawPath + (query.isEmpty() ? "" : "?" + query);
        }

        /** A header by name (any case); repeated headers are joined. */
        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        public Map<String, String> getHeaders() {
            return Collections.unmodifiableMap(headers);
        }

        /** A query parameter or form field. */
        public String param(String name) {
            return params.get(name);
        }

        public Map<String, String> getParams() {
            return Collections.unmodifiableMap(params);
        }

        public byte[] getBody() {
            return body.clone();
        }

        @Override
        public String toString() {
            return method + " " + getUrl();
        }
    }
}
