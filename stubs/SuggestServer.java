/*
 * Serves one tunnelled HTTPS request per connection. The first head must be a CONNECT, which gets
 * a 200 reply; the same socket is then wrapped as the TLS server side, and the request's q value
 * picks the phrases for a single XML reply line. Any other first head, or a read error, just
 * closes that connection, and the loop waits for the next one.
 */
package stubs;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Stand-in for the search-suggestion service, which can't be reached here. It listens on
 * 127.0.0.1 and is reached as the JVM's HTTPS proxy (https.proxyHost, https.proxyPort), so the
 * browser's fixed address stays: it accepts the CONNECT, then speaks TLS itself with the
 * certificate for google.com in stubs/suggest.p12 (password "stubpass"), which the browser's JVM
 * is given as its trust store. Each request for /complete/search?output=toolbar&q=QUERY gets one
 * line holding a data="..." entry for every phrase of its list that starts with the query.
 * Run: java stubs/SuggestServer.java PORT PHRASES_FILE (one phrase a line), from the project root.
 */
public final class SuggestServer {

    public static final String KEY_STORE = "stubs/suggest.p12";
    public static final String KEY_STORE_PASSWORD = "stubpass";

    private SuggestServer() {
    }

    /** Answers one connection at a time on a daemon thread until the returned socket is closed. */
    public static ServerSocket start(int port, final List<String> phrases) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keys.load(in, KEY_STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, KEY_STORE_PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        final SSLSocketFactory factory = tls.getSocketFactory();
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket client = server.accept()) {
                    answer(client, factory, phrases);
                } catch (IOException ignored) {
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    private static void answer(Socket client, SSLSocketFactory factory, List<String> phrases) throws IOException {
        if (!readHead(client.getInputStream()).startsWith("CONNECT ")) return;
        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        try (SSLSocket tunnel = (SSLSocket) factory.createSocket(client, null, client.getPort(), false)) {
            tunnel.setUseClientMode(false);
            // "GET /complete/search?output=toolbar&q=ca HTTP/1.1"
            String target = readHead(tunnel.getInputStream()).split(" ")[1];
            String query = "";
            int start = target.indexOf('?');
            for (String pair : start < 0 ? new String[0] : target.substring(start + 1).split("&")) {
                if (pair.startsWith("q=")) query = URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8);
            }
            StringBuilder line = new StringBuilder("<?xml version=\"1.0\"?><toplevel>");
            for (String phrase : phrases) {
                if (!query.isEmpty() && phrase.toLowerCase().startsWith(query.toLowerCase())) {
                    line.append("<CompleteSuggestion><suggestion data=\"")
                        .append(phrase.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;"))
                        .append("\"/></CompleteSuggestion>");
                }
            }
            byte[] body = line.append("</toplevel>\n").toString().getBytes(StandardCharsets.UTF_8);
            OutputStream out = tunnel.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml; charset=UTF-8\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
        }
    }

    /** Reads a request's head, byte by byte so that nothing after it is taken, and gives its first line. */
    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        while (head.indexOf("\r\n\r\n") < 0) {
            int c = in.read();
            if (c < 0) throw new EOFException();
            head.append((char) c);
        }
        return head.substring(0, head.indexOf("\r\n"));
    }

    public static void main(String[] args) throws Exception {
        ServerSocket server = start(Integer.parseInt(args[0]), Files.readAllLines(Paths.get(args[1])));
        System.out.println("suggestions on 127.0.0.1:" + server.getLocalPort());
        Thread.currentThread().join();
    }
}
