/*
 * Replacement for the app's config server, on this machine: GET /api.json answers the config
 * JSON it was given (stubs/server/api.json for the start), GET /qd.php the check-in, GET / a plain
 * page for appurl; anything else is 404. Each request is logged.
 */
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfigServer {

    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer http;

    public ConfigServer(int port, String apiJson) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            System.out.println("config server: " + exchange.getRequestMethod() + " " + path);
            String body = path.equals("/api.json") ? apiJson
                    : path.equals("/qd.php") ? "ok"
                    : path.equals("/") ? "<html><body><h1>miberen</h1></body></html>" : null;
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        http.start();
    }

    public void stop() {
        http.stop(0);
    }
}
