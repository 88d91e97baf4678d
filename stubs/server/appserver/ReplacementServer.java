// Stand-in for the app's server, which can't be had: a small HTTP server on 127.0.0.1 that serves
// one data folder. The app's addresses stay as they are; proxyAll() sets the JVM's standard proxy
// setting so that every plain-http request reaches this server, which answers by the request's
// last path segment: a file of the folder as it is, 200 for HEAD and for a folder, add.php records
// the channel it is sent in added.txt and answers OK, 404 for anything else.
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

/**
 * The constructor binds and starts the server at once, so it is live before proxyAll is called. A
 * single handler on "/" takes every path: answer() chooses the reply, and query() decodes the
 * add.php parameters. The only state is the folder, which is read for files and appended to for
 * added.txt. Nothing is kept in memory between requests.
 */
public class ReplacementServer {

    private final HttpServer server;
    private final File folder;

    public ReplacementServer(File folder) throws IOException {
        this.folder = folder;
        // Port 0 lets the system pick a free port, which proxyAll reads back. A backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** Points every plain-http request of this JVM at this server. */
    public ReplacementServer proxyAll() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Only the http.proxy* properties are set, so https requests are not redirected here.
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
        File file = new File(folder, name);
        byte[] body;
        if (exchange.getRequestMethod().equals("HEAD") || name.isEmpty()) {
            body = new byte[0];
        } else if (name.equals("add.php")) {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            // A parameter that is absent is written as the text "null". Values arrive already
            // URL-decoded by query().
            String line = query.get("name") + "\t" + query.get("url") + "\t" + query.get("shr") + "\n";
            Files.write(new File(folder, "added.txt").toPath(), line.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            body = "OK".getBytes(StandardCharsets.UTF_8);
        } else if (file.isFile()) {
            body = Files.readAllBytes(file.toPath());
        } else {
            // A length of -1 means no body is sent with the 404.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // An empty body is sent as length -1, meaning no body. "OK", for example, is sent as 2
        // bytes.
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            // The limit of 2 keeps any later '=' in the value. Only the value is decoded; the key
            // is used raw.
            String[] kv = pair.split("=", 2);
            values.put(kv[0], kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return values;
    }
}
