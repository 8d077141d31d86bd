/*
 * Stand-in for the game's score server, which can't be had: a plain HTTP server on 127.0.0.1 that
 * keeps the scores sent to it in memory. The game reaches it as its HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>), so the game's URLs stay as written.
 * Run: java stubs/ScoreServer.java <port>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {

    record Entry(String name, int score) {}

    /** Best first; a new entry goes after the ones with the same score. */
    static final List<Entry> entries = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/backend/submitscore.asp", exchange -> {
            Map<String, String> query = query(exchange);
            String key = query.getOrDefault("key", "");
            // The score key is name::email::country::; the list shows the name.
            String name = key.contains("::") ? key.substring(0, key.indexOf("::")) : key;
            int score = Integer.parseInt(query.getOrDefault("score", "0"));
            int rank;
            synchronized (entries) {
                rank = 0;
                while (rank < entries.size() && entries.get(rank).score() >= score) {
                    rank++;
                }
                entries.add(rank, new Entry(name, score));
                answer(exchange, "You are ranked " + (rank + 1) + " of " + entries.size());
            }
        });
        server.createContext("/backend/globalhighscore1.asp", exchange -> {
            // The best ten places, each followed by "~~", then '{' and the count; an empty place
            // is an empty entry.
            StringBuilder body = new StringBuilder();
            synchronized (entries) {
                for (int i = 0; i < 10; i++) {
                    if (i < entries.size()) {
                        body.append(i + 1).append(". ").append(entries.get(i).name()).append(' ').append(entries.get(i).score());
                    }
                    body.append("~~");
                }
            }
            answer(exchange, body.append("{10").toString());
        });
        server.start();
        System.out.println("score server stand-in on 127.0.0.1:" + args[0]);
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
