/*
 * Stand-in for the app's API and stream-source servers (they can't be had here): a small HTTP
 * server on this machine. A GET serves the catalog folder, each address a file under it, its
 * query kept in the name ("/api/all_hai_10.php?id=2" is the file "api/all_hai_10.php?id=2"):
 * channel lists, JSON, logos, pages and streams. A POST (get-5-2.php, get_google.php) carries a
 * page as its form field "id" and is answered with the first stream address (.mp4 or .m3u8) in
 * that page, or 404 where there is none. Every request is logged with its User-Agent.
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    private static final Pattern STREAM_ADDRESS = Pattern.compile("https?://[^\\s\"'<>|]+?\\.(?:mp4|m3u8)");

    /** A request as it came: "GET /api/vtv.php" and its User-Agent. */
    public static class Request {
        public final String line;
        public final String userAgent;

        Request(String line, String userAgent) {
            this.line = line;
            this.userAgent = userAgent;
        }
    }

    public final List<Request> log = Collections.synchronizedList(new ArrayList<>());
    private final Path catalog;
    private final HttpServer http;

    private ApiServer(int port, Path catalog) throws IOException {
        this.catalog = catalog;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static ApiServer start(int port, Path catalog) throws IOException {
        return new ApiServer(port, catalog);
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String address = exchange.getRequestURI().getPath();
        if (exchange.getRequestURI().getQuery() != null) {
            address += "?" + exchange.getRequestURI().getQuery();
        }
        log.add(new Request(exchange.getRequestMethod() + " " + address,
                exchange.getRequestHeaders().getFirst("User-Agent")));
        byte[] answer = null;
        if (exchange.getRequestMethod().equals("POST")) {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher stream = STREAM_ADDRESS.matcher(field(form, "id"));
            if (stream.find()) {
                answer = stream.group().getBytes(StandardCharsets.UTF_8);
            }
        } else {
            Path file = catalog.resolve(address.substring(1));
            if (Files.isRegularFile(file)) {
                answer = Files.readAllBytes(file);
            }
        }
        exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
        try (OutputStream body = exchange.getResponseBody()) {
            if (answer != null) body.write(answer);
        }
    }

    private static String field(String form, String name) {
        for (String pair : form.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }
}
