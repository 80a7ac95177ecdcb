// Stand-in for the outside hosts that the app's code names (the police feed host, the feed
// search service and the ad-parameters server), none of which can be reached here. One loopback
// HTTP proxy: a request for http://host/path goes to the stand-in registered for host, and a
// CONNECT host:443 tunnel is answered with TLS under the certificate in stubs/standin-tls.p12,
// then the same way. start() points this JVM's proxy and TLS settings at it; the code's urls
// stay as they are.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public final class StandInServer {

    public interface Host {
        /** query is the raw query string or null; body is the request body as text. */
        Response handle(String method, String path, String query, String body);
    }

    public static final class Response {
        final int status;
        final String type;
        final String body;

        public Response(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static final Map<String, Host> hosts = new ConcurrentHashMap<>();
    private static ServerSocket server;
    private static SSLContext tls;

    private StandInServer() {
    }

    /** Starts the proxy once per JVM, with the feed host, feed search and ad-parameters stand-ins. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        hosts.put("polisen.se", FeedHost.INSTANCE);
        hosts.put("cloud.feedly.com", FeedSearchService.INSTANCE);
        hosts.put("server.example", AdParametersServer.INSTANCE);
        tls = loadTls("stubs/standin-tls.p12", "standin".toCharArray());
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(StandInServer::acceptLoop, "stand-in proxy");
        acceptor.setDaemon(true);
        acceptor.start();
        String port = String.valueOf(server.getLocalPort());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    private static SSLContext loadTls(String file, char[] password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    private static void acceptLoop() {
        while (true) {
            try {
                Socket socket = server.accept();
                Thread worker = new Thread(() -> serve(socket), "stand-in request");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            String[] requestLine = readLine(in).split(" ");
            // A request line of fewer than three words closes the connection with no reply, where
            // HTTP has a server answer 400.
            if (requestLine.length < 3) {
                return;
            }
            if (requestLine[0].equals("CONNECT")) {
                readHeaders(in);
                String host = requestLine[1].split(":")[0];
                OutputStream out = s.getOutputStream();
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(s, host, s.getPort(), true);
                secure.setUseClientMode(false);
                InputStream tunnel = secure.getInputStream();
                String[] inner = readLine(tunnel).split(" ");
                answer(secure.getOutputStream(), host, inner[0], URI.create(inner[1]), tunnel);
                secure.close();
            } else {
                URI uri = URI.create(requestLine[1]);
                answer(s.getOutputStream(), uri.getHost(), requestLine[0], uri, in);
            }
        } catch (IOException | RuntimeException e) {
            // The client sees the connection closed.
        }
    }

    private static void answer(OutputStream out, String host, String method, URI uri, InputStream in) throws IOException {
        // Only a Content-Length body is read; a chunked body, which HTTP/1.1 hosts must accept,
        // stays unread and the host is handed an empty body.
        int length = readHeaders(in);
        byte[] body = new byte[length];
        for (int read = 0; read < length; ) {
            int n = in.read(body, read, length - read);
            if (n < 0) {
                break;
            }
            read += n;
        }
        // An unregistered host gets 502 from here and is never connected to.
        Host target = host == null ? null : hosts.get(host.toLowerCase(Locale.ROOT));
        Response response = target == null
                ? new Response(502, "text/plain", "Unknown host " + host)
                : target.handle(method, uri.getRawPath(), uri.getRawQuery(), new String(body, StandardCharsets.UTF_8));
        byte[] bytes = response.body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + response.status + " Stand-in\r\nContent-Type: " + response.type
                + "; charset=utf-8\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    /** Reads header lines up to the blank one and returns the Content-Length (0 when absent). */
    private static int readHeaders(InputStream in) throws IOException {
        int length = 0;
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            if (line.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        return length;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("ISO-8859-1");
    }
}
