/*
 * Stand-in for the Today page's two web services, which cannot be reached here: the launcher's feed
 * server (GET /api/news, /api/sports) and Open-Meteo's forecast (GET /v1/forecast). It answers each
 * with the JSON of news.json, sports.json or forecast.json in the folder it serves, and 404 where
 * that file is missing. Start it with: java stubs/feed/FeedServer.java PORT FOLDER
 * and point the launcher at it with -Dlauncher.feed=http://127.0.0.1:PORT -Dlauncher.weather=http://127.0.0.1:PORT
 */
package feed;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

public class FeedServer {
    private static final Map<String, String> FILES = Map.of(
            "/api/news", "news.json", "/api/sports", "sports.json", "/v1/forecast", "forecast.json");

    /** Serves folder on 127.0.0.1 at port (0 picks a free one) and returns the running server. */
    public static HttpServer start(int port, String folder) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String name = FILES.get(exchange.getRequestURI().getPath());
            Path file = name == null ? null : Path.of(folder, name);
            byte[] body = file != null && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Serving " + args[1] + " on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
