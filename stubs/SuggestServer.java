package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Stand-in for the search-suggestion service, which can't be reached here. It listens on
 * 127.0.0.1 and is reached as the JVM's HTTP proxy (http.proxyHost, http.proxyPort), so the
 * browser's fixed address stays. Each request for /complete/search?output=toolbar&q=QUERY gets one
 * line holding a data="..." entry for every phrase of its list that starts with the query.
 * Run: java stubs/SuggestServer.java PORT PHRASES_FILE (one phrase a line).
 */
public final class SuggestServer {

    private SuggestServer() {
    }

    public static HttpServer start(int port, final List<String> phrases) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/complete/search", exchange -> {
            String query = "";
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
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
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Files.readAllLines(Paths.get(args[1])));
        System.out.println("suggestions on 127.0.0.1:" + server.getAddress().getPort());
    }
}
