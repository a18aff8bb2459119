package com.example.sayadankish.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;

/**
 * Stand-in for the site's token-auth API, the one server call the app makes: POST
 * /api/user-auth/token-auth with the form field user_token. It answers {"status":true,"user_token":...}
 * for a token it was started with, {"status":false} for any other, and HTTP 400 when the field is
 * missing. It listens on 127.0.0.1 only.
 */
public class TokenAuthServer implements AutoCloseable {

    private final HttpServer server;
    private final Set<String> knownTokens;

    /** port 0 takes any free port. */
    public TokenAuthServer(int port, String... knownTokens) throws IOException {
        this.knownTokens = Set.of(knownTokens);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/user-auth/token-auth", this::tokenAuth);
        server.start();
    }

    /** The base URL for AppConfig.BASE_URL_PROPERTY. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void tokenAuth(HttpExchange exchange) throws IOException {
        String token = null;
        if ("POST".equals(exchange.getRequestMethod())) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] field = pair.split("=", 2);
                if (field.length == 2 && URLDecoder.decode(field[0], StandardCharsets.UTF_8).equals("user_token")) {
                    token = URLDecoder.decode(field[1], StandardCharsets.UTF_8);
                }
            }
        }
        if (token == null) {
            exchange.sendResponseHeaders(400, -1);
        } else {
            String json = knownTokens.contains(token)
                    ? "{\"status\":true,\"user_token\":" + JSONObject.quote(token) + "}"
                    : "{\"status\":false}";
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
