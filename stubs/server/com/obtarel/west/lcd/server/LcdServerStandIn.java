/*
 * Stand-in for the LCD server, a game's server that is not rebuilt here. An HTTPS server on this
 * machine's loopback, at the port that lcd.json names, with the key the build makes (system
 * property lcd.keystore). It answers what the SDK sends, POST /analytics/{eventType}/{eventName}
 * and POST /keepAlive, records each, and refuses with 401 a request that carries no token.
 */
package com.obtarel.west.lcd.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LcdServerStandIn implements HttpHandler {
    /** What was received: "POST /analytics/type/name?query body". */
    public final List<String> received = new CopyOnWriteArrayList<String>();
    private final HttpsServer server;

    public LcdServerStandIn(int port) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("lcd.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
        String path = exchange.getRequestURI().getPath();
        int status;
        if (token.isEmpty() || token.equals("null")) {
            status = 401;
        } else if (exchange.getRequestMethod().equals("POST")
                && (path.matches("/analytics/[^/]+/[^/]+") || path.equals("/keepAlive"))) {
            status = 200;
            received.add("POST " + exchange.getRequestURI() + " " + body);
        } else {
            status = 404;
        }
        byte[] answer = (status == 200 ? "{}" : "{\"status\":" + status + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
