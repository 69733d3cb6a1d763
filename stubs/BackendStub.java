// Stand-in for the app's backend (checkAuth, addMsgCount) and its push service, which this machine
// can't reach: a plain sign-in check on the Bearer token, a message count per token and day, and a
// push endpoint that prints what it is sent. JDK only: java stubs/BackendStub.java [port]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BackendStub {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Map<String, Integer> counts = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/checkAuth", exchange -> {
            String token = token(exchange);
            if (token == null) {
                reply(exchange, 401, "{\"status\":0,\"message\":\"Unauthorized\"}");
            } else {
                int count = counts.getOrDefault(LocalDate.now() + " " + token, 0);
                reply(exchange, 200, "{\"status\":1,\"message\":\"Signed in\",\"today_Count\":\"" + count + "\"}");
            }
        });
        server.createContext("/api/addMsgCount", exchange -> {
            String token = token(exchange);
            if (token == null) {
                reply(exchange, 401, "{\"status\":0,\"message\":\"Unauthorized\"}");
            } else {
                int count = counts.merge(LocalDate.now() + " " + token, 1, Integer::sum);
                reply(exchange, 200, "{\"status\":1,\"message\":\"Counted\",\"today_Count\":\"" + count + "\"}");
            }
        });
        server.createContext("/push", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("push " + body.replaceAll("\\s*\\n\\s*", " "));
            reply(exchange, 200, "{}");
        });
        server.start();
        System.out.println("BackendStub on 127.0.0.1:" + port);
    }

    /** The Bearer token of the request, or null when it carries none. */
    static String token(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) return null;
        String token = header.substring("Bearer ".length()).trim();
        return token.isEmpty() ? null : token;
    }

    static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
