/*
 * Stand-in for the REST service server that com.id.gemtex.IdLogikRestfulClient calls, which
 * cannot be had. It serves the client's calls (POST /login, /call, /logout with JSON) on the
 * loopback address and refuses every licence at login: it grants no licence and no session, so
 * every service call and logout is refused as not logged in.
 */
package standin.rest;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Start: java standin.rest.RestServer [port] (without a port, or with 0, a free one); it prints
 * the address it listens on.
 */
public final class RestServer {

    private RestServer() {
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/login", exchange -> answer(exchange, 403, "Login refused: the licence is not accepted"));
        server.createContext("/call", exchange -> answer(exchange, 401, "Not logged in"));
        server.createContext("/logout", exchange -> answer(exchange, 401, "Not logged in"));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("REST service stand-in listening on " + server.getAddress().getHostString() + ":"
                + server.getAddress().getPort());
    }

    private static void answer(HttpExchange exchange, int status, String message) throws IOException {
        exchange.getRequestBody().readAllBytes();
        JsonObject body = new JsonObject();
        body.addProperty("message", message);
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
